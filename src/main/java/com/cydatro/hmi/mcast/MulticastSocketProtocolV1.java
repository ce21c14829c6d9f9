package com.cydatro.hmi.mcast;

import com.cydatro.hmi.DataBuffer;
import com.cydatro.hmi.HMIIncompatibleProtocolException;
import com.cydatro.hmi.HMIInvalidMessageException;
import com.cydatro.hmi.HMIInvalidProtocolException;
import com.cydatro.hmi.IByteMarshallable;
import com.cydatro.hmi.IDataBuffer;
import com.cydatro.hmi.MarshallingException;
import com.cydatro.hmi.TooLongMessageException;
import com.cydatro.hmi.TooSmallBufferException;
import com.cydatro.hmi.mcast.server.IMulticastSocketRequestHandler;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;

/**
 * Defines the version 1 of UDP multicast socket protocol. The protocol header
 * format is as follows: - version (1 byte) : specifies the protocol version to
 * be used (current: 1); - length (1 int) : specifies the message size in bytes
 * (including the header size); - message header type (1 byte): value that
 * identifies the type of message (request or response or error); - the eventual
 * internal protocol : e.g. the reason byte for error message; - the eventual
 * pojo content, e.g. the serialized object in case of multicast request reply
 * by the remote address. The header size is 6 bytes (1 for version, 4 for the
 * length and 1 for the content type). The maximum message size is 8186 bytes.
 * Multicast socket protocol V1 is not instantiated directly but through the
 * getInstance() method.
 * 
 */
public class MulticastSocketProtocolV1 {

	/**
	 * The instance is stateless, so a single shared instance serves every reader and writer.
	 */
	private static final MulticastSocketProtocolV1 instance = new MulticastSocketProtocolV1();

	private static enum MessageType {
		REQ((byte) 0), RESP((byte) 1), ERROR((byte) 2);
		private final byte type;

		/**
		 * Parse a byte argument to get the correct enum.
		 * 
		 * @param value
		 *            The byte code of the enum to get.
		 * @return The enum of the code in parameter, or null if unknown.
		 */
		public static MessageType parse(byte value) {
			MessageType[] types = values();
			for (MessageType type : types) {
				if (type.getType() == value) {
					return type;
				}
			}

			// Callers compare the result against specific constants, so a null from an unknown
			// type byte simply matches no branch.
			return null;
		}

		private MessageType(final byte type) {
			this.type = type;
		}

		/**
		 * Gets the message type
		 * 
		 * @return the message type.
		 */
		public byte getType() {
			return this.type;
		}
	}

	/**
	 * Returns the singleton instance for this class.
	 * 
	 * @return the singleton instance.
	 */
	public static MulticastSocketProtocolV1 getInstance() {
		return instance;
	}

	/**
	 * Version of the internal protocol
	 */
	public static final byte PROTOCOL_VERSION = 1;

	/**
	 * The header size is 6 bytes (1 for version, 4 for the length and 1
	 * for the content type)
	 */
	private static final byte MSG_HEADER_SIZE = 6;

	/**
	 * Maximum length of a UDP message. Current implementation takes into
	 * account headers size => must be smaller to get successful transactions
	 * (PAY ATTENTION when changing this value or protocol headers !)
	 */
	public static final int MAX_MSG_SIZE = 8186;

	/**
	 * Length of the datagram size.
	 */
	public static final int DATAGRAM_LENGTH = 1024;

	/**
	 * Writes an application-specific request over a multicast socket.
	 * 
	 * @param request
	 *            the byte marshallable request to transmit.
	 * @param output
	 *            the auto-describing data buffer used to write the request.
	 * @throws TooLongMessageException
	 *             thrown when the message is longer than the maximum size.
	 * @throws MarshallingException
	 *             thrown when a problem occurred while marshalling the request.
	 * @throws BufferOverflowException
	 *             thrown when the buffer is too small to hold the message.
	 */
	public void writeRequest(final IByteMarshallable request,
			final DataBuffer output) throws TooLongMessageException,
			MarshallingException, java.nio.BufferOverflowException {
		if (request == null) {
			throw new IllegalArgumentException("Request cannot be null");
		}
		if (output == null) {
			throw new IllegalArgumentException("Output buffer cannot be null");
		}

		final int firstBytePos = output.position();
		try {

			int lengthPos = this
					.writeHeader(output, MulticastSocketProtocolV1.MessageType.REQ);

			request.marshal(output);
			// The length is patched in after marshalling because the payload size is only known
			// once it has been written. It counts from the first header byte, so it includes the
			// 6-byte header.
			output.putInt(lengthPos, output.position() - firstBytePos);
		} catch (final BufferOverflowException e) {
			// Overflow is reported as a too-long message only when writing began at position 0.
			// There the whole buffer was available to this message, so its size is what
			// overflowed. Otherwise the original overflow is rethrown.
			if (firstBytePos == 0) {
				throw new TooLongMessageException(-1L,
						"The message is too long. Its size is greater than \""
								+ MulticastSocketProtocolV1.MAX_MSG_SIZE
								+ " bytes.");
			}
			throw e;
		}
	}

	/**
	 * Writes an application-specific response over a multicast socket.
	 * 
	 * @param response
	 *            the byte marshallable response to transmit.
	 * @param output
	 *            the auto-describing data buffer used to write the response.
	 * @throws TooLongMessageException
	 *             thrown when the message is longer than the maximum size.
	 * @throws MarshallingException
	 *             thrown when a problem occurred while marshalling the response.
	 * @throws BufferOverflowException
	 *             thrown when the buffer is too small to hold the message.
	 */
	public void writeResponse(final IByteMarshallable response,
			final DataBuffer output) throws TooLongMessageException,
			MarshallingException, java.nio.BufferOverflowException {
		if (response == null) {
			throw new IllegalArgumentException("Response cannot be null");
		}
		if (output == null) {
			throw new IllegalArgumentException("Output buffer cannot be null");
		}

		final int firstBytePos = output.position();
		try {
			int lengthPos = this.writeHeader(output,
					MessageType.RESP);
			response.marshal(output);
			output.putInt(lengthPos, output.position() - firstBytePos);
		} catch (final BufferOverflowException e) {
			if (firstBytePos == 0) {
				throw new TooLongMessageException(-1L,
						"The message is too long. Its size is greater than \""
								+ MulticastSocketProtocolV1.MAX_MSG_SIZE
								+ " bytes.");
			}
			throw e;
		}
	}

	/**
	 * Writes an exception message over a multicast socket.
	 * 
	 * @param e
	 *            the exception to transmit.
	 * @param output
	 *            the auto-describing data buffer used to write the response.
	 * @throws TooLongMessageException
	 *             thrown when the message is longer than the maximum size.
	 * @throws BufferOverflowException
	 *             thrown when the buffer is too small to hold the message.
	 */
	public void writeError(final HMIInvalidMessageException e,
			final DataBuffer output) throws TooLongMessageException,
			java.nio.BufferOverflowException {
		if (e == null) {
			throw new IllegalArgumentException("Exception cannot be null");
		}
		if (output == null) {
			throw new IllegalArgumentException("Output buffer cannot be null");
		}

		final int firstBytePos = output.position();
		try {
			int lengthPos = this.writeHeader(output,
					MessageType.ERROR);
			// The reason is cast to a single byte, so a reason above 127 is read back as a
			// negative byte value.
			output.putByte((byte) e.getReason());
			output.putString(e.getMessage());
			output.putInt(lengthPos, output.position() - firstBytePos);
		} catch (final BufferOverflowException bufex) {
			if (firstBytePos == 0) {
				throw new TooLongMessageException(-1L,
						"The message is too long. Its size is greater than \""
								+ MulticastSocketProtocolV1.MAX_MSG_SIZE
								+ " bytes.");
			}
			throw bufex;
		}
	}

	/**
	 * Parses incoming message and reads its request content. This method should
	 * be called by the MulticastSocketServiceProvider object when an incoming
	 * message is detected.
	 * 
	 * @param input
	 *            the auto-describing data buffer used to read the incoming
	 *            request.
	 * @param handler
	 *            the message handler of application-specific request content.
	 * @return the response to be transmitted back to the client (or null).
	 * @throws HMIIncompatibleProtocolException
	 *             thrown when the incoming message is flagged with an
	 *             incompatible protocol version number.
	 * @throws HMIInvalidProtocolException
	 *             thrown when a problem occurs during the message reading.
	 * @throws TooSmallBufferException
	 *             thrown when the input buffer is too small.
	 * @throws HMIInvalidMessageException
	 *             thrown when the message content is invalid.
	 */
	public IByteMarshallable readRequest(final IDataBuffer input,
			final IMulticastSocketRequestHandler handler)
			throws HMIIncompatibleProtocolException,
			HMIInvalidProtocolException, TooSmallBufferException,
			HMIInvalidMessageException {

		if (input == null) {
			throw new IllegalArgumentException("Input buffer cannot be null");
		}
		if (handler == null) {
			throw new IllegalArgumentException("Message handler cannot be null");
		}

		// Fewer than five bytes cannot hold the version and length fields. Returning null here
		// leaves the position untouched.
		if (input.remaining() < 5) {
			return null;
		}

		// Let's remember the start position, because we might need to rewind to
		// it if the message is not complete yet
		final int firstBytePosition = input.position();
		final byte protocolVersion = input.getByte();
		// reject message if not version 1 of protocol
		if (protocolVersion != MulticastSocketProtocolV1.PROTOCOL_VERSION) {
			throw new HMIIncompatibleProtocolException(
					MulticastSocketProtocolV1.PROTOCOL_VERSION, protocolVersion);
		}
		final int msgLength = input.getInt();
		// Only a length larger than the whole buffer is rejected here. A length that fits the
		// buffer but not the bytes left is treated as a partial message below, and the position is
		// rewound.
		if (msgLength > input.capacity()) {
			throw new TooSmallBufferException(msgLength);
		}
		if (msgLength < MulticastSocketProtocolV1.MSG_HEADER_SIZE) {
			throw new HMIInvalidProtocolException(
					MulticastSocketProtocolV1.PROTOCOL_VERSION, -1L,
					"MESSAGE", "Message length smaller than header size");
		}

		// Five header bytes (version and length) have already been read, so the rest of the
		// message needs msgLength - 5 more bytes. For example, msgLength 20 needs 15 remaining
		// bytes.
		if (input.remaining() < (msgLength - 5)) {
			// Input buffer doesn't contain the full message. Let's rewind
			input.position(firstBytePosition);
			return null;
		}

		// create the type of MessageType from this.
		final MessageType msgType = MessageType
				.parse(input.getByte());
		byte[] msg = null;
		if (msgType == MessageType.REQ) {
			// The payload length is the message end (firstBytePosition + msgLength) minus the
			// current position, which is just after the 6-byte header. For example, start 0,
			// length 20 and position 6 give 14 payload bytes.
			int reqLength = msgLength + firstBytePosition - input.position();
			if (reqLength > 0) {
				msg = input.getBytes(reqLength);
				return handler.handleRequest(new DataBuffer(msg));
			} else if (reqLength == 0) {
				// A message made of the header alone reaches the handler with a null buffer, not
				// an empty one.
				return handler.handleRequest(null);
			} else {
				throw new HMIInvalidProtocolException(
						MulticastSocketProtocolV1.PROTOCOL_VERSION, -1L,
						"MESSAGE", "Request content negative size");
			}
		}
		// Responses, error messages and unknown type bytes are consumed without a handler call,
		// and the caller gets the same null as for incomplete input.
		return null;
	}

	/**
	 * Parses incoming message and reads its response/error content. This method
	 * should be called by the MulticastSocketServiceClient object when an
	 * incoming message is detected.
	 * 
	 * @param input
	 *            the auto-describing data buffer used to read the incoming
	 *            response/error.
	 * @param handler
	 *            the message handler of application-specific response or error
	 *            content.
	 * @return true if a complete message was read, false if the input does not
	 *         contain a complete message yet.
	 * @throws HMIIncompatibleProtocolException
	 *             thrown when the incoming message is flagged with an
	 *             incompatible protocol version number.
	 * @throws HMIInvalidProtocolException
	 *             thrown when a problem occurs during the message reading.
	 * @throws TooSmallBufferException
	 *             thrown when the input buffer is too small.
	 */
	public boolean readResponse(final IDataBuffer input,
			final IMulticastSocketResponseHandler handler)
			throws HMIIncompatibleProtocolException,
			HMIInvalidProtocolException, TooSmallBufferException {

		if (input == null) {
			throw new IllegalArgumentException("Input buffer cannot be null");
		}
		if (handler == null) {
			throw new IllegalArgumentException("Message handler cannot be null");
		}

		// Not enough data to read the protocol version and the length
		if (input.remaining() < 5) {
			return false;
		}

		// Let's remember the start position, because we might need to rewind to
		// it if the message is not complete yet
		final int firstBytePosition = input.position();
		final byte protocolVersion = input.getByte();
		// reject message if not version 1 of protocol
		if (protocolVersion != MulticastSocketProtocolV1.PROTOCOL_VERSION) {
			throw new HMIIncompatibleProtocolException(
					MulticastSocketProtocolV1.PROTOCOL_VERSION, protocolVersion);
		}

		final int msgLength = input.getInt();
		if (msgLength > input.capacity()) {
			throw new TooSmallBufferException(msgLength);
		}
		if (msgLength < MulticastSocketProtocolV1.MSG_HEADER_SIZE) {
			throw new HMIInvalidProtocolException(
					MulticastSocketProtocolV1.PROTOCOL_VERSION, -1L,
					"MESSAGE", "Message length smaller than header size");
		}

		// Not enough data yet to read the message!
		if (input.remaining() < (msgLength - 5)) {
			// Input buffer doesn't contain the full message. Let's rewind
			input.position(firstBytePosition);
			return false;
		}

		// create the type of MessageType from this.
		final MessageType msgType = MessageType
				.parse(input.getByte());
		byte[] msg = null;
		if (msgType == MessageType.RESP) {
			// This uses the same end-of-message arithmetic as readRequest: start plus declared
			// length, minus the position after the type byte.
			int respLength = msgLength + firstBytePosition - input.position();
			if (respLength > 0) {
				msg = input.getBytes(respLength);
				handler.handleResponse(new DataBuffer(msg));
			} else if (respLength == 0) {
				// A response with no payload is passed to the handler as null.
				handler.handleResponse(null);
			} else {
				throw new HMIInvalidProtocolException(
						MulticastSocketProtocolV1.PROTOCOL_VERSION, -1L,
						"MESSAGE", "Response content negative size");
			}
		} else if (msgType == MessageType.ERROR) {
			final byte reason;
			final String message;
			try {
				reason = input.getByte();
				message = input.getString();
			} catch (final BufferUnderflowException e) {
				throw new HMIInvalidProtocolException(
						MulticastSocketProtocolV1.PROTOCOL_VERSION, -1L,
						"MESSAGE", "Error content truncated");
			}
			handler.handleException(new HMIInvalidMessageException(
					reason, true, message));
		}
		// Unknown message types and requests are skipped, yet still count as a complete message
		// read.
		return true;
	}

	/**
	 * This writes version, a zero length placeholder and the type byte, 6 bytes in all. It returns
	 * the placeholder's position so the caller can fill in the real length.
	 */
	private int writeHeader(DataBuffer output,
			MulticastSocketProtocolV1.MessageType msgType)
			throws BufferOverflowException {

		if (output == null) {
			throw new IllegalArgumentException("Output buffer cannot be null");
		}
		if (msgType == null) {
			throw new IllegalArgumentException("The message type cannot be null");
		}

		output.putByte(MulticastSocketProtocolV1.PROTOCOL_VERSION);
		// Save the position of the length field, we'll overwrite it once we
		// know it
		int lengthPos = output.position();
		// overwrite later with message length
		output.putInt(0);
		output.putByte(msgType.getType());

		return lengthPos;
	}

	private MulticastSocketProtocolV1() {
	}
}
