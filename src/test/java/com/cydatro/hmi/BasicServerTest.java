/*
 * Starts a real server on the loopback address and drives it with clients to check how it handles
 * connections. The tests cover the cap on simultaneous connections and its log line, and the slot
 * given back when a socket dies during setup. They also cover open and close callbacks, message
 * sensor byte counts, and how closeNow and finishClose treat a pending request. The last tests
 * check that close frees the port and ends the accept thread, and that the server can accept again
 * afterwards. Each test keeps its server, and the clients made by connect(), in fields, so the
 * @After method closes them even when an assertion fails.
 */
package com.cydatro.hmi;

import static com.cydatro.hmi.TestSupport.WAIT;
import static com.cydatro.hmi.TestSupport.client;
import static com.cydatro.hmi.TestSupport.eventually;
import static com.cydatro.hmi.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydatro.hmi.TestSupport.Accepted;
import com.cydatro.hmi.TestSupport.LogCapture;
import com.cydatro.hmi.TestSupport.Outcomes;
import com.cydatro.hmi.TestSupport.Replier;
import com.cydatro.hmi.TestSupport.Text;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

/**
 * Accepting, counting, watching and closing connections.
 */
public class BasicServerTest {

    private final List<BasicClient> clients = new ArrayList<BasicClient>();
    private BasicServer server;

    /**
     * Clients are closed before the server; a test that failed before building a server leaves the
     * field null, hence the check.
     */
    @After
    public void close() {
        for (final BasicClient client : clients) {
            client.closeNow();
        }
        if (server != null) {
            server.close();
        }
    }

    /**
     * The client is registered for cleanup before connecting, so it is still closed if connect or
     * finishConnect throws. The server must already be accepting, since its port is read here.
     */
    private BasicClient connect(final IMessageSensor sensor) throws Exception {
        final BasicClient client = new BasicClient("127.0.0.1", server.getPort(), null, new DefaultSocketChannelFactory());
        clients.add(client);
        client.setMessageSensor(sensor);
        client.connect();
        client.finishConnect(WAIT);
        return client;
    }

    @Test
    public void connectionOverTheMaximumIsClosedAndLogged() throws Exception {
        // Captures lines containing this message id. The handler sits on the root logger so
        // records from any named logger reach it, and the finally block removes it so later tests
        // are not affected.
        final LogCapture log = new LogCapture("SCC.infra.000013");
        java.util.logging.Logger.getLogger("").addHandler(log);
        try {
            server = server(new Replier());
            server.setMaxSimultaneousConnectionCount(1);
            final BasicClient first = connect(null);
            // The second socket still connects; the server closes it only after accepting it,
            // which is why the test polls for the disconnect instead of expecting connect to fail.
            final BasicClient second = connect(null);
            final String line = log.await();
            assertTrue(line, line.contains("the maximum of 1 simultaneous connections is reached"));
            assertTrue(line, line.contains("127.0.0.1"));
            eventually("second connection closed", () -> !second.isConnected());
            // The first connection still answers, so only the connection over the maximum was
            // dropped.
            assertEquals("echo:x", first.sendReceive(new Text("x"), WAIT).getString());
        } finally {
            java.util.logging.Logger.getLogger("").removeHandler(log);
        }
    }

    @Test
    public void connectionLostDuringItsSetupGivesItsPlaceBack() throws Exception {
        final Accepted accepted = new Accepted();
        final AtomicBoolean first = new AtomicBoolean(true);
        // Port 0 lets the system pick a free port, which connect() reads back through getPort. The
        // server is built by hand because the channel factory has to go to the constructor.
        server = new BasicServer("127.0.0.1", 0, "test", true, (name, channel) -> {
            // getAndSet(false) returns true for the first accepted channel only, so only that
            // socket is closed and later ones pass through.
            if (first.getAndSet(false)) {
                // The first client's socket is gone before its connection is set up.
                try {
                    channel.close();
                } catch (final IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            // Even the closed channel is wrapped and returned, so the server goes on to set up a
            // connection on a dead socket.
            return new DefaultSocketChannel(channel);
        });
        server.setRequestHandler(new Replier());
        server.setConnectionStateListener(accepted);
        server.setMaxSimultaneousConnectionCount(1);
        server.accept();
        connect(null);
        eventually("first connection set up and closed", () -> accepted.closed.size() == 1);
        // With a maximum of 1, this second client is served only if the lost connection gave its
        // slot back; otherwise it would be closed as over the maximum.
        assertEquals("echo:x", connect(null).sendReceive(new Text("x"), WAIT).getString());
    }

    @Test
    public void stateListenerSeesOpenAndClose() throws Exception {
        final Accepted accepted = new Accepted();
        server = server(new Replier());
        server.setConnectionStateListener(accepted);
        final BasicClient client = connect(null);
        eventually("opened", () -> accepted.opened.size() == 1);
        client.closeNow();
        // List equality means the listener reported closed for exactly the connection it reported
        // opened.
        eventually("closed", () -> accepted.closed.equals(accepted.opened));
    }

    @Test
    public void sensorSeesEachReadAndWriteWithItsByteCount() throws Exception {
        final AtomicInteger written = new AtomicInteger();
        final AtomicInteger read = new AtomicInteger();
        final List<Object> unmatchedKeys = new ArrayList<Object>();
        server = server(new Replier());
        // The sensor is on the client, so written counts the request and read counts the reply.
        // Each before call hands out one fixed key per direction, and the matching after call must
        // get that same key back.
        connect(new IMessageSensor() {
            private final Object readKey = new Object();
            private final Object writeKey = new Object();

            @Override
            public Object beforeRead() {
                return readKey;
            }

            @Override
            public void afterRead(final int bytes, final Object key) {
                // A read can report -1 when the stream ends, so negative counts are clamped to 0
                // rather than lowering the total.
                read.addAndGet(Math.max(bytes, 0));
                if (key != readKey) {
                    unmatchedKeys.add(key);
                }
            }

            @Override
            public Object beforeWrite() {
                return writeKey;
            }

            @Override
            public void afterWrite(final int bytes, final Object key) {
                written.addAndGet(bytes);
                if (key != writeKey) {
                    unmatchedKeys.add(key);
                }
            }
        }).sendReceive(new Text("ab"), WAIT);
        // Header 10, ack flag 1, string tag 1, length 2 and 2 chars of 2 bytes: 18 bytes out.
        assertEquals(18, written.get());
        // The reply "echo:ab": header 10, tag 1, length 2 and 7 chars: 27 bytes in, counted
        // once the read that delivered it ends.
        eventually("27 bytes read, not " + read.get(), () -> read.get() == 27);
        assertEquals(new ArrayList<Object>(), unmatchedKeys);
    }

    @Test
    public void closeNowFailsPendingRequestsWithReason3() throws Exception {
        // answer does nothing, so the request stays pending until the client closes.
        server = server(new Replier() {
            @Override
            protected void answer(final long sequence, final String request, final IConnection connection) {
            }
        });
        final BasicClient client = connect(null);
        final Outcomes outcomes = new Outcomes();
        // The arguments are the message, no ack wanted, -1 for the ack and response timeouts, and
        // the handler; nothing but the close is expected to end this request.
        client.asyncSend(new Text("a"), false, -1, -1, outcomes);
        client.closeNow();
        assertEquals(Arrays.asList("interrupted:3"), outcomes.await());
        // The interruption reports that the request had already been sent when the connection
        // closed.
        assertTrue(((HMIInterruptedMessageException) outcomes.exception).isRequestSent());
    }

    @Test
    public void finishCloseLetsAReplyArriveThenCloses() throws Exception {
        server = server(new Replier() {
            @Override
            protected void answer(final long sequence, final String request, final IConnection connection) {
                // The reply comes 200 ms later from another thread, so it reaches the client after
                // finishClose was called, well within its 1000 ms.
                new Thread(() -> {
                    try {
                        Thread.sleep(200);
                        connection.reply(new Text("done"), sequence, -1);
                    } catch (final Exception e) {
                        throw new IllegalStateException(e);
                    }
                }).start();
            }
        });
        final IConnection connection = connect(null).getConnection();
        // A closing connection reads only what its reader, already waiting on the socket, gets.
        final String reader = connection.getConnectionInfo(IConnection.ConnectionInfoKey.SOCKET_CHANNEL_INFO) + "-READ";
        // Scans every thread's stack for the reader thread, named from the socket info plus
        // "-READ", sitting in a select call.
        eventually("reader waiting", () -> Thread.getAllStackTraces().entrySet().stream().anyMatch(
                thread -> thread.getKey().getName().equals(reader) && Arrays.stream(thread.getValue()).anyMatch(
                        frame -> frame.getMethodName().equals("select"))));
        final Outcomes outcomes = new Outcomes();
        connection.asyncSend(new Text("a"), false, true, -1, -1, outcomes);
        connection.finishClose(1000);
        assertEquals(Arrays.asList("response:done"), outcomes.await());
        assertFalse(connection.isConnected());
    }

    @Test
    public void closeReleasesThePortAndEndsTheAcceptThread() throws Exception {
        server = server(new Replier());
        final int port = server.getPort();
        final String acceptThread = "Server-Accept-Connection-127.0.0.1:" + port;
        // Autoboxing true yields the cached Boolean.TRUE, so assertSame holds exactly when the
        // accept thread, named from the bound address and port, is alive.
        assertSame(Boolean.TRUE, threadAlive(acceptThread));
        server.close();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), WAIT);
            fail("connected to a closed server");
        } catch (final ConnectException expected) {
            // refused
        }
        eventually("accept thread ended", () -> !threadAlive(acceptThread));
        // Binding a new server to the same port number succeeds only if close released it.
        server = new BasicServer("127.0.0.1", port, "again", new DefaultSocketChannelFactory());
        server.setRequestHandler(new Replier());
        server.accept();
        assertEquals("echo:y", client(server, null).sendReceive(new Text("y"), WAIT).getString());
    }

    @Test
    public void closedServerAcceptsAgain() throws Exception {
        server = server(new Replier());
        server.close();
        // accept() on the closed server listens again, and connect() reads the port afresh, so the
        // client reaches wherever the server now listens.
        server.accept();
        assertEquals("echo:again", connect(null).sendReceive(new Text("again"), WAIT).getString());
    }

    private static boolean threadAlive(final String name) {
        for (final Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name) && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }
}
