package com.cydatro.hmi;

/**
 * A client of a distant server.
 */
public interface IClient extends ISonar {
	/**
	 * Register a specific request handler to handle incoming requests.
	 * 
	 * @param requestHandler
	 */
	void setRequestHandler(final IRequestHandler requestHandler);

	/**
	 * Sends a request and blocks the calling thread until the response buffer arrives or the
	 * timeout elapses.
	 */
	IDataBuffer sendReceive(final IByteMarshallable request, final int timeoutMillis)
			throws HMIInterruptedMessageException, HMIInvalidMessageException, HMICommunicationException;

	/**
	 * Sends asynchronously a request and handle the response.
	 * 
	 * @param request
	 * @param responseExpected
	 * @param ackTimeoutMillis
	 *            Timeout before to receive the acknowledgment, only meaningful if
	 *            <tt>responseExpected == true</tt>.
	 * @param responseTimeoutMillis
	 *            Timeout before to receive the response, only meaningful if
	 *            <tt>responseExpected == true</tt>.
	 * @param responseHandler
	 */
	void asyncSend(final IByteMarshallable request, final boolean responseExpected, final int ackTimeoutMillis,
			final int responseTimeoutMillis, final IResponseHandler responseHandler);

	/**
	 * Send an exception to the sender of the incoming request
	 * 
	 * @param e
	 *            the user exception
	 * @param messageSequence
	 *            the message sequence
	 * @param timeoutMillis
	 *            the timeout for sending the response
	 * @throws HMICommunicationException
	 * @throws HMIInvalidMessageException
	 * @throws HMIInterruptedMessageException
	 */
	void reply(final HMIInvalidMessageException e, final long messageSequence, final int timeoutMillis)
			throws HMICommunicationException, HMIInvalidMessageException, HMIInterruptedMessageException;

	/**
	 * Send an acknowledgment to the sender of the incoming request which requires an
	 * acknowledgment.
	 * 
	 * @param messageSequence
	 *            the message sequence
	 * @param timeoutMillis
	 *            the timeout for sending the acknowledgment
	 * @throws HMICommunicationException
	 * @throws HMIInvalidMessageException
	 * @throws HMIInterruptedMessageException
	 */
	void ack(final int messageSequence, final int timeoutMillis) throws HMICommunicationException,
			HMIInvalidMessageException, HMIInterruptedMessageException;

}
