package com.cydatro.hmi;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Capacity of reach a distant address and handle specifically connection phases.
 */
public interface IConnectable {
	/**
	 * Gets the remote address.
	 * 
	 * @return the remote address.
	 */
	InetSocketAddress getAddress();

	/**
	 * Handle connection establishment when notified as possible.
	 */
	void handleConnect();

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
	 * Initializes a connection with the destination host.
	 * 
	 * @throws IOException
	 *             in case of communication failure.
	 */
	void connect() throws IOException;

	/**
	 * Finishes a connection phase with the destination host.
	 * 
	 * @param millis
	 *            the timeout in millisecond.
	 * @throws IOException
	 *             in case of communication failure.
	 */
	void finishConnect(final int millis) throws IOException;

	/**
	 * Closes the connection.
	 */
	void close();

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

}
