/*
 * Immutable IReplyException that carries one exception reply: the exception, the sequence of the
 * request it answers, and the send timeout. A list of these goes to IConnection.reply(List, List)
 * together with the responses.
 */
package com.cydatro.hmi;

public class ReplyException implements IReplyException {
	private final HMIInvalidMessageException exception;
	private final long messageSequence;
	private final int timeout;

	public ReplyException(final HMIInvalidMessageException exception, long messageSequence, int timeout) {
		this.exception = exception;
		this.messageSequence = messageSequence;
		this.timeout = timeout;
	}

	public HMIInvalidMessageException getException() {
		return exception;
	}

	public long getMessageSequence() {
		return messageSequence;
	}

	public int getTimeout() {
		return timeout;
	}

}
