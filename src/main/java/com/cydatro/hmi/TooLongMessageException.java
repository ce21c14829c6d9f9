/*
 * Unchecked exception for a message that is too long; it keeps that message's sequence for the
 * caller.
 */
package com.cydatro.hmi;

public class TooLongMessageException extends RuntimeException {

	private long msgSeq;

	public TooLongMessageException(final long msgSeq, final String string) {
		super(string);
		this.msgSeq = msgSeq;
	}

	public long getMsgSeq() {
		return msgSeq;
	}


}
