package com.cydatro.hmi;

/**
 * Listener for connection lifecycle changes; isClosed may arrive while the socket itself is still
 * open.
 */
public interface IConnectionStateListener {
	/**
	 * Opening connection
	 * 
	 * @param connection
	 */
	void isOpened(final IConnection connection);

	/**
	 * When a connection is really closed. Could be the close of the socket can be
	 * still open.
	 * 
	 * @param connection
	 */
	void isClosed(final IConnection connection);
}
