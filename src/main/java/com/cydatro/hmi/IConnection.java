package com.cydatro.hmi;

import java.util.List;

/**
 * Connection to a distant host.
 */
public interface IConnection {
	/**
	 * Unlimited waiting time which can be specified in methods of the
	 * <code>IConnection</code> interface.
	 */
	short NO_TIMEOUT = -1;

	/**
	 * Sends a request to the distant host and waits for the response synchronously.
	 * 
	 * @param request
	 *            the request to send.
	 * @param timeoutMillis
	 *            the timeout in millisecond.
	 * @return the buffer containing the serialized response to the request.
	 * @throws HMIInvalidMessageException
	 *             when the distant host responds an exception corresponding to the
	 *             specified request or when an invalid message received.
	 * @throws HMIInterruptedMessageException
	 *             if messages interruption message received while waiting for a
	 *             response to the request.
	 * @throws HMICommunicationException
	 *             if there is a communication failure.
	 */
	IDataBuffer sendReceive(final IProtocolByteMarshallable request, final int timeoutMillis)
			throws HMIInvalidMessageException, HMIInterruptedMessageException, HMICommunicationException;

	/**
	 * Sends asynchronously a request and handle the response.
	 * 
	 * @param request
	 * @param ackExpected
	 * @param responseExpected
	 * @param ackTimeoutMillis
	 *            Timeout before to receive the acknowledgment, only meaningful if
	 *            <tt>responseExpected == true</tt>.
	 * @param responseTimeoutMillis
	 *            Timeout before to receive the response, only meaningful if
	 *            <tt>responseExpected == true</tt>.
	 * @param responseHandler
	 */
	void asyncSend(final IProtocolByteMarshallable request, final boolean ackExpected, final boolean responseExpected,
			final int ackTimeoutMillis, final int responseTimeoutMillis, final IResponseHandler responseHandler);

	/**
	 * Send asynchronously a list of requests.
	 * 
	 * @param requests
	 */
	void asyncSend(final List<IMessage> requests);

	/**
	 * Send when the current thread is able to do it immediately an acknowledgment
	 * to the sender of the incoming request which requires an acknowledgment.
	 * 
	 * @param messageSequence
	 *            the message sequence (must be the same than the one received in
	 *            {@link IRequestHandler#handleRequest handleRequest} method)
	 * @param timeoutMillis
	 *            the timeout for sending the acknowledgment
	 * @throws HMIInterruptedMessageException
	 * @throws HMICommunicationException
	 */
	void ack(final long messageSequence, final int timeoutMillis)
			throws HMIInterruptedMessageException, HMICommunicationException;

	/**
	 * Send when the current thread is able to do it immediately the response to the
	 * sender of the incoming request.
	 * 
	 * @param response
	 *            the response to send
	 * @param messageSequence
	 *            the message sequence (must be the same than the one received in
	 *            {@link IRequestHandler#handleRequest handleRequest} method)
	 * @param timeoutMillis
	 *            the timeout for sending the acknowledgment
	 * @throws HMICommunicationException
	 * @throws HMIInvalidMessageException
	 * @throws HMIInterruptedMessageException
	 */
	void reply(final IProtocolByteMarshallable response, final long messageSequence, final int timeoutMillis)
			throws HMICommunicationException, HMIInvalidMessageException, HMIInterruptedMessageException;

	/**
	 * Send when the current thread is able to do it immediately an exception to the
	 * sender of the incoming request.
	 * 
	 * @param e
	 *            the exception to send
	 * @param messageSequence
	 *            the message sequence (must be the same than the one received in
	 *            {@link IRequestHandler#handleRequest handleRequest} method)
	 * @param timeoutMillis
	 *            the timeout for sending the acknowledgment
	 * @throws HMICommunicationException
	 * @throws HMIInterruptedMessageException
	 */
	void reply(final HMIInvalidMessageException e, final long messageSequence, final int timeoutMillis)
			throws HMICommunicationException, HMIInterruptedMessageException;

	/**
	 * Send when the current thread is able to do it immediately a list of replies
	 * to one or several requests.
	 * 
	 * @param replyResponses
	 * @param replyExceptions
	 * @throws HMICommunicationException
	 * @throws HMIInvalidMessageException
	 * @throws HMIInterruptedMessageException
	 */
	void reply(List<IReplyResponse> replyResponses, List<IReplyException> replyExceptions) throws HMICommunicationException,
			HMIInvalidMessageException, HMIInterruptedMessageException;

	/**
	 * Last date (accurate to the millisecond) at which the connection was
	 * performed an activity.
	 * 
	 * @return an approximate date (since Jan 1th, 1970) at which the connection was
	 *         used the last time to send or receive a message or a pong message to
	 *         or from the distant host.
	 */
	long getLastActivityTime();

	/**
	 * Tells if the connection is currently pending or not.
	 * 
	 * @return <code>true</code> if the connection establishment to the destination
	 *         is currently pending, otherwise returns <code>false</code>.
	 */
	boolean isConnectionPending();

	/**
	 * Tells if the distant host is currently connected or not.
	 * 
	 * @return <code>true</code> if the distant host is connected to this machine,
	 *         otherwise returns <code>false</code>.
	 */
	boolean isConnected();

	/**
	 * Get the request handler.
	 * 
	 * @return The request handler for this connection, or null.
	 */
	public IRequestHandler getRequestHandler();

	/**
	 * Get the orphan request handler.
	 *
	 * @return the orphan request handler.
	 */
	public IOrphanResponseHandler getOrphanRequestHandler();

	/**
	 * Set an orphan request handler.
	 *
	 * @param orphanRequestHandler
	 */
	public void setOrphanRequestHandler(final IOrphanResponseHandler orphanRequestHandler);

	/**
	 * Closes the connection without finishing writing.
	 */
	void closeNow();

	/**
	 * Finish closing the connection.
	 * 
	 * @param millis
	 *            maximum time (in millisecond) for waiting the finish of closing
	 *            the connection.
	 */
	void finishClose(final int millis);

	/**
	 * Information about the connection.
	 * 
	 * @param key
	 * @return the information key.
	 */
	String getConnectionInfo(ConnectionInfoKey key);

	/**
	 * Attaches an object or updates the same key.
	 * 
	 * @param key
	 *            the key.
	 * @param value
	 *            the object to register.
	 * @return the object associated to the key, or null.
	 */
	Object attach(final Object key, final Object value);

	/**
	 * Gets the object registered for this key.
	 * 
	 * @param key
	 *            the key.
	 * @return the object associated to the key, or null.
	 */
	Object attachment(final Object key);

	/**
	 * Registers a listener notified on this connection, for instance when every message waiting in
	 * the socket buffer has been read.
	 */
	void addConnectionReadListener(final IConnectionReadListener listener);

	/**
	 * Fixes the protocol version used to marshal messages on this connection; a message of another
	 * version can be rejected as incompatible.
	 */
	void setMessageProtocolVersion(final IMessageProtocolVersion messageProtocolVersion);

	/**
	 * Returns the protocol version currently fixed for this connection, which callers compare
	 * against incoming messages.
	 */
	IMessageProtocolVersion getMessageProtocolVersion();

	/**
	 * Connection information key.
	 * 
	 */
	public enum ConnectionInfoKey {
		/**
		 * ID is meant for logs and diagnostics, not as a stable identity; compare connections by
		 * reference instead.
		 */
		ID, // Human readable string for the connection
		/**
		 * The remaining keys return address parts as strings, so callers parse them if they need
		 * numeric values.
		 */
		SOCKET_CHANNEL_INFO, // Information about the socket channel
		REMOTE_SOCKET_ADDRESS, // Remote socket address (IP, Port, ...)
		ADDRESS, // Remote address (IP)
		PORT, // Remote port
		LOCAL_SOCKET_ADDRESS, // Local socket address (IP, Port, ...)
		LOCAL_ADDRESS, // Local address (IP)
		/**
		 * Gives the local port, as opposed to PORT which gives the remote one.
		 */
		LOCAL_PORT, // Local remote port
	}

	/**
	 * Tells if the current thread is used for reading information from the distant
	 * peer or dispatcher thread.
	 * 
	 * @return <code>true</code> when the current thread is a reader thread, else
	 *         <code>false</code>.
	 */
	boolean isReaderThread();
}
