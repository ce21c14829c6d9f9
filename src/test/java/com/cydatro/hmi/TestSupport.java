/*
 * Provides the shared pieces the protocol tests build on: a one-string message, an echoing request
 * handler, recorders for response outcomes, connection state changes and log records, and helpers
 * that start a plain loopback server, connect a client to it and poll for a condition. Handlers
 * fill thread-safe lists from the library's threads while the test thread blocks in an await or in
 * eventually. Each of those waits is bounded by WAIT, so a missing event fails the test instead of
 * hanging it. A server must be accepting before client connects to its port.
 */
package com.cydatro.hmi;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Messages, handlers and waits shared by the tests. Every wait is bounded.
 */
public final class TestSupport {

    /** Bound of every wait, in milliseconds. */
    public static final int WAIT = 5000;

    /**
     * A message holding one string.
     */
    public static final class Text implements IProtocolByteMarshallable {
        private final String text;
        /**
         * Null until setDefaultMessageProtocolVersion is called; getMessageProtocolVersion hands
         * back whatever was set last.
         */
        private IMessageProtocolVersion version;

        public Text(final String text) {
            this.text = text;
        }

        @Override
        public void marshal(final DataBuffer buffer) {
            // Only the string is written, so a reader takes it back with one getString, as Replier
            // and the tests do.
            buffer.putString(text);
        }

        @Override
        public void unmarshal(final IDataBuffer buffer) {
        }

        @Override
        public IMessageProtocolVersion getMessageProtocolVersion() {
            return version;
        }

        @Override
        public void setDefaultMessageProtocolVersion(final IMessageProtocolVersion version) {
            this.version = version;
        }
    }

    /**
     * Request handler whose requests are answered by {@link #answer}; by default it echoes.
     */
    public static class Replier implements IRequestHandler {
        @Override
        public void handleRequest(final long sequence, final boolean ack, final IDataBuffer request, final IConnection connection,
                final IMessageProtocolVersion version, final long time) {
            // handleRequest declares no checked exceptions, so the three that answer can throw are
            // wrapped in IllegalStateException to leave this method.
            try {
                // A null request body is passed on as a null string, which the default answer
                // turns into the text echo:null.
                answer(sequence, request == null ? null : request.getString(), connection);
            } catch (final HMIInvalidMessageException | HMIInterruptedMessageException | HMICommunicationException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Subclasses override this to answer differently; the default replies under the request's
         * own sequence, so a request holding hi gets echo:hi back.
         */
        protected void answer(final long sequence, final String request, final IConnection connection)
                throws HMIInvalidMessageException, HMIInterruptedMessageException, HMICommunicationException {
            connection.reply(new Text("echo:" + request), sequence, -1);
        }

        @Override
        public void notifySocketIsEmpty(final IConnection connection) {
        }
    }

    /**
     * Response handler that records each outcome as text: "ack", "response:&lt;text&gt;" or
     * "&lt;exception class&gt;:&lt;reason&gt;".
     */
    public static final class Outcomes implements IResponseHandler {
        /**
         * Copy-on-write lists let handler threads append while the test thread reads the list
         * returned by await.
         */
        public final List<String> events = new CopyOnWriteArrayList<String>();
        /**
         * Holds the exception of the last ending outcome and is set back to null by a plain
         * response.
         */
        public volatile Exception exception;
        public volatile Object key;
        /**
         * Counted down by the first ending outcome; an ack alone does not count it down, so await
         * keeps waiting after an ack.
         */
        private final CountDownLatch done = new CountDownLatch(1);

        @Override
        public void handleMsgKey(final Object key) {
            this.key = key;
        }

        @Override
        public void handleAck(final IConnection connection) {
            // Recorded without ending, so an acknowledged request answered with x leaves the
            // events ack, then response:x.
            events.add("ack");
        }

        @Override
        public void handleResponse(final IConnection connection, final IDataBuffer response) {
            end("response:" + response.getString(), null);
        }

        @Override
        public void handleException(final IConnection connection, final HMIInvalidMessageException e) {
            end("invalid:" + e.getReason(), e);
        }

        @Override
        public void handleException(final IConnection connection, final HMICommunicationException e) {
            end("communication:" + e.getReason(), e);
        }

        @Override
        public void handleException(final IConnection connection, final HMIInterruptedMessageException e) {
            end("interrupted:" + e.getReason(), e);
        }

        /**
         * The exception is stored and the event added before the count-down, so a test woken by
         * await sees both.
         */
        private void end(final String event, final Exception e) {
            exception = e;
            events.add(event);
            done.countDown();
        }

        /** Waits for the final outcome and returns all events. */
        public List<String> await() throws InterruptedException {
            // Returns the live list, which can still grow if a further outcome arrives after the
            // first.
            assertTrue("no outcome", done.await(WAIT, TimeUnit.MILLISECONDS));
            return events;
        }
    }

    /**
     * Connection state listener that keeps the connections opened and closed.
     */
    public static final class Accepted implements IConnectionStateListener {
        /**
         * Filled from the server's threads; tests search opened to find the server end of a client
         * connection.
         */
        public final List<IConnection> opened = new CopyOnWriteArrayList<IConnection>();
        public final List<IConnection> closed = new CopyOnWriteArrayList<IConnection>();

        @Override
        public void isOpened(final IConnection connection) {
            opened.add(connection);
        }

        @Override
        public void isClosed(final IConnection connection) {
            closed.add(connection);
        }
    }

    /**
     * Log handler that keeps the formatted messages and counts down on a matching one.
     */
    public static final class LogCapture extends Handler {
        public final List<String> lines = new CopyOnWriteArrayList<String>();
        private final String expected;
        /**
         * Counted down by the first message containing the expected text; later matches change
         * nothing.
         */
        private final CountDownLatch seen = new CountDownLatch(1);

        public LogCapture(final String expected) {
            this.expected = expected;
        }

        @Override
        public void publish(final LogRecord record) {
            // getMessage gives the record's raw message text, without parameters substituted or
            // localisation applied.
            lines.add(record.getMessage());
            if (record.getMessage().contains(expected)) {
                seen.countDown();
            }
        }

        /** Waits for a line holding the expected text and returns it. */
        public String await() throws InterruptedException {
            assertTrue("no line with " + expected + " in " + lines, seen.await(WAIT, TimeUnit.MILLISECONDS));
            // Scans from the start, so the earliest matching line is returned.
            for (final String line : lines) {
                if (line.contains(expected)) {
                    return line;
                }
            }
            return null;
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    /**
     * Starts a plain server on 127.0.0.1 and an ephemeral port, with the garbage service so that
     * its requests time out.
     */
    public static BasicServer server(final IRequestHandler handler) throws Exception {
        // Port 0 lets the system pick a free port, which getPort reports afterwards.
        final BasicServer server = new BasicServer("127.0.0.1", 0, "test", true, new DefaultSocketChannelFactory());
        server.setRequestHandler(handler);
        // Accepting starts here, so client can connect as soon as this method returns.
        server.accept();
        return server;
    }

    /** Connects a plain client to the server and waits for the connection. */
    public static BasicClient client(final BasicServer server, final IRequestHandler handler) throws Exception {
        final BasicClient client = new BasicClient("127.0.0.1", server.getPort(), null, new DefaultSocketChannelFactory());
        client.setRequestHandler(handler);
        client.connect();
        // Bounded by WAIT like every other wait in these tests.
        client.finishConnect(WAIT);
        return client;
    }

    /** Waits until the condition holds, failing after {@link #WAIT}. */
    public static void eventually(final String what, final java.util.function.BooleanSupplier condition) throws InterruptedException {
        // System.nanoTime gives a deadline that wall-clock changes cannot move.
        final long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(WAIT);
        while (!condition.getAsBoolean()) {
            // Checked only while the condition is false, so a condition already true never fails
            // even past the deadline; polling every 10 ms means a failure comes at most about 10
            // ms after WAIT.
            assertTrue(what, System.nanoTime() < end);
            Thread.sleep(10);
        }
    }

    /**
     * No instances; every member is static.
     */
    private TestSupport() {
    }
}
