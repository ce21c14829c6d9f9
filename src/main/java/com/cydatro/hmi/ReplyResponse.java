/*
 * Immutable IReplyResponse that carries one reply payload, the sequence of the request it answers,
 * and the send timeout, for the batched IConnection.reply(List, List).
 */
package com.cydatro.hmi;

public class ReplyResponse implements IReplyResponse {
	private final IProtocolByteMarshallable response;
	/**
	 * Per IConnection, must equal the sequence received in handleRequest.
	 */
	private final long messageSequence;
	private final int timeout;

	public ReplyResponse(final IProtocolByteMarshallable response, long messageSequence, int timeout) {
		this.response = response;
		this.messageSequence = messageSequence;
		this.timeout = timeout;
	}

	public IProtocolByteMarshallable getResponse() {
		return response;
	}

	public long getMessageSequence() {
		return messageSequence;
	}

	public int getTimeout() {
		return timeout;
	}
}
