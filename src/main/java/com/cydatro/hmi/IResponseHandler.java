package com.cydatro.hmi;

/**
 * Handle a response message.
 */
public interface IResponseHandler extends IAckHandler {
	/**
	 * Handle the response.
	 * 
	 * @param connection
	 * @param response
	 */
	void handleResponse(final IConnection connection, final IDataBuffer response);

}
