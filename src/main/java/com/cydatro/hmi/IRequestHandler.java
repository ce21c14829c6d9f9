package com.cydatro.hmi;

/**
 * Handler of requests sent by distant hosts. <br>
 * When handling the request it is recommended to use a
 * {@link IDataBuffer#duplicate()} of the request to prevent unexpected data
 * changes in the application (such as the original buffer position and limit).
 * 
 */
public interface IRequestHandler {
	/**
	 * Handle the reception of a request.
	 * 
	 * @param messageSequence
	 *            Sequence of the message.
	 * @param ackExpected
	 *            Tells if an ACK is expected to inform the requester that the
	 *            request was properly handled.
	 * @param request
	 *            Buffer containing the request to decode
	 * @param connection
	 *            The connection involved in sending this data.
	 * @param messageProtocolVersion
	 *            The protocol version of the received message.
	 * @param receivedTimeMillis
	 */
	void handleRequest(final long messageSequence, final boolean ackExpected, final IDataBuffer request,
			final IConnection connection, final IMessageProtocolVersion messageProtocolVersion,
			final long receivedTimeMillis);

	/**
	 * Called once every message waiting in the socket buffer has been dispatched, so responses
	 * batched by the handler can then be sent.
	 */
	void notifySocketIsEmpty(IConnection connection);
}
