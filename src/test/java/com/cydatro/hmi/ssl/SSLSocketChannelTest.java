package com.cydatro.hmi.ssl;

import static com.cydatro.hmi.TestSupport.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydatro.hmi.BasicClient;
import com.cydatro.hmi.BasicServer;
import com.cydatro.hmi.IConnection;
import com.cydatro.hmi.TestSupport.Accepted;
import com.cydatro.hmi.TestSupport.Replier;
import com.cydatro.hmi.TestSupport.Text;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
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
        final BasicClient client = new BasicClient(hostname, server.getPort(), null, new SSLSocketChannelFactory(context));
        client.setRequestHandler(new Replier());
        client.connect();
        try {
            client.finishConnect(WAIT);
        } catch (final IOException e) {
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
            final String local = client.getConnection().getConnectionInfo(IConnection.ConnectionInfoKey.LOCAL_PORT);
            IConnection toClient = null;
            for (final IConnection connection : accepted.opened) {
                if (connection.getConnectionInfo(IConnection.ConnectionInfoKey.PORT).equals(local)) {
                    toClient = connection;
                }
            }
            assertEquals("echo:back " + text, toClient.sendReceive(new Text("back " + text), WAIT).getString());
        } finally {
            client.closeNow();
        }
    }

    @Test
    public void requestsGoBothWaysEveryTime() throws Exception {
        for (int i = 0; i < 10; i++) {
            exchange("run " + i);
        }
    }

    @Test
    public void requestsGoBothWaysOnSeveralConnectionsAtOnce() throws Exception {
        final ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            final List<Future<Object>> runs = new ArrayList<Future<Object>>();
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
            pool.shutdownNow();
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
