package com.cydatro.hmi;

import java.nio.BufferOverflowException;

/**
 * Messages protocol.
 */
public interface IMessageProtocol {

	/**
	 * Serialize an outgoing request.
	 * 
	 * @param messageSequence
	 * @param ackExpected
	 * @param request
	 * @param buffer
	 * @throws TooLongMessageException
	 * @throws MarshallingException
	 * @throws BufferOverflowException
	 */
	void writeRequest(final long messageSequence, final boolean ackExpected, final IProtocolByteMarshallable request,
			final DataBuffer buffer) throws TooLongMessageException, MarshallingException, BufferOverflowException;

	/**
	 * Serialize an outgoing response.
	 * 
	 * @param messageSequence
	 * @param response
	 * @param buffer
	 * @throws TooLongMessageException
	 * @throws MarshallingException
	 * @throws BufferOverflowException
	 */
	void writeResponse(final long messageSequence, final IProtocolByteMarshallable response, final DataBuffer buffer)
			throws TooLongMessageException, MarshallingException, BufferOverflowException;

	/**
	 * Serialize an acknowledgement
	 * 
	 * @param messageSequence
	 * @param buffer
	 * @throws TooLongMessageException
	 * @throws BufferOverflowException
	 */
	void writeAck(final long messageSequence, final DataBuffer buffer)
			throws TooLongMessageException, BufferOverflowException;

	/**
	 * Serilalize an error message
	 * 
	 * @param messageSequence
	 * @param invalidMessageException
	 * @param buffer
	 * @throws TooLongMessageException
	 * @throws BufferOverflowException
	 */
	void writeError(final long messageSequence, final HMIInvalidMessageException invalidMessageException,
			final DataBuffer buffer) throws TooLongMessageException, BufferOverflowException;

	/**
	 * Read a message from the buffer.
	 * 
	 * @param readBuffer
	 * @param messageHandler
	 * @param connection
	 * @param timeout
	 * @throws TooSmallBufferException
	 * @throws HMIIncompatibleProtocolException
	 * @throws HMIInvalidProtocolException
	 */
	boolean readMessage(final IDataBuffer readBuffer, IMessageHandler messageHandler, IConnection connection,
			long timeout) throws HMIIncompatibleProtocolException, HMIInvalidProtocolException, TooSmallBufferException;

	/**
	 * Renders the message held in the buffer as text for tracing.
	 */
	String toString(IDataBuffer buf);
}
