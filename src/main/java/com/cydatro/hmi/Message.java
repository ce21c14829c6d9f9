/*
 * Immutable IMessage that bundles the arguments of one asynchronous send, so that several sends
 * can be passed together to IConnection.asyncSend(List). Every field is final and is set only by
 * the constructor, and no argument is checked, so a null payload or handler is stored unchanged.
 */
package com.cydatro.hmi;

public class Message implements IMessage {
	private final IProtocolByteMarshallable msg;
	private final boolean ackExpected;
	private final boolean responseExpected;
	/**
	 * The IConnection.asyncSend docs say both timeouts matter only when a response is expected.
	 */
	private final int ackTimeout;
	private final int responseTimeout;
	private final IResponseHandler responseHandler;

	public Message(final IProtocolByteMarshallable msg, final boolean ackExpected, final boolean responseExpected,
			final int ackTimeout, final int responseTimeout, final IResponseHandler responseHandler) {
		this.msg = msg;
		this.ackExpected = ackExpected;
		this.responseExpected = responseExpected;
		this.ackTimeout = ackTimeout;
		this.responseTimeout = responseTimeout;
		this.responseHandler = responseHandler;
	}

	public IProtocolByteMarshallable getMessgae() {
		return msg;
	}

	public boolean hasAckExpected() {
		return ackExpected;
	}

	public boolean hasResponseExpected() {
		return responseExpected;
	}

	public int getAckTimeout() {
		return ackTimeout;
	}

	public int getResponseTimeout() {
		return responseTimeout;
	}

	public IResponseHandler getResponseHandler() {
		return responseHandler;
	}

}
