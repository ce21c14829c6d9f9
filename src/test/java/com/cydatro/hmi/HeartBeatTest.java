package com.cydatro.hmi;

import static com.cydatro.hmi.TestSupport.WAIT;
import static com.cydatro.hmi.TestSupport.client;
import static com.cydatro.hmi.TestSupport.eventually;
import static com.cydatro.hmi.TestSupport.server;
import static org.junit.Assert.assertEquals;

import com.cydatro.hmi.TestSupport.Accepted;
import com.cydatro.hmi.TestSupport.Outcomes;
import com.cydatro.hmi.TestSupport.Replier;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
            client.asyncPing(WAIT, outcomes);
            assertEquals(Arrays.asList("ack", "response:echo:null"), outcomes.await());
        } finally {
            client.closeNow();
            server.close();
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
        heartBeat.setListener(new IHeartBeatListener() {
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
        });
        heartBeat.add(client, "client");
        heartBeat.start();
        try {
            assertEquals("new up", events.poll(WAIT, TimeUnit.MILLISECONDS));
            eventually("server connection", () -> !accepted.opened.isEmpty());
            accepted.opened.get(0).closeNow();
            final String down = events.poll(WAIT, TimeUnit.MILLISECONDS);
            assertEquals("down", down == null ? null : down.replace("new ", ""));
            assertEquals("new up", events.poll(WAIT, TimeUnit.MILLISECONDS));
            eventually("reconnected", () -> client.isConnected() && accepted.opened.size() == 2);
        } finally {
            heartBeat.shutdown();
            client.closeNow();
            server.close();
        }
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
