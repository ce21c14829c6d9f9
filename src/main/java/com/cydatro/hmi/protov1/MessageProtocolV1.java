package com.cydatro.hmi.protov1;

import com.cydatro.hmi.DataBuffer;
import com.cydatro.hmi.HMIIncompatibleProtocolException;
import com.cydatro.hmi.HMIInvalidMessageException;
import com.cydatro.hmi.HMIInvalidProtocolException;
import com.cydatro.hmi.IConnection;
import com.cydatro.hmi.IDataBuffer;
import com.cydatro.hmi.IMessageHandler;
import com.cydatro.hmi.IMessageProtocol;
import com.cydatro.hmi.IMessageProtocolVersion;
import com.cydatro.hmi.IProtocolByteMarshallable;
import com.cydatro.hmi.MarshallingException;
import com.cydatro.hmi.TooLongMessageException;
import com.cydatro.hmi.TooSmallBufferException;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.charset.MalformedInputException;

/**
 * Implements MessageProtocolVersion 1.
 * <p/>
 * <h2>HMI Message Protocol version 1</h2>
 * <p/>
 * A message is composed of a header followed by the payload whose type depends on the type of the message.
 * <p/>
 * The header is a sequence of bytes composed of:
 * <ul>
 * <li>0 :   Protocol version code.</li>
 * <li>1-4 : Length of the whole message as a 4-bytes signed number.</li>
 * <li>5 :   Message type (see the <code>MessageType</code> enumeration in this class).</li>
 * <li>6-9 : Message sequence as a 4-bytes unsigned number.</li>
 * </ul>
 */
public class MessageProtocolV1 implements IMessageProtocol
{
    /**
     * Returns the HMIMessageProtocolV1 instance
     *
     * @return the HMIMessageProtocolV1 instance
     */
    public static MessageProtocolV1 getInstance()
    {
        return instance;
    }


    /**
     * Writes a request to the given output buffer for the given sequence.
     * <p/>
     *
     * @param requestSequence the request sequence to write
     * @param ack true if a response must be sent to the client, false otherwise
     * @param request the request content to write
     * @param output the output buffer to write the header at the current position
     * @throws TooLongMessageException if the message is too long to write into the buffer
     * @throws MarshallingException if an error occurs while calling the marshalling method of the content
     * @throws java.nio.BufferOverflowException if the message is too long to write into the buffer
     */
    public void writeRequest(long requestSequence, boolean ack, IProtocolByteMarshallable request, DataBuffer output)
                             throws TooLongMessageException, MarshallingException, BufferOverflowException
    {
        if (request == null)
            throw new IllegalArgumentException("Request cannot be null");
        if (output == null)
            throw new IllegalArgumentException("Output buffer cannot be null");

        // The length is measured from this start position, so a buffer that already holds earlier
        // messages still gets a per-message length.
        int firstBytePos = output.position();
        try
        {
            // Write the protocol of the request so that we are decodable using the same protocol on the server
            output.setWriteProtocol(request.getMessageProtocolVersion());
            // writeHeader writes a zero placeholder for the length. The real value is patched in
            // here once the payload size is known.
            int lengthPos = writeHeader(output, requestSequence, MessageType.REQ);
            output.putBoolean(ack);
            request.marshal(output);
            // The length covers the whole message, including the version byte and the header. For
            // example, an empty-payload ack request is 1+4+1+4 header bytes plus 1 ack byte, which
            // gives 11.
            output.putInt(lengthPos,output.position()-firstBytePos);
        }
        catch (BufferOverflowException e)
        {
            // If nothing has been written to the buffer, raise the exception
            // Otherwise, the buffer is in an unknown state and should be discarded -- here, let the exception be
            // rethrown as by the specification "The behavior of a buffer is undefined if its mark is not
            // less than or equal to its position".
            if (firstBytePos == 0)
                throw new TooLongMessageException(requestSequence, "The message is too long. Its size is greater than \"" + MAX_MSG_SIZE + " bytes.");
            else
                throw e;
        }
    }

    /**
     * Writes a positive response to the given output buffer.
     * <p/>
     *
     * @param requestSequence the request sequence to write
     * @param response the response to write, must not be null
     * @param output the output buffer to write the header at the current position
     * @throws TooLongMessageException if the message is too long to write into the buffer
     * @throws MarshallingException if an error occurs while calling the marshalling method of the content
     * @throws java.nio.BufferOverflowException if the message is too long to write into the buffer
     */
    public void writeResponse(long requestSequence, IProtocolByteMarshallable response, DataBuffer output)
                              throws TooLongMessageException, MarshallingException, BufferOverflowException
    {
        if (response == null)
            throw new IllegalArgumentException("Response cannot be null");
        if (output == null)
            throw new IllegalArgumentException("Output buffer cannot be null");

        // The response length is computed from this start position, as in writeRequest.
        int firstBytePos = output.position();
        try
        {
            // Write the protocol of the response so that we are decodable using the same protocol on the client
            output.setWriteProtocol(response.getMessageProtocolVersion());

            int lengthPos = writeHeader(output, requestSequence, MessageType.RESP);
            response.marshal(output);
            // For example, a 20-byte response payload gives a length of 10 + 20 = 30.
            output.putInt(lengthPos,output.position()-firstBytePos);
        }
        catch (BufferOverflowException e)
        {
            // If nothing has been written to the buffer, raise the exception
            // Otherwise, the buffer is in an unknown state and should be discarded -- here, let the exception be
            // rethrown as by the specification "The behavior of a buffer is undefined if its mark is not
            // less than or equal to its position".
            if (firstBytePos == 0)
                throw new TooLongMessageException(requestSequence, "The message is too long. Its size is greater than \"" + MAX_MSG_SIZE + " bytes.");
            else
                throw e;
        }
    }

    /**
     * Writes an ack to the given output buffer.
     * <p/>
     *
     * @param requestSequence the request sequence to write
     * @param output the output buffer to write the header at the current position
     * @throws TooLongMessageException if the message is too long to write into the buffer
     * @throws java.nio.BufferOverflowException if the message is too long to write into the buffer
     */
    public void writeAck(long requestSequence, DataBuffer output) throws TooLongMessageException, BufferOverflowException
    {
        if (output == null)
            throw new IllegalArgumentException("Output buffer cannot be null");

        int firstBytePos = output.position();
        try
        {
            // No need to set the write protocol - we will always be understood
            int lengthPos = writeHeader(output, requestSequence, MessageType.ACK);
            // An ack is header only, so its length is always 10.
            output.putInt(lengthPos,output.position()-firstBytePos);
        }
        catch (BufferOverflowException e)
        {
            // If nothing has been written to the buffer, raise the exception
            // Otherwise, the buffer is in an unknown state and should be discarded -- here, let the exception be
            // rethrown as by the specification "The behavior of a buffer is undefined if its mark is not
            // less than or equal to its position".
            if (firstBytePos == 0)
                throw new TooLongMessageException(requestSequence, "The message is too long. Its size is greater than \"" + MAX_MSG_SIZE + " bytes.");
            else
                throw e;
        }
    }

    /**
     * Writes a negative response to the given output buffer.
     * <p/>
     *
     * @param requestSequence the request sequence to write
     * @param exception the negative response to write
     * @param output the output buffer to write the header at the current position
     * @throws TooLongMessageException if the message is too long to write into the buffer
     * @throws java.nio.BufferOverflowException if the message is too long to write into the buffer
     */
    public void writeError(long requestSequence, HMIInvalidMessageException exception, DataBuffer output)
                           throws TooLongMessageException, BufferOverflowException
    {
        if (exception == null)
            throw new IllegalArgumentException("Exception cannot be null");
        if (output == null)
            throw new IllegalArgumentException("Output buffer cannot be null");

        int firstBytePos = output.position();
        try
        {
            // No need to set the write protocol - we will always be understood
            int lengthPos = writeHeader(output, requestSequence, MessageType.ERROR);
            // The reason is narrowed to one byte, so only values from 0 to 255 survive the round
            // trip; readMessage reads it back as an unsigned byte.
            output.putByte((byte) exception.getReason());
            output.putString(exception.getMessage());
            output.putInt(lengthPos,output.position()-firstBytePos);
        }
        catch (BufferOverflowException e)
        {
            // If nothing has been written to the buffer, raise the exception
            // Otherwise, the buffer is in an unknown state and should be discarded -- here, let the exception be
            // rethrown as by the specification "The behavior of a buffer is undefined if its mark is not
            // less than or equal to its position".
            if (firstBytePos == 0)
                throw new TooLongMessageException(requestSequence, "The message is too long. Its size is greater than \"" + MAX_MSG_SIZE + " bytes.");
            else
                throw e;
        }
    }

    /**
     * Writes the header of the message to the given buffer at current location.
     * <p/>
     *
     * @param output the buffer to write into at the current position
     * @param messageSequence the sequence of the message to write
     * @param messageType the type of the message to write
     * @throws BufferOverflowException if some bytes cannot be written to the buffer
     * @return the position of the length, which must be updated after that the rest of the message has been written
     */
    private int writeHeader(DataBuffer output, long messageSequence, MessageType messageType)
                                throws BufferOverflowException
    {
        if (output == null)
            throw new IllegalArgumentException("Output buffer cannot be null");
        if (messageType == null)
            throw new IllegalArgumentException("The message type cannot be null");

        // Write the protocol
        output.getWriteProtocol().marshal(output);
        // First store the position of the length to write it later
        int lengthPos = output.position();
        // This is a placeholder that the caller overwrites with the total length through
        // lengthPos.
        output.putInt(0);
        output.putByte(messageType.getType());
        // The sequence is written as 4 unsigned bytes, so values above 2^32 - 1 cannot be
        // represented.
        output.putUnsignedInt(messageSequence);
        return lengthPos;
    }


    /**
     * Reads a message from the given buffer at current position, and handles it appropriately through the given handler.
     * <p/>
     *
     * @param input the buffer to read from which must not be null
     * @param messageHandler the message handler that will handle the message when it has been read, must not be null
     * @param source the source connection of the message
     * @param timestampReceipt timestamp of the receipt of the message, passed to the request handler
     * @return true if a complete message has been read, else false and the buffer position has not been changed
     * @throws HMIInvalidProtocolException if the content of the buffer is incorrect but there are no chances to recover from it and a disconnection is a good way out
     * @throws HMIIncompatibleProtocolException if the protocol version is incompatible
     * @throws TooSmallBufferException if the buffer is too small to get the incoming message
     */
    public boolean readMessage(IDataBuffer input, IMessageHandler messageHandler, IConnection source, long timestampReceipt)
                               throws HMIIncompatibleProtocolException, HMIInvalidProtocolException, TooSmallBufferException
    {
        if (input == null)
            throw new IllegalArgumentException("Input buffer cannot be null");
        if (messageHandler == null)
            throw new IllegalArgumentException("Message handler cannot be null");

        // See if we can get the smallest possible message (a zero-length response whose header, protocol and message length comprises 5 bytes);
        if (input.remaining() < 5)
        {
            return false;
        }

        // Get the message length on 4 bytes following the header byte
        int firstBytePosition = input.position();
        byte protocolVersion = input.getByte();
        IMessageProtocolVersion version = null;
        switch (protocolVersion)
        {
            case MessageProtocolVersionV1.VERSION_1 : {
                version = MessageProtocolV1.PROTOCOL_VERSION_1;
                break;
            }
            case MessageProtocolVersionV2.VERSION_2 : {
                version = MessageProtocolV1.PROTOCOL_VERSION_2;
                break;
            }
            default : {
                // An unknown version byte is rejected outright rather than skipped, since the
                // message length that follows cannot be trusted.
                throw new HMIIncompatibleProtocolException(MessageProtocolVersionV2.VERSION_2,protocolVersion);
            }
        }
        int msgLength = input.getInt();

        // Throw an exception if the message is larger than the capacity
        if (msgLength > input.capacity())
            throw new TooSmallBufferException(msgLength);

        // If the whole message body has not been received, unget the bytes of the header
        // and return to indicate that no message was read
        if (input.remaining() < (msgLength - 5))
        {
            input.position(firstBytePosition);
            return false;
        }

        // We've got the whole content, read the message type and the sequence
        MessageType msgType = MessageType.parse(input.getByte());

        long msgSeq = input.getUnsignedInt();

        byte[] msg = null;
        if (msgType == MessageType.REQ)
        {
            boolean ack = false; // default value
            try
            {
                ack = input.getBoolean();
            }
            catch (MalformedInputException e)
            {
                throw new HMIInvalidProtocolException(protocolVersion,msgSeq,"ACK","Value is not a boolean");
            }

            // The payload is whatever remains of msgLength after the header and ack byte. For
            // example, a length of 30 at start 0 leaves 30 - 11 = 19 bytes.
            int reqLength = msgLength+firstBytePosition-input.position();
            if (reqLength > 0)
            {
                // Read the stream
                msg = input.getBytes(reqLength);
                // Parse its content from a buffer and return it to its source connection
                DataBuffer db = new DataBuffer(msg);
                db.setWriteProtocol(version);
                messageHandler.handleRequest(msgSeq, ack, db, source, version, timestampReceipt);
            }
            else
            {
                // A negative size means the declared length is shorter than the header itself.
                if (reqLength !=0)
                {
                    throw new HMIInvalidProtocolException(protocolVersion,msgSeq,"MESSAGE","Request content negative size");
                }
                // An empty request is passed as null, not as an empty buffer.
                messageHandler.handleRequest(msgSeq, ack, null, source, version, timestampReceipt);
            }

        }
        else if (msgType == MessageType.RESP)
        {
            int respLength = msgLength+firstBytePosition-input.position();

            if (respLength > 0)
            {
                // Read the stream
                msg = input.getBytes(respLength);
                // Parse its content from a buffer and return it to its source connection
                DataBuffer db = new DataBuffer(msg);
                db.setWriteProtocol(version);
                messageHandler.handleResponse(msgSeq, db);
            }
            else
            {
                if (respLength !=0)
                {
                    throw new HMIInvalidProtocolException(protocolVersion,msgSeq,"MESSAGE","Response content negative size");
                }
                messageHandler.handleResponse(msgSeq, null);
            }

        }
        else if (msgType == MessageType.ACK)
        {
            messageHandler.handleAck(msgSeq);
        }
        else if (msgType == MessageType.ERROR)
        {
            // Error messages carry no separate length check; the reason byte and the string are
            // read straight from the input.
            messageHandler.handleException(msgSeq, new HMIInvalidMessageException(input.getByte() & 0xFF, true, input.getString()));
        }
        else
        {
            throw new HMIInvalidProtocolException(protocolVersion,msgSeq,"TYPE","Value is not a message type");
        }

        return true;
    }

    /**
     * Inspects the content of <code>input</code> and returns a formatted, human-readable string.
     * The buffer position is not modified.
     * <p/>
     *
     * @param input the buffer to inspect from current position
     * @return a human readable string representing the content of the buffer
     */
    public String toString(IDataBuffer input)
    {
        StringBuilder sb = new StringBuilder();
        if (input == null)
            return sb.toString();

        // Remember the position because reading modifies it
        int pos = input.position();
        try
        {
            // The "00" is a placeholder overwritten at the end: one digit replaces the second zero
            // at index 11, and two digits replace both at 10-11. A count of 100 or more would
            // still replace only those two characters.
            sb.append("msgCount=\"00\", pos=\"");
            sb.append(pos);
            sb.append("\", lim=\"");
            sb.append(input.limit());
            sb.append("\"");
            // Create a formatting request handler
            DataBufferFormat handler = new DataBufferFormat();
            int index = 0;
            try
            {
                // Successive messages are parsed until one is incomplete. The handler's text is
                // overwritten by each message in turn.
                while (this.readMessage(input, handler, null, 0))
                {
                    index++;
                    sb.append(", msgIndex=\"");
                    sb.append(index);
                    sb.append("\", ");
                    sb.append(handler.toString());
                }
            }
            catch (HMIInvalidProtocolException e)
            {
                // On a parse error only the error text is returned; whatever was formatted so far
                // is discarded.
                return "Invalid protocol exception : " + e.getMessage();
            }
            catch (HMIIncompatibleProtocolException e)
            {
                return "Incompatible protocol exception : " + e.getMessage();
            }
            catch (BufferUnderflowException e)
            {
                return "Buffer underflow exception";
            }
            catch (Throwable t)
            {
                return "Unexpected exception";
            }
            // Set the correct number of messages formatted
            if (index < 10)
                sb.replace(11, 12, String.valueOf(index));
            else
                sb.replace(10, 12, String.valueOf(index));
        }
        catch (Throwable t)
        {
            sb.append("### READ ERROR ### > " + t);
        }
        finally
        {
            input.position(pos);
        }

        return sb.toString();
    }

    /**
     * Implement IMessageHandler by formatting the content of a message to a string.
     */
    private static class DataBufferFormat implements IMessageHandler
    {
        public void handleRequest(long messageSequence, boolean ack, IDataBuffer request, IConnection connection, IMessageProtocolVersion protocol, long timestampReceipt)
        {
            StringBuilder buf = new StringBuilder(100);
            buf.append("msgType=\"request\", msgSeq=\"");
            buf.append(messageSequence);
            buf.append("\", ack=\"");
            buf.append(ack);
            // Any protocol other than the version 1 instance is printed as version 2.
            if (protocol == PROTOCOL_VERSION_1)
                buf.append("\", ptl=\"1\"");
            else
                buf.append("\", ptl=\"2\"");
            buf.append(", msg=\"");
            if (request != null)
                writeContent(buf, request.array());
            else
                buf.append("no_msg");
            buf.append("\"");
            this.print = buf.toString();
        }

        public void notifySocketIsEmpty(IConnection source)
        {
        }

        public void handleAck(long messageSequence)
        {
            StringBuilder buf = new StringBuilder(100);
            buf.append("msgType=\"ack\", msgSeq=\"");
            buf.append(messageSequence);
            buf.append("\"");
            this.print = buf.toString();
        }

        public void handleResponse(long messageSequence, IDataBuffer response)
        {
            StringBuilder buf = new StringBuilder(100);
            buf.append("msgType=\"response\", msgSeq=\"");
            buf.append(messageSequence);
            buf.append("\", msg=\"");
            if (response != null)
                writeContent(buf, response.array());
            else
                buf.append("no_msg");
            buf.append("\"");
            this.print = buf.toString();
        }

        public void handleException(long messageSequence, HMIInvalidMessageException exception)
        {
            StringBuilder buf = new StringBuilder(100);
            buf.append("msgType=\"exception\", msgSeq=\"");
            buf.append(messageSequence);
            buf.append("\", reason=\"");
            buf.append(exception.getReason());
            buf.append("\", message=\"");
            buf.append(exception.getMessage());
            buf.append("\", cause=\"");
            buf.append(exception.getCause());
            buf.append("\"");
            this.print = buf.toString();
        }

        @Override
        public String toString()
        {
            return this.print;
        }

        private void writeContent(StringBuilder buf, byte[] content)
        {
            byte[] byteContent = content;
            boolean trunk = false;
            // Only the first 100 bytes are printed, as signed decimals joined by dots, and "..."
            // marks the truncation.
            if (content.length > 100)
                trunk = true;
            if (trunk)
            {
                byteContent = new byte[Math.min(content.length, 100)];
                System.arraycopy(content, 0, byteContent, 0, Math.min(content.length, 100));
            }
            for (int i = 0; i < byteContent.length; i++)
            {
                if (i == 0)
                    buf.append(byteContent[i]);
                else
                    buf.append(".").append(byteContent[i]);
            }
            if (trunk)
                buf.append("...");
        }

        private String print;
    }

    /**
     * Private constructor to avoid instantiation.
     */
    private MessageProtocolV1()
    {
        // Empty
    }


    /**
     * Returns the underlying protocol to use from first available byte of the given buffer.
     * <p/>
     * If the buffer is null, the first protocol is returned.
     * </br>
     * If it is not null, then the protocol used for writing that buffer is parsed for. The first protocol
     * is returned if the byte is not a known protocol version code.
     *
     * @param buf - The buffer to read the protocol version from. If null, the first protocol version is returned.
     * @return the protocol version
     */
    public static IMessageProtocolVersion getProtocol(IDataBuffer buf)
    {
        if (buf == null)
            return PROTOCOL_VERSION_1;
        else
        {
            // This consumes one byte from the buffer. Unknown codes fall back to version 1 here,
            // whereas readMessage rejects them.
            switch (buf.getByte())
            {
                case MessageProtocolVersionV1.VERSION_1 : {
                    return PROTOCOL_VERSION_1;
                }
                case MessageProtocolVersionV2.VERSION_2 : {
                    return PROTOCOL_VERSION_2;
                }
                default : {
                    return PROTOCOL_VERSION_1;
                }
            }
        }
    }

    /**
     * The instance of the protocol.
     */
    private static final MessageProtocolV1 instance = new MessageProtocolV1();


    /**
     * Message types helper interpretation.
     */
    private enum MessageType
    {
        /**
         * These byte values are the wire codes for the message-type byte in the header.
         */
        REQ((byte)0x00),RESP((byte)0x01),ACK((byte)0x02),ERROR((byte)0x03);

        private MessageType(byte type)
        {
            this.type = type;
        }

        /**
         * Find the type value in the above embedded class constants
         *
         * @param value to get in the possible MessageType instances
         * @return the MessageType having this value.
         */
        public static MessageType parse(byte value)
        {
            for (MessageType t : MessageType.values())
            {
                if (t.getType() == value)
                    return t;
            }
            // Null here signals an unknown type to readMessage, which then rejects the message.
            return null;
        }

        /**
         * Gets the actual type
         *
         * @return the type
         */
        public byte getType()
        {
            return this.type;
        }

        private final byte type;
    }

    /**
     * A specific implementation of IMessageProtocolVersion for the V2 of the HMI Message Protocol.
     */
    public static class MessageProtocolVersionV2 implements IMessageProtocolVersion
    {
        /**
         * The (arbitrary) version code of the protocol.
         */
        public static final byte VERSION_2 = (byte)0x02;

        /**
         * Default constructor.
         */
        public MessageProtocolVersionV2()
        {
        }

        public void marshal(DataBuffer buffer)
        {
            // Write the arbitrary protocol version code
            buffer.putByte(VERSION_2);
        }

        public void unmarshal(IDataBuffer buffer)
        {
            // Nothing to do - the version is read by readMessage()
        }

        public String toString(long messageId, boolean ack, IDataBuffer buffer, IConnection source, long timestampReceipt)
        {
            // Create a formatting request handler
            DataBufferFormat handler = new DataBufferFormat();
            handler.handleRequest(messageId,ack,buffer,source,this,timestampReceipt);
            return handler.toString();
        }

        @Override
        public String toString()
        {
            return "MessageProtocolVersionV2";
        }
    }


    /**
     * A specific implementation of IMessageProtocolVersion for the V1 of the HMI Message Protocol.
     */
    public static class MessageProtocolVersionV1 implements IMessageProtocolVersion
    {
        /**
         * The (arbitrary) version code of the protocol.
         */
        public static final byte VERSION_1 = (byte)0x01;

        /**
         * Default constructor.
         */
        public MessageProtocolVersionV1()
        {
        }

        public void marshal(DataBuffer buffer)
        {
            // Write the arbitrary protocol version code
            buffer.putByte(VERSION_1);
        }

        public void unmarshal(IDataBuffer buffer)
        {
            // Nothing to do - the version is read by readMessage()
        }

        public String toString(long messageId, boolean ack, IDataBuffer buffer, IConnection source, long timestampReceipt)
        {
            // Create a formatting request handler
            DataBufferFormat handler = new DataBufferFormat();
            handler.handleRequest(messageId,ack,buffer,source,this,timestampReceipt);
            return handler.toString();
        }

        @Override
        public String toString()
        {
            return "MessageProtocolVersionV1";
        }
    }

    /**
     * An instance of the V1 MessageProtocol version which can be used by some
     * marshalled objects.
     */
    public static final IMessageProtocolVersion PROTOCOL_VERSION_1 = new MessageProtocolVersionV1();

    /**
     * An instance of the V2 MessageProtocol version which can be used by some
     * marshalled objects.
     */
    public static final IMessageProtocolVersion PROTOCOL_VERSION_2 = new MessageProtocolVersionV2();

    // Byte size of a message header
    // 1 byte = protocol + 4 bytes = packet size + 1 byte = message type + 4 bytes = sequence
    private static final byte MSG_HEADER_SIZE = 10;


    // Maximum message size: 2 MB minus the header size
    static final int MAX_MSG_SIZE = (int) Math.pow(2, 21) - MSG_HEADER_SIZE;

}
