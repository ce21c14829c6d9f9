package com.cydatro.hmi;

/**
 * Sonar to listener the health of a distant connection.
 *
 */
public interface ISonar extends IConnectable {
	/**
	 * Sends a ping message asynchronously.
	 * 
	 * @param timeoutMillis
	 *            the timeout in millisecond.
	 * @param responseHandler
	 *            Handle reception of the response. Can be <tt>null</tt> if this
	 *            information is useless. The content of the response is empty.
	 */
	void asyncPing(final int timeoutMillis, final IResponseHandler responseHandler);

	/**
	 * Time of the last response received, in milliseconds, which the heartbeat compares against
	 * now to judge liveness.
	 */
	long getLastResponseTime();

	/**
	 * Attach an object to the connection.
	 * 
	 * @param attachment
	 *            the object to attach.
	 * @return the prior attachment.
	 */
	@Deprecated
	Object attach(final Object attachment);

	/**
	 * Returns the object previously attached to the connection.
	 * 
	 * @return the attachment.
	 */
	@Deprecated
	Object attachment();

}
