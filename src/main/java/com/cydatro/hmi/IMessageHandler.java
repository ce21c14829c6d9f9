package com.cydatro.hmi;

/**
 * Handler of response and request messages.
 */
public interface IMessageHandler extends IRequestHandler {
	/**
	 * Handle the reception of acknowledgment.
	 * 
	 * @param messageSequence
	 *            Sequence of the message.
	 */
	void handleAck(final long messageSequence);

	/**
	 * Handle the reception of a response.
	 * 
	 * @param messageSequence
	 *            Sequence of the message.
	 * @param buffer
	 *            Buffer containing the response.
	 */
	void handleResponse(final long messageSequence, final IDataBuffer buffer);

	/**
	 * Handle the reception of a response containing an exception..
	 * 
	 * @param messageSequence
	 *            Sequence of the message.
	 * @param exception
	 *            Exception from the distant host.
	 */
	void handleException(final long messageSequence, final HMIInvalidMessageException exception);
}
