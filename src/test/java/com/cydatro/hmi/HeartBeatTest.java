/*
 * Covers a ping answered through an acking server, and a HeartBeat that checks watched ISonar
 * objects on its own thread and reports changes to a listener. The listener records events in a
 * blocking queue that tests poll with a WAIT timeout, so a missing event shows up as null in the
 * assertion. The cases are a peer that stops answering, clients added and removed while checks
 * run, checkNow meeting a check already in progress, and down then up again after the server
 * closes the connection. Each test shuts the heartbeat down and closes its client and server in a
 * finally block.
 */
package com.cydatro.hmi;

import static com.cydatro.hmi.TestSupport.WAIT;
import static com.cydatro.hmi.TestSupport.client;
import static com.cydatro.hmi.TestSupport.eventually;
import static com.cydatro.hmi.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydatro.hmi.TestSupport.Accepted;
import com.cydatro.hmi.TestSupport.Outcomes;
import com.cydatro.hmi.TestSupport.Replier;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

/**
 * Pings, and a heartbeat watching a client through a server-side close and the reconnection.
 */
public class HeartBeatTest {

    @Test
    public void pingIsAcknowledgedAndAnswered() throws Exception {
        final ACKRequestHandler acking = new ACKRequestHandler();
        acking.setRequestHandler(new Replier());
        final BasicServer server = server(acking);
        final BasicClient client = client(server, null);
        try {
            final Outcomes outcomes = new Outcomes();
            // The echo reads "echo:null", so the Replier sees a ping's payload string as null.
            client.asyncPing(WAIT, outcomes);
            assertEquals(Arrays.asList("ack", "response:echo:null"), outcomes.await());
        } finally {
            client.closeNow();
            server.close();
        }
    }

    /** A listener that records every event but the repeated up ones. */
    private static IHeartBeatListener recorder(final BlockingQueue<String> events) {
        // Events arrive from the heartbeat's thread, hence the blocking queue; handleUpConnection
        // adds nothing, so repeated checks of a live client leave the queue unchanged.
        return new IHeartBeatListener() {
            @Override
            public void handleNewDownConnection(final ISonar connection) {
                events.add("new down");
            }

            @Override
            public void handleNewUpConnection(final ISonar connection) {
                events.add("new up");
            }

            @Override
            public void handleDownConnection(final ISonar connection) {
                events.add("down");
            }

            @Override
            public void handleUpConnection(final ISonar connection) {
            }
        };
    }

    @Test
    public void clientThatStopsAnsweringPingsIsNewlyDown() throws Exception {
        // Answers nothing, so pings get no response while the socket stays open.
        final BasicServer server = server(new Replier() {
            @Override
            protected void answer(final long sequence, final String request, final IConnection connection) {
            }
        });
        final BasicClient client = client(server, null);
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        final HeartBeat heartBeat = new HeartBeat("test-heartbeat-silent", 50, 1, 2);
        heartBeat.setListener(recorder(events));
        heartBeat.add(client, "client");
        heartBeat.start();
        try {
            // poll returns null after WAIT, so a missing event fails the assertion instead of
            // hanging the test.
            assertEquals("new up", events.poll(WAIT, TimeUnit.MILLISECONDS));
            assertEquals("new down", events.poll(WAIT, TimeUnit.MILLISECONDS));
        } finally {
            heartBeat.shutdown();
            client.closeNow();
            server.close();
        }
    }

    /** A client that always reports fresh traffic, so each check finds it in use; it touches no network. */
    private static class Sonar implements ISonar {
        @Override
        public InetSocketAddress getAddress() {
            return new InetSocketAddress(0);
        }

        @Override
        public long getLastResponseTime() {
            return System.nanoTime();
        }

        @Override
        public boolean isConnectionPending() {
            return false;
        }

        @Override
        public boolean isConnected() {
            // Always connected and never pending, with empty ping, connect and close methods, so
            // no check touches the network.
            return true;
        }

        @Override
        public void asyncPing(final int timeoutMillis, final IResponseHandler responseHandler) {
        }

        @Override
        public void handleConnect() {
        }

        @Override
        public void connect() {
        }

        @Override
        public void finishConnect(final int millis) {
        }

        @Override
        public void close() {
        }

        @Override
        public void closeNow() {
        }

        @Override
        public void finishClose(final int millis) {
        }

        @Override
        public Object attach(final Object attachment) {
            return null;
        }

        @Override
        public Object attachment() {
            return null;
        }
    }

    @Test
    public void clientsAddedAndRemovedDuringTheChecksBreakNoCheck() throws Exception {
        final List<Throwable> caught = new CopyOnWriteArrayList<Throwable>();
        // The heartbeat's logger, "HB." followed by the class name; the handler collects any
        // record that carries a throwable.
        final java.util.logging.Logger log = java.util.logging.Logger.getLogger("HB." + HeartBeat.class.getName());
        final Handler handler = new Handler() {
            @Override
            public void publish(final LogRecord record) {
                if (record.getThrown() != null) {
                    caught.add(record.getThrown());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        final Level level = log.getLevel();
        // Lowered to FINE so exceptions logged at that level get past the logger; the saved level,
        // which may be null, is restored in the finally block.
        log.setLevel(Level.FINE);
        log.addHandler(handler);
        final HeartBeat heartBeat = new HeartBeat("test-heartbeat-busy", 1, 1, 1);
        final List<Sonar> watched = new ArrayList<Sonar>();
        // 300 watched clients lengthen each pass, giving the adds and removes below more chances
        // to land in the middle of one.
        for (int i = 0; i < 300; i++) {
            watched.add(new Sonar());
            heartBeat.add(watched.get(i), "sonar " + i);
        }
        heartBeat.start();
        try {
            final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(1);
            // Stops at the first caught throwable or after one second.
            while (caught.isEmpty() && System.nanoTime() < end) {
                final Sonar added = new Sonar();
                heartBeat.add(added, "added");
                heartBeat.remove(added);
            }
            // Comparing with an empty list prints any caught throwables in the failure message.
            assertEquals(new ArrayList<Throwable>(), caught);
        } finally {
            heartBeat.shutdown();
            log.removeHandler(handler);
            log.setLevel(level);
        }
    }

    @Test
    public void checkNowWaitsForTheCheckInProgress() throws Exception {
        final CountDownLatch checking = new CountDownLatch(1);
        final CountDownLatch secondCheck = new CountDownLatch(1);
        final AtomicInteger inside = new AtomicInteger();
        final AtomicInteger most = new AtomicInteger();
        final Sonar sonar = new Sonar() {
            @Override
            public long getLastResponseTime() {
                // inside counts calls in progress, and most keeps the highest count ever seen.
                most.accumulateAndGet(inside.incrementAndGet(), Math::max);
                try {
                    // The first call holds for up to 1 second; a second call arriving meanwhile
                    // releases it at once.
                    if (checking.getCount() > 0) {
                        // The first check, by the heartbeat's thread, waits a while for another one.
                        checking.countDown();
                        secondCheck.await(1, TimeUnit.SECONDS);
                    } else {
                        secondCheck.countDown();
                    }
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    // Decremented in finally so the count stays right even when interrupted.
                    inside.decrementAndGet();
                }
                return System.nanoTime();
            }
        };
        final HeartBeat heartBeat = new HeartBeat("test-heartbeat-check", 50, 1, 4);
        heartBeat.add(sonar, "sonar");
        heartBeat.start();
        try {
            assertTrue(checking.await(WAIT, TimeUnit.MILLISECONDS));
            heartBeat.checkNow(sonar);
            // A value of 1 means checkNow's call began only after the first check finished; had it
            // run alongside, inside would have reached 2.
            assertEquals(1, most.get());
        } finally {
            heartBeat.shutdown();
        }
    }

    @Test
    public void reportsUpThenDownThenUpAgainAfterReconnecting() throws Exception {
        final Accepted accepted = new Accepted();
        final BasicServer server = server(new Replier());
        server.setConnectionStateListener(accepted);
        final BasicClient client = client(server, null);
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        final HeartBeat heartBeat = new HeartBeat("test-heartbeat", 50, 1, 4);
        heartBeat.setListener(recorder(events));
        heartBeat.add(client, "client");
        heartBeat.start();
        try {
            assertEquals("new up", events.poll(WAIT, TimeUnit.MILLISECONDS));
            eventually("server connection", () -> !accepted.opened.isEmpty());
            accepted.opened.get(0).closeNow();
            final String down = events.poll(WAIT, TimeUnit.MILLISECONDS);
            // Accepts "down" or "new down" by stripping the prefix; a null poll stays null and
            // fails.
            assertEquals("down", down == null ? null : down.replace("new ", ""));
            assertEquals("new up", events.poll(WAIT, TimeUnit.MILLISECONDS));
            // A second server-side connection shows the client reconnected.
            eventually("reconnected", () -> client.isConnected() && accepted.opened.size() == 2);
        } finally {
            heartBeat.shutdown();
            client.closeNow();
            server.close();
        }
        // After shutdown, no thread may keep exactly this name; equals stops the other tests'
        // heartbeat threads, whose names carry suffixes, from matching.
        eventually("heartbeat thread ended", () -> {
            for (final Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("test-heartbeat")) {
                    return false;
                }
            }
            return true;
        });
    }
}
