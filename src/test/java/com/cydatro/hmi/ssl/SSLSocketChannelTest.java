/*
 * Starts one TLS server for the whole class from a PKCS12 key store on the classpath. The first
 * tests exercise BasicClient and BasicServer: requests both ways over connections opened one after
 * another and many at once, and refusal of a hostname the certificate does not name. Two further
 * tests skip client and server and pair two SSLSocketChannel objects over a loopback socket pair.
 * They drive handleRead, read and write by hand to check data left over from a short read and a
 * record only partly written to a full socket. The server's connection listener collects every
 * accepted connection so tests can find the server end of their own client.
 */
package com.cydatro.hmi.ssl;

import static com.cydatro.hmi.TestSupport.WAIT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydatro.hmi.BasicClient;
import com.cydatro.hmi.BasicServer;
import com.cydatro.hmi.IAsynchronousIOInvocationCallback;
import com.cydatro.hmi.IConnection;
import com.cydatro.hmi.TestSupport.Accepted;
import com.cydatro.hmi.TestSupport.Replier;
import com.cydatro.hmi.TestSupport.Text;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TLS connections with Java's default "TLS" context, which negotiates TLS 1.3, and a key for
 * localhost only.
 */
public class SSLSocketChannelTest {

    private static SSLContext context;
    private static BasicServer server;
    /**
     * Static because the server is shared; it keeps the connections of every test in the class, so
     * lookups match by port rather than by position.
     */
    private static final Accepted accepted = new Accepted();

    @BeforeClass
    public static void startServer() throws Exception {
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = SSLSocketChannelTest.class.getResourceAsStream("/localhost.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        final TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust comes from the same store as the key, so the client accepts the server's
        // certificate.
        trustManagers.init(keys);
        context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        server = new BasicServer("127.0.0.1", 0, "tls", true, new SSLSocketChannelFactory(context, false));
        server.setRequestHandler(new Replier());
        server.setConnectionStateListener(accepted);
        server.accept();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    private static BasicClient connect(final String hostname) throws IOException {
        // The client builds its own channel factory on the shared context, so both ends use the
        // same key and trust material.
        final BasicClient client = new BasicClient(hostname, server.getPort(), null, new SSLSocketChannelFactory(context));
        client.setRequestHandler(new Replier());
        client.connect();
        try {
            client.finishConnect(WAIT);
        } catch (final IOException e) {
            // A failed connection would otherwise stay open; the exception is rethrown for the
            // hostname test to inspect.
            client.closeNow();
            throw e;
        }
        return client;
    }

    /**
     * Connects, sends at once, then has the server send to the client. The request may then reach
     * the server in the same read as the end of the handshake.
     */
    private static void exchange(final String text) throws Exception {
        final BasicClient client = connect("localhost");
        try {
            assertEquals("echo:" + text, client.sendReceive(new Text(text), WAIT).getString());
            // The server end of this connection sees the client's local port as its remote port,
            // which is how it is found among all accepted connections.
            final String local = client.getConnection().getConnectionInfo(IConnection.ConnectionInfoKey.LOCAL_PORT);
            IConnection toClient = null;
            // Every connection accepted so far is scanned; the echo above has already come back,
            // so this connection has been accepted and opened.
            for (final IConnection connection : accepted.opened) {
                if (connection.getConnectionInfo(IConnection.ConnectionInfoKey.PORT).equals(local)) {
                    toClient = connection;
                }
            }
            // The server now sends the request and the client's Replier answers, so back run 0
            // returns echo:back run 0.
            assertEquals("echo:back " + text, toClient.sendReceive(new Text("back " + text), WAIT).getString());
        } finally {
            client.closeNow();
        }
    }

    @Test
    public void requestsGoBothWaysEveryTime() throws Exception {
        // Ten fresh connections in a row, each with its own handshake.
        for (int i = 0; i < 10; i++) {
            exchange("run " + i);
        }
    }

    @Test
    public void requestsGoBothWaysOnSeveralConnectionsAtOnce() throws Exception {
        final ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            final List<Future<Object>> runs = new ArrayList<Future<Object>>();
            // 40 exchanges on 4 threads keep up to 4 handshakes in flight; each result is awaited
            // for 4 × WAIT, 20000 ms, and get rethrows a failed exchange.
            for (int i = 0; i < 40; i++) {
                final String text = "parallel " + i;
                runs.add(pool.submit(() -> {
                    exchange(text);
                    return null;
                }));
            }
            for (final Future<Object> run : runs) {
                run.get(4 * WAIT, TimeUnit.MILLISECONDS);
            }
        } finally {
            // Interrupts any exchange still running if a get failed or timed out.
            pool.shutdownNow();
        }
    }

    /** A TLS channel over one end of a loopback socket pair, with its engine in the given mode. */
    private static SSLSocketChannel channel(final SocketChannel socket, final boolean client, final CountDownLatch registered)
            throws IOException {
        // Non-blocking, so reads and writes return at once and the test decides when each channel
        // is driven.
        socket.configureBlocking(false);
        final SSLEngine engine = context.createSSLEngine();
        engine.setUseClientMode(client);
        final SSLSocketChannel channel = new SSLSocketChannel("localhost", socket, engine, false);
        // Success is counted as the end of this side's handshake; errors are ignored and show up
        // as a latch that never reaches zero.
        channel.register(new IAsynchronousIOInvocationCallback.CallbackErrorHandler() {
            @Override
            public void handleSuccess() {
                registered.countDown();
            }

            @Override
            public void handleError(final IOException e) {
            }
        });
        return channel;
    }

    /** Opens a client and a server channel to each other and drives their handshake to its end. */
    private static SSLSocketChannel[] handshaken() throws Exception {
        final SocketChannel[] sockets = new SocketChannel[2];
        try (ServerSocketChannel listening = ServerSocketChannel.open()) {
            listening.bind(new InetSocketAddress("127.0.0.1", 0));
            sockets[0] = SocketChannel.open(listening.getLocalAddress());
            sockets[1] = listening.accept();
        }
        final CountDownLatch registered = new CountDownLatch(2);
        final SSLSocketChannel[] channels = { channel(sockets[0], true, registered), channel(sockets[1], false, registered) };
        final long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(WAIT);
        // No selector runs here, so both channels are pumped by hand until each callback has fired
        // or WAIT has passed; a side only takes in its peer's handshake messages when its
        // handleRead is called.
        while (registered.getCount() > 0 && System.nanoTime() < end) {
            channels[0].handleRead();
            channels[1].handleRead();
            Thread.sleep(1);
        }
        assertEquals(0, registered.getCount());
        return channels;
    }

    @Test
    public void dataLeftByASmallReadSurvivesTheNextReadEvent() throws Exception {
        final SSLSocketChannel[] channels = handshaken();
        try {
            final byte[] sent = new byte[100];
            Arrays.fill(sent, (byte) 5);
            // All 100 bytes are taken at once because the socket is fresh and empty.
            assertEquals(100, channels[0].write(ByteBuffer.wrap(sent)));
            final long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(WAIT);
            // handleRead returns true once data is waiting to be read.
            while (!channels[1].handleRead()) {
                assertTrue("no data", System.nanoTime() < end);
                Thread.sleep(1);
            }
            // A 30-byte buffer takes only part of the 100 bytes, leaving 70 inside the channel.
            assertEquals(30, channels[1].read(ByteBuffer.allocate(30)));
            // A further read event with nothing new on the socket must keep the 70 bytes rather
            // than drop them.
            channels[1].handleRead();
            final ByteBuffer rest = ByteBuffer.allocate(100);
            channels[1].read(rest);
            // Every byte is 5, so comparing against the first 70 of sent checks both count and
            // content.
            assertArrayEquals(Arrays.copyOf(sent, 70), Arrays.copyOf(rest.array(), rest.position()));
        } finally {
            channels[0].close();
            channels[1].close();
        }
    }

    @Test
    public void recordPartlySentWhileThePeerWasNotReadingIsSentLater() throws Exception {
        final SSLSocketChannel[] channels = handshaken();
        try {
            final byte[] chunk = new byte[16000];
            // The server reads nothing, so the client's socket fills and a record is only partly sent.
            int writes = 0;
            // 16000-byte chunks are written until one is refused with 0; the counter stops a loop
            // whose socket never fills.
            while (channels[0].write(ByteBuffer.wrap(chunk)) > 0) {
                assertTrue("socket never full", ++writes < 100000);
            }
            final ByteBuffer read = ByteBuffer.allocate(chunk.length);
            final long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(WAIT);
            int taken = 0;
            while (taken == 0 && System.nanoTime() < end) {
                // The server side takes in and drains what arrived, clearing the buffer after each
                // read so reading goes on until nothing is left.
                channels[1].handleRead();
                while (channels[1].read(read) > 0) {
                    read.clear();
                }
                // A write taking the whole chunk, 16000 bytes, shows that the earlier partial
                // record was sent out and room made for new data.
                taken = channels[0].write(ByteBuffer.wrap(chunk));
            }
            assertEquals(chunk.length, taken);
        } finally {
            channels[0].close();
            channels[1].close();
        }
    }

    @Test
    public void hostnameNotInTheCertificateIsRefused() throws Exception {
        try {
            connect("127.0.0.1");
            fail("connected to a certificate that does not name 127.0.0.1");
        } catch (final IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Wrong SSL hostname"));
        }
    }
}
