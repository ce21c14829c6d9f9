/*
 * Writes one frame of each message type of protocol version 1 into a buffer. The tests check that
 * readMessage hands each frame back to the handler with its sequence and content, one frame a
 * call. Cut-short buffers must be left untouched, a bad version or message type must throw, and
 * toString must describe the frames. The handler turns each callback into a line in read, which
 * the tests compare against the expected list.
 */
package com.cydatro.hmi.protov1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydatro.hmi.DataBuffer;
import com.cydatro.hmi.HMIIncompatibleProtocolException;
import com.cydatro.hmi.HMIInvalidMessageException;
import com.cydatro.hmi.HMIInvalidProtocolException;
import com.cydatro.hmi.IConnection;
import com.cydatro.hmi.IDataBuffer;
import com.cydatro.hmi.IMessageHandler;
import com.cydatro.hmi.IMessageProtocolVersion;
import com.cydatro.hmi.TestSupport.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Writing and reading back the frames of protocol version 1.
 */
public class MessageProtocolV1Test {

    private final MessageProtocolV1 protocol = MessageProtocolV1.getInstance();
    /**
     * JUnit creates a new test instance for each test method, so this list starts empty every
     * time.
     */
    private final List<String> read = new ArrayList<String>();

    /** Records each message read as text. */
    private final IMessageHandler handler = new IMessageHandler() {
        @Override
        public void handleRequest(final long sequence, final boolean ack, final IDataBuffer request, final IConnection connection,
                final IMessageProtocolVersion version, final long time) {
            read.add("request " + sequence + " ack=" + ack + " " + request.getString());
        }

        @Override
        public void notifySocketIsEmpty(final IConnection connection) {
        }

        @Override
        public void handleAck(final long sequence) {
            read.add("ack " + sequence);
        }

        @Override
        public void handleResponse(final long sequence, final IDataBuffer response) {
            read.add("response " + sequence + " " + response.getString());
        }

        @Override
        public void handleException(final long sequence, final HMIInvalidMessageException e) {
            read.add("error " + sequence + " " + e.getReason() + " " + e.getMessage());
        }
    };

    private static Text text(final String value) {
        final Text text = new Text(value);
        // Request and response take their version from the message, so each one is given version 1
        // here.
        text.setDefaultMessageProtocolVersion(MessageProtocolV1.PROTOCOL_VERSION_1);
        return text;
    }

    private DataBuffer fourMessages() throws Exception {
        final DataBuffer buffer = new DataBuffer(1024, 1024, 0);
        // Sequence 4294967295 is 2^32 − 1; the read-back check expects exactly this value, not a
        // negative or truncated one.
        protocol.writeRequest(4294967295L, true, text("question"), buffer);
        protocol.writeResponse(7, text("answer"), buffer);
        // Ack and error carry no message to take a version from, so the buffer is given version 1
        // before they are written.
        buffer.setWriteProtocol(MessageProtocolV1.PROTOCOL_VERSION_1);
        protocol.writeAck(8, buffer);
        protocol.writeError(9, new HMIInvalidMessageException(5, "too long"), buffer);
        // Makes the written bytes the readable range, starting at the first frame.
        buffer.flip();
        return buffer;
    }

    @Test
    public void everyMessageTypeIsReadBack() throws Exception {
        final DataBuffer buffer = fourMessages();
        // Returns true for each frame handed to the handler and false once nothing is left, ending
        // the loop; a null connection and time 0 do because the handler ignores both.
        while (protocol.readMessage(buffer, handler, null, 0)) {
            // one message a call
        }
        assertEquals(Arrays.asList("request 4294967295 ack=true question", "response 7 answer", "ack 8", "error 9 5 too long"), read);
        assertEquals(0, buffer.remaining());
    }

    @Test
    public void partialMessageLeavesThePositionUnchanged() throws Exception {
        final DataBuffer buffer = fourMessages();
        // A limit of 12 cuts the first frame short and a limit of 4 leaves less than a header;
        // neither read may move the position or call the handler.
        buffer.limit(12);
        assertFalse(protocol.readMessage(buffer, handler, null, 0));
        assertEquals(0, buffer.position());
        buffer.limit(4);
        assertFalse(protocol.readMessage(buffer, handler, null, 0));
        assertEquals(0, buffer.position());
        assertTrue(read.isEmpty());
    }

    @Test
    public void wrongVersionOrTypeIsRejected() throws Exception {
        final DataBuffer buffer = fourMessages();
        // Byte 0 is the version of the first frame.
        buffer.array()[0] = 3;
        try {
            protocol.readMessage(buffer, handler, null, 0);
            fail("read version 3");
        } catch (final HMIIncompatibleProtocolException expected) {
            // only versions 1 and 2 exist
        }
        buffer.array()[0] = 1;
        // Byte 5 is where the test places the first frame's type; the version is restored first so
        // that only the type is wrong.
        buffer.array()[5] = 9;
        // The failed read may have moved the position, so the second read is sent back to the
        // first frame.
        buffer.position(0);
        try {
            protocol.readMessage(buffer, handler, null, 0);
            fail("read message type 9");
        } catch (final HMIInvalidProtocolException expected) {
            // types are 0 to 3
        }
    }

    @Test
    public void toStringListsTheMessages() throws Exception {
        final String listing = protocol.toString(fourMessages());
        // The count is written with two digits, so four frames show as 04; indexes count from 1,
        // so the ack, third frame written, is index 3.
        assertTrue(listing, listing.startsWith("msgCount=\"04\", pos=\"0\""));
        assertTrue(listing, listing.contains("msgIndex=\"3\", msgType=\"ack\", msgSeq=\"8\""));
        assertTrue(listing, listing.contains("reason=\"5\", message=\"too long\""));
    }
}
