package com.cydatro.hmi;

/**
 * Representation of a handler that receives information from a non-blocking
 * synchronous call.
 * 
 * @see ISonar#asyncPing(int, IResponseHandler)
 */
public interface IAckHandler {

	/**
	 * End of interruptible operation.
	 * 
	 * @param msgKey
	 */
	public void handleMsgKey(Object msgKey);

	/**
	 * Positive acknoledgement of the call.
	 * 
	 * @param connection
	 */
	public void handleAck(IConnection connection);

	/**
	 * An exception is returned by the server.
	 * 
	 * @param connection
	 * @param e
	 */
	public void handleException(IConnection connection, HMIInvalidMessageException e);

	/**
	 * An communications exception is returned by the server.
	 * 
	 * @param connection
	 * @param e
	 */
	public void handleException(IConnection connection, HMICommunicationException e);

	/**
	 * An interruption exception is returned by the server.
	 * 
	 * @param connection
	 * @param e
	 */
	public void handleException(IConnection connection, HMIInterruptedMessageException e);

}
