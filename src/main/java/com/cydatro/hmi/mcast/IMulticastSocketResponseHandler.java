package com.cydatro.hmi.mcast;

import com.cydatro.hmi.HMIInvalidMessageException;
import com.cydatro.hmi.IDataBuffer;

/**
 * Defines the callback interface the user's application uses to receive reader
 * server's response to its requests over an UDP multicast socket. This
 * interface is to be used along with the MulticastSocketServiceClient class.
 */
public interface IMulticastSocketResponseHandler {

	/**
	 * Called by the MulticastSocketServiceClient object when a response is
	 * received.
	 * 
	 * @param response
	 *            the auto-describing data buffer containing the
	 *            application-specific response.
	 */
	void handleResponse(IDataBuffer response);

	/**
	 * Called by the MulticastSocketServiceClient object when an error message
	 * or an invalid message is received.
	 * 
	 * @param exception
	 *            the exception describing the error.
	 */
	void handleException(HMIInvalidMessageException exception);
}
