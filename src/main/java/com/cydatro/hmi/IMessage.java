/*
 * One request for IConnection.asyncSend(List): its payload, ack and response expectations, both
 * timeouts and the response handler.
 */
package com.cydatro.hmi;

public interface IMessage {
	IProtocolByteMarshallable getMessgae();
	boolean hasAckExpected();
	boolean hasResponseExpected();
	int getAckTimeout();
	int getResponseTimeout();
	IResponseHandler getResponseHandler();
	
	}
