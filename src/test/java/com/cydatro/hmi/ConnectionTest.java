/*
 * Connects a real client and server over the loopback address and checks how requests and replies
 * flow between them. The tests cover answers in both directions, acks, and ack and response
 * timeouts with their reason codes. They also cover late responses reaching the orphan handler,
 * batches answered message by message, and error replies with their reasons. The remaining tests
 * cover waiting for room in a full write buffer, an oversize batch error, a socket that takes no
 * bytes on its first write, and a connection built on an unconnected socket. Outcomes collects
 * each request's events as strings such as "ack", "response:<text>", "interrupted:<reason>" and
 * "invalid:<reason>".
 */
package com.cydatro.hmi;

import static com.cydatro.hmi.TestSupport.WAIT;
import static com.cydatro.hmi.TestSupport.client;
import static com.cydatro.hmi.TestSupport.eventually;
import static com.cydatro.hmi.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydatro.hmi.TestSupport.Accepted;
import com.cydatro.hmi.TestSupport.LogCapture;
import com.cydatro.hmi.TestSupport.Outcomes;
import com.cydatro.hmi.TestSupport.Replier;
import com.cydatro.hmi.TestSupport.Text;
import com.cydatro.hmi.protov1.MessageProtocolV1;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Requests, replies, acks, timeouts, batches and error replies between a client and a server.
 */
public class ConnectionTest {

    private BasicServer server;
    private BasicClient client;

    @After
    public void close() {
        if (client != null) {
            client.closeNow();
        }
        if (server != null) {
            server.close();
        }
    }

    private BasicClient start(final IRequestHandler serverHandler) throws Exception {
        server = server(serverHandler);
        client = client(server, null);
        return client;
    }

    /** A request handler that never answers. */
    private static final Replier SILENT = new Replier() {
        @Override
        protected void answer(final long sequence, final String request, final IConnection connection) {
        }
    };

    @Test
    public void clientRequestIsAnsweredByTheServer() throws Exception {
        assertEquals("echo:hello", start(new Replier()).sendReceive(new Text("hello"), WAIT).getString());
    }

    @Test
    public void serverRequestIsAnsweredByTheClient() throws Exception {
        final Accepted accepted = new Accepted();
        // The server has no request handler; the client carries the Replier, so this request flows
        // from server to client.
        server = server(null);
        server.setConnectionStateListener(accepted);
        client = client(server, new Replier());
        eventually("accepted", () -> !accepted.opened.isEmpty());
        assertEquals("echo:from server", accepted.opened.get(0).sendReceive(new Text("from server"), WAIT).getString());
    }

    @Test
    public void asyncSendGetsTheAckThenTheResponse() throws Exception {
        final ACKRequestHandler acking = new ACKRequestHandler();
        // ACKRequestHandler wraps the Replier, and the asserted order shows its ack comes before
        // the echo.
        acking.setRequestHandler(new Replier());
        final Outcomes outcomes = new Outcomes();
        // The arguments are the message, an ack wanted, WAIT as the ack timeout, WAIT as the
        // response timeout, and the handler.
        start(acking).asyncSend(new Text("a"), true, WAIT, WAIT, outcomes);
        assertEquals(Arrays.asList("ack", "response:echo:a"), outcomes.await());
    }

    @Test
    public void unansweredRequestsExpire() throws Exception {
        start(SILENT);
        final Outcomes noResponse = new Outcomes();
        // No ack is wanted and the response timeout is 200 ms, so silence ends the request with
        // reason 1.
        client.asyncSend(new Text("a"), false, -1, 200, noResponse);
        assertEquals(Arrays.asList("interrupted:1"), noResponse.await());
        // The ack timeout comes first and no ack arrives.
        final Outcomes noAck = new Outcomes();
        client.asyncSend(new Text("b"), true, 200, WAIT, noAck);
        assertEquals(Arrays.asList("interrupted:0"), noAck.await());
    }

    @Test
    public void lateResponseReachesTheOrphanHandler() throws Exception {
        final CountDownLatch expired = new CountDownLatch(1);
        start(new Replier() {
            @Override
            protected void answer(final long sequence, final String request, final IConnection connection) {
                new Thread(() -> {
                    try {
                        // Waits for the client's timeout to be reported, but at most WAIT, so the
                        // reply is sent even if the latch is never released.
                        expired.await(WAIT, TimeUnit.MILLISECONDS);
                        connection.reply(new Text("late"), sequence, -1);
                    } catch (final Exception e) {
                        throw new IllegalStateException(e);
                    }
                }).start();
            }
        });
        final CompletableFuture<String> orphan = new CompletableFuture<String>();
        client.getConnection().setOrphanRequestHandler(new IOrphanResponseHandler() {
            @Override
            public void handleAck(final long sequence) {
            }

            @Override
            public void handleResponse(final long sequence, final IDataBuffer buffer) {
                orphan.complete(buffer.getString());
            }

            @Override
            public void handleException(final long sequence, final HMIInvalidMessageException e) {
            }
        });
        final Outcomes outcomes = new Outcomes();
        // A 100 ms response timeout, far shorter than the server's wait, so the request expires
        // first.
        client.asyncSend(new Text("a"), false, -1, 100, outcomes);
        assertEquals(Arrays.asList("interrupted:1"), outcomes.await());
        // Released only after the timeout was reported, so the reply is sure to arrive for a
        // sequence the client has already dropped.
        expired.countDown();
        assertEquals("late", orphan.get(WAIT, TimeUnit.MILLISECONDS));
    }

    @Test
    public void batchIsAnsweredMessageByMessage() throws Exception {
        final List<Long> sequences = new ArrayList<Long>();
        final List<String> requests = new ArrayList<String>();
        start(new IRequestHandler() {
            @Override
            public void handleRequest(final long sequence, final boolean ack, final IDataBuffer request, final IConnection connection,
                    final IMessageProtocolVersion version, final long time) {
                // sequences and requests are parallel lists: index i holds the sequence and text
                // of the same request.
                sequences.add(sequence);
                requests.add(request.getString());
            }

            @Override
            public void notifySocketIsEmpty(final IConnection connection) {
                // Answers everything collected so far in a single reply call: "bad" becomes a
                // reason 7 error and every other request an "ok:" response.
                final List<IReplyResponse> responses = new ArrayList<IReplyResponse>();
                final List<IReplyException> errors = new ArrayList<IReplyException>();
                for (int i = 0; i < requests.size(); i++) {
                    if (requests.get(i).equals("bad")) {
                        errors.add(new ReplyException(new HMIInvalidMessageException(7, "refused"), sequences.get(i), -1));
                    } else {
                        responses.add(new ReplyResponse(new Text("ok:" + requests.get(i)), sequences.get(i), -1));
                    }
                }
                // Cleared before replying, so a later notification does not answer the same
                // requests again.
                sequences.clear();
                requests.clear();
                try {
                    connection.reply(responses, errors);
                } catch (final Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        final List<IMessage> batch = new ArrayList<IMessage>();
        final List<Outcomes> outcomes = new ArrayList<Outcomes>();
        for (final String text : new String[] { "one", "bad", "three" }) {
            final Outcomes outcome = new Outcomes();
            outcomes.add(outcome);
            // The Message arguments are the payload, no ack, a response expected, no ack timeout,
            // WAIT as the response timeout, and this request's own Outcomes.
            batch.add(new Message(new Text(text), false, true, -1, WAIT, outcome));
        }
        // The three requests go out in one asyncSend, yet each Outcomes must receive only the
        // result for its own sequence.
        client.getConnection().asyncSend(batch);
        assertEquals(Arrays.asList("response:ok:one"), outcomes.get(0).await());
        assertEquals(Arrays.asList("invalid:7"), outcomes.get(1).await());
        assertEquals(Arrays.asList("response:ok:three"), outcomes.get(2).await());
    }

    @Test
    public void errorReplyReachesTheSenderWithReasonAndText() throws Exception {
        start(new Replier() {
            @Override
            protected void answer(final long sequence, final String request, final IConnection connection)
                    throws HMIInterruptedMessageException, HMICommunicationException {
                // This overload sends the exception back as an error reply for the sequence
                // instead of a response.
                connection.reply(new HMIInvalidMessageException(7, "unknown item " + request), sequence, -1);
            }
        });
        final HMIInvalidMessageException e = invalid(client);
        assertEquals(7, e.getReason());
        assertEquals("unknown item x", e.getMessage());
        assertTrue(e.isFromRemote());
    }

    @Test
    public void serverWithoutRequestHandlerAnswersReason2() throws Exception {
        // With no request handler, the server itself answers the request with a reason 2 error.
        assertEquals(2, invalid(start(null)).getReason());
    }

    @Test
    public void throwingRequestHandlerAnswersReason0() throws Exception {
        start(new Replier() {
            @Override
            protected void answer(final long sequence, final String request, final IConnection connection) {
                // An unchecked exception from the handler becomes a reason 0 error reply whose
                // text carries the exception's message.
                throw new IllegalStateException("broken handler");
            }
        });
        final HMIInvalidMessageException e = invalid(client);
        assertEquals(0, e.getReason());
        assertTrue(e.getMessage(), e.getMessage().contains("broken handler"));
    }

    @Test
    public void sendOnClientNotConnectedFailsWithReason1() throws Exception {
        server = server(new Replier());
        // Built but never connected, so the send must fail locally with reason 1.
        final BasicClient unconnected = new BasicClient("127.0.0.1", server.getPort(), null, new DefaultSocketChannelFactory());
        try {
            unconnected.sendReceive(new Text("x"), WAIT);
            fail("sent on a client that is not connected");
        } catch (final HMICommunicationException e) {
            assertEquals(1, e.getReason());
        }
    }

    @Test
    public void requestExpectingOnlyAnAckGetsIt() throws Exception {
        final ACKRequestHandler acking = new ACKRequestHandler();
        acking.setRequestHandler(SILENT);
        start(acking);
        final Outcomes outcomes = new Outcomes();
        // The arguments are the message, an ack wanted, no response expected, WAIT as the ack
        // timeout, -1 as the response timeout, and the handler.
        client.getConnection().asyncSend(new Text("a"), true, false, WAIT, -1, outcomes);
        eventually("ack in " + outcomes.events, () -> outcomes.events.contains("ack"));
        // The ack must be the only event, with no interruption for the response that was never
        // asked for.
        assertEquals(Arrays.asList("ack"), outcomes.events);
    }

    @Test
    public void ackTimeoutOfARequestExpectingNoAckIsLeftOut() throws Exception {
        final Outcomes outcomes = new Outcomes();
        // A 200 ms ack timeout on a request that wants no ack must be ignored, leaving the
        // response as the only outcome.
        start(new Replier()).asyncSend(new Text("a"), false, 200, WAIT, outcomes);
        assertEquals(Arrays.asList("response:echo:a"), outcomes.await());
    }

    @Test
    public void requestWithOnlyAResponseTimeoutWaitsForRoomInTheWriteBuffer() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        start(new Replier() {
            @Override
            protected void answer(final long sequence, final String request, final IConnection connection)
                    throws HMIInvalidMessageException, HMIInterruptedMessageException, HMICommunicationException {
                if (request.startsWith("timed")) {
                    connection.reply(new Text("done"), sequence, -1);
                } else if (request.startsWith("fill 0")) {
                    // The server reads nothing more until released, so the client's buffers fill up.
                    try {
                        release.await(4 * WAIT, TimeUnit.MILLISECONDS);
                    } catch (final InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        });
        // 300000 chars, about 600 KB per message at 2 bytes a char; the 16 fill messages come to
        // about 9.6 MB.
        final String filler = new String(new char[300000]).replace('\0', 'x');
        // Sent from its own thread because a send that finds no room waits inside putNow, which
        // would otherwise block the test thread.
        final Thread fill = new Thread(() -> {
            for (int i = 0; i < 16; i++) {
                client.getConnection().asyncSend(new Text("fill " + i + filler), false, false, -1, -1, null);
            }
        });
        fill.start();
        eventually("write buffer full", () -> waitingForRoom(fill));
        final LogCapture refused = new LogCapture("has to be buffered");
        java.util.logging.Logger.getLogger("").addHandler(refused);
        try {
            final Outcomes outcomes = new Outcomes();
            // The request is as long as the one waiting, so it does not fit either, unless the
            // buffers were being swapped; the release comes once it was refused room or buffered.
            final Thread timed = new Thread(() -> client.asyncSend(new Text("timed" + filler), false, -1, 2 * WAIT, outcomes));
            timed.start();
            // Done once asyncSend has returned, or once a captured line names this request's key
            // as recorded by Outcomes.
            eventually("timed request refused room or buffered", () -> !timed.isAlive() || (outcomes.key != null
                    && refused.lines.stream().anyMatch(line -> line.contains("message '" + outcomes.key + "'"))));
            // Once released, the server's handler returns and reading resumes, so the buffers
            // drain and the timed request gets its reply within its 2 * WAIT timeout.
            release.countDown();
            assertEquals(Arrays.asList("response:done"), outcomes.await());
        } finally {
            java.util.logging.Logger.getLogger("").removeHandler(refused);
        }
        fill.join(WAIT);
    }

    /** Whether the thread waits in the connection for room in its write buffer. */
    private static boolean waitingForRoom(final Thread thread) {
        // Both conditions are needed: a putNow frame alone could belong to a thread that is still
        // running through it, and only WAITING or TIMED_WAITING means it is blocked there.
        return Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getMethodName().equals("putNow"))
                && (thread.getState() == Thread.State.WAITING || thread.getState() == Thread.State.TIMED_WAITING);
    }

    @Test
    public void tooLongBatchReplySendsEachErrorOnItsOwn() throws Exception {
        // 1100000 chars, about 2.2 MB at 2 bytes a char.
        final String tooLong = new String(new char[1100000]).replace('\0', 'x');
        final List<IReplyException> errors = new ArrayList<IReplyException>();
        start(new IRequestHandler() {
            @Override
            public void handleRequest(final long sequence, final boolean ack, final IDataBuffer request, final IConnection connection,
                    final IMessageProtocolVersion version, final long time) {
                // errors.isEmpty() is true only for the first request, so only its error carries
                // the oversize text.
                errors.add(new ReplyException(new HMIInvalidMessageException(7, errors.isEmpty() ? tooLong : "refused"), sequence, -1));
                // Replies once both requests have arrived, as one batch of two errors with a null
                // response list.
                if (errors.size() == 2) {
                    try {
                        connection.reply(null, errors);
                    } catch (final Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }

            @Override
            public void notifySocketIsEmpty(final IConnection connection) {
            }
        });
        final Outcomes first = new Outcomes();
        final Outcomes second = new Outcomes();
        client.getConnection().asyncSend(Arrays.<IMessage>asList(new Message(new Text("a"), false, true, -1, WAIT, first),
                new Message(new Text("b"), false, true, -1, WAIT, second)));
        // The error too long to send alone is replaced by a reason 12 error.
        assertEquals(Arrays.asList("invalid:12"), first.await());
        // The second error still arrives with reason 7, so the oversize one did not take it down.
        assertEquals(Arrays.asList("invalid:7"), second.await());
    }

    @Test
    public void bytesTheSocketDidNotTakeAreWrittenLater() throws Exception {
        server = server(new Replier());
        client = new BasicClient("127.0.0.1", server.getPort(), null, (name, channel) -> new DefaultSocketChannel(channel) {
            // The flag is per channel instance, so only the very first write on this client's
            // socket is affected.
            private boolean first = true;

            @Override
            public int write(final ByteBuffer source) throws IOException {
                if (first) {
                    first = false;
                    // Returns 0 without touching the source buffer, as a socket with a full send
                    // buffer would, so the connection must keep those bytes and write them later.
                    return 0;
                }
                return super.write(source);
            }
        });
        client.connect();
        client.finishConnect(WAIT);
        assertEquals("echo:kept", client.sendReceive(new Text("kept"), WAIT).getString());
    }

    @Test
    public void connectionOnASocketWithoutPeerFailsWithIOException() throws Exception {
        // SocketChannel.open() gives a channel that never connected and so has no remote address;
        // try-with-resources closes it however the test ends.
        try (SocketChannel unconnected = SocketChannel.open()) {
            new Connection(new DefaultSocketChannel(unconnected), MessageProtocolV1.getInstance(), null, false, null,
                    MessageProtocolV1.PROTOCOL_VERSION_1, null, new IAsynchronousIOInvocationCallback.CallbackErrorHandler() {
                        @Override
                        public void handleError(final IOException e) {
                        }
                    });
            fail("built a connection without a peer");
        } catch (final IOException e) {
            assertEquals("Unable to resolve inet address", e.getMessage());
        }
    }

    /**
     * Sends "x" and returns the error reply it raises; other exceptions propagate, and a normal
     * response ends in AssertionError.
     */
    private static HMIInvalidMessageException invalid(final BasicClient client) throws Exception {
        try {
            client.sendReceive(new Text("x"), WAIT);
        } catch (final HMIInvalidMessageException e) {
            return e;
        }
        throw new AssertionError("no error reply");
    }
}
