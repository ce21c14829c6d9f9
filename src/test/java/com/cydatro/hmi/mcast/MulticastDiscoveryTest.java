/*
 * Runs a multicast lookup server and a listening client in the same JVM. The tests check that
 * lookups come back as responses, that a refused request comes back as an error, and that
 * restarting the listener leaves a single listener thread. They also check that the version 1
 * multicast protocol rejects malformed headers. Responses are queued by the client's listener
 * thread and taken by next with a bound, so a missing answer shows up as null in an assertion
 * rather than a hang. Each test that uses the network calls start first; close tears down whatever
 * was built.
 */
package com.cydatro.hmi.mcast;

import static com.cydatro.hmi.TestSupport.WAIT;
import static com.cydatro.hmi.TestSupport.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydatro.hmi.DataBuffer;
import com.cydatro.hmi.EmptyByteMarshallable;
import com.cydatro.hmi.HMIIncompatibleProtocolException;
import com.cydatro.hmi.HMIInvalidMessageException;
import com.cydatro.hmi.HMIInvalidProtocolException;
import com.cydatro.hmi.IByteMarshallable;
import com.cydatro.hmi.IDataBuffer;
import com.cydatro.hmi.TooSmallBufferException;
import com.cydatro.hmi.mcast.server.MulticastSocketServiceServer;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Service lookups over a multicast group kept on the loopback interface, and the errors of the
 * multicast protocol.
 */
public class MulticastDiscoveryTest {

    private MulticastSocketServiceServer server;
    private MulticastSocketServiceClient client;
    /**
     * Filled from the client's listener thread as response:<text> or error:<reason>:<message>; the
     * queue hands entries to the test thread in arrival order.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    @After
    public void close() {
        // Both fields stay null in malformedMessagesAreRejected, which never calls start, hence
        // the checks.
        if (client != null) {
            client.stopLookup();
            client.stopListener();
        }
        if (server != null) {
            server.close();
        }
    }

    /** A payload holding one string. */
    private static IByteMarshallable text(final String text) {
        // Only marshal is overridden; every other method comes from EmptyByteMarshallable.
        return new EmptyByteMarshallable() {
            @Override
            public void marshal(final DataBuffer buffer) {
                buffer.putString(text);
            }
        };
    }

    /** Starts a server whose answers come from the handler, and a listening client. */
    private void start(final com.cydatro.hmi.mcast.server.IMulticastSocketRequestHandler handler) throws Exception {
        final int port;
        // Binding a datagram socket to port 0 borrows a free port number; the socket is closed
        // before the server binds it, so the port is only known to be free at that moment.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        final InetAddress group = InetAddress.getByName("239.255.42.7");
        server = new MulticastSocketServiceServer(null, group, port, "service");
        server.setRequestHandler(handler);
        // The server is listening before any lookup is sent, since a datagram sent to the group
        // before then has no receiver.
        server.accept();
        client = new MulticastSocketServiceClient(group, port, "browser");
        client.register();
        client.setResponseHandler(new IMulticastSocketResponseHandler() {
            @Override
            public void handleResponse(final IDataBuffer response) {
                received.add("response:" + response.getString());
            }

            @Override
            public void handleException(final HMIInvalidMessageException e) {
                received.add("error:" + e.getReason() + ":" + e.getMessage());
            }
        });
        // startListener reports success as a boolean, so a listener that did not start fails here
        // and not at the first poll.
        assertTrue(client.startListener());
    }

    private String next() throws InterruptedException {
        // poll returns null once WAIT passes, which then fails the assertEquals that called next.
        return received.poll(WAIT, TimeUnit.MILLISECONDS);
    }

    @Test
    public void lookupsAreAnsweredByTheServer() throws Exception {
        // The handler answers each request with here, followed by its text, so who comes back as
        // response:here, who.
        start(request -> text("here, " + request.getString()));
        assertTrue(client.startSingleLookup(text("who")));
        assertEquals("response:here, who", next());
        // A repeating lookup is expected to send the request more than once, so two answers for
        // again are awaited, where startSingleLookup yields one.
        assertTrue(client.startLookup(text("again")));
        assertEquals("response:here, again", next());
        assertEquals("response:here, again", next());
    }

    @Test
    public void listenerRestartedAtOnceLeavesOneThread() throws Exception {
        start(request -> text("here, " + request.getString()));
        // Stopping and at once restarting may leave the old thread briefly alive; eventually polls
        // until exactly one live thread named browser-ServiceBrowser, the client's name plus a
        // suffix, remains.
        client.stopListener();
        assertTrue(client.startListener());
        eventually("one listener thread", () -> Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("browser-ServiceBrowser") && thread.isAlive()).count() == 1);
        assertTrue(client.startSingleLookup(text("who")));
        assertEquals("response:here, who", next());
    }

    @Test
    public void refusedRequestReachesTheClientAsAnError() throws Exception {
        start(request -> {
            throw new HMIInvalidMessageException(3, "unknown service");
        });
        client.startSingleLookup(text("who"));
        // The handler threw reason 3, yet the client is expected to see reason 8 with the
        // handler's message kept.
        assertEquals("error:8:unknown service", next());
    }

    /** Writes a header by hand: version, length and type. */
    private static DataBuffer header(final byte version, final int length) {
        // Version byte, four-byte length and type byte make up the header; the other bytes of the
        // 64-byte array stay zero, and position is set back to 0 so the protocol reads from the
        // start.
        final DataBuffer buffer = new DataBuffer(new byte[64]);
        buffer.putByte(version);
        buffer.putInt(length);
        buffer.putByte((byte) 1);
        buffer.position(0);
        return buffer;
    }

    @Test
    public void malformedMessagesAreRejected() throws Exception {
        final IMulticastSocketResponseHandler ignored = new IMulticastSocketResponseHandler() {
            @Override
            public void handleResponse(final IDataBuffer response) {
                fail("read a malformed message");
            }

            @Override
            public void handleException(final HMIInvalidMessageException e) {
                fail("read a malformed message");
            }
        };
        final MulticastSocketProtocolV1 protocol = MulticastSocketProtocolV1.getInstance();
        try {
            // Version 2 with a length of 6, the bare header, isolates the version check.
            protocol.readResponse(header((byte) 2, 6), ignored);
            fail("read another protocol version");
        } catch (final HMIIncompatibleProtocolException expected) {
            // version 2 is not this protocol
        }
        try {
            protocol.readResponse(header((byte) 1, 5), ignored);
            fail("read a length shorter than the header");
        } catch (final HMIInvalidProtocolException expected) {
            // the header alone is 6 bytes
        }
        try {
            // A declared length of 65 exceeds the 64-byte buffer, and the exception reports 65 as
            // the size needed.
            protocol.readResponse(header((byte) 1, 65), ignored);
            fail("read a length beyond the buffer");
        } catch (final TooSmallBufferException e) {
            assertEquals(65, e.getExpectedBufferSize());
        }
        // A declared length of 20 runs past the 10 bytes this buffer is given, so the read must
        // report false and leave the position at 0 for a retry once more data arrives.
        final DataBuffer partial = new DataBuffer(new byte[64], 0, 10);
        partial.putByte((byte) 1);
        partial.putInt(20);
        partial.position(0);
        assertEquals(false, protocol.readResponse(partial, ignored));
        assertEquals(0, partial.position());
    }
}
