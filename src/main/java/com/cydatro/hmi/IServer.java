package com.cydatro.hmi;

import java.io.IOException;

public interface IServer {
	/**
	 * Retrieve the port number the server listens onto.
	 * <p>
	 * This a unique identifier used to determine if 2 servers are the same for
	 * example.
	 * 
	 * @return The port number.
	 */
	public int getPort();

	/**
	 * Accept a connection. Data can be sent only after this method was called.
	 * 
	 * @throws IOException
	 */
	public void accept() throws IOException;

	/**
	 * Set the request handler used to process new requests.
	 * 
	 * @param requestHandler
	 */
	public void setRequestHandler(final IRequestHandler requestHandler);

	/**
	 * Called by the selector when a pending connection can be accepted without blocking.
	 */
	public void handleAccept();

	/**
	 * Closes this server.
	 */
	public void close();
}
