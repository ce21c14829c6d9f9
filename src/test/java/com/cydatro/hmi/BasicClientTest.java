/*
 * Drives BasicClient against a loopback ServerSocket whose accept queue is filled by two plain
 * sockets, so a client connect stays pending instead of completing. One test waits without limit
 * in finishConnect on another thread and closes the listener to end that wait. The other test
 * closes a pending client and connects again. Every socket opened is kept in opened and closed
 * after each test.
 */
package com.cydatro.hmi;

import static com.cydatro.hmi.TestSupport.WAIT;
import static com.cydatro.hmi.TestSupport.eventually;
import static org.junit.Assert.assertTrue;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Connections that the client cannot open at once.
 */
public class BasicClientTest {

    private final List<Closeable> opened = new ArrayList<Closeable>();

    @After
    public void close() throws IOException {
        for (final Closeable closeable : opened) {
            closeable.close();
        }
    }

    /**
     * A listening socket whose queue of connections is full, so that the next connect to it stays
     * pending until there is room in the queue.
     */
    private ServerSocket full() throws IOException {
        // The backlog of 1 is only a hint to the system, so two connections are opened to make
        // sure the queue is full.
        final ServerSocket full = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        opened.add(full);
        opened.add(new Socket("127.0.0.1", full.getLocalPort()));
        opened.add(new Socket("127.0.0.1", full.getLocalPort()));
        return full;
    }

    @Test
    public void connectionRefusedWhileWaitingEndsAnUnlimitedWait() throws Exception {
        final ServerSocket full = full();
        final BasicClient client = new BasicClient("127.0.0.1", full.getLocalPort(), null, new DefaultSocketChannelFactory());
        client.connect();
        // finishConnect(-1) blocks, so it runs on a pool thread; the IOException is wrapped so the
        // future fails and get below sees it.
        final CompletableFuture<Void> wait = CompletableFuture.runAsync(() -> {
            try {
                client.finishConnect(-1);
            } catch (final IOException e) {
                throw new IllegalStateException(e);
            }
        });
        // Finds a WAITING thread with BasicClient.finishConnect on its stack, so the listener is
        // closed only after the wait has begun.
        eventually("waiting for the connection", () -> Thread.getAllStackTraces().entrySet().stream().anyMatch(
                thread -> Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getMethodName().equals("finishConnect")
                        && frame.getClassName().equals(BasicClient.class.getName())) && thread.getKey().getState() == Thread.State.WAITING));
        // The next try of the pending connect is refused.
        full.close();
        try {
            wait.get(3 * WAIT, TimeUnit.MILLISECONDS);
            throw new AssertionError("connected to a closed port");
        } catch (final ExecutionException e) {
            // The cause chain runs from ExecutionException to the IllegalStateException thrown by
            // the lambda, then to the client's IOException, whose message is checked.
            assertTrue(e.getCause().getCause().getMessage(), e.getCause().getCause().getMessage().contains("cannot be contacted"));
        } finally {
            client.closeNow();
        }
    }

    @Test
    public void closedClientConnectsAgainWhenTheServerIsSlowToAnswer() throws Exception {
        final ServerSocket full = full();
        final BasicClient client = new BasicClient("127.0.0.1", full.getLocalPort(), null, new DefaultSocketChannelFactory());
        try {
            client.connect();
            // Closing while the first connect is still pending and then connecting again is the
            // case under test.
            client.closeNow();
            client.connect();
            // Room in the queue lets the next try of the pending connect through.
            full.accept().close();
            // This completes only once the accepted slot has made room in the queue; 3 * WAIT
            // bounds the wait.
            client.finishConnect(3 * WAIT);
            assertTrue(client.isConnected());
        } finally {
            client.closeNow();
        }
    }
}
