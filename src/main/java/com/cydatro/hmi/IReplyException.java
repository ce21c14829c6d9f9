/*
 * One exception reply for the batched IConnection.reply(List, List): the exception, its sequence
 * and timeout.
 */
package com.cydatro.hmi;

public interface IReplyException {
	HMIInvalidMessageException getException();

	long getMessageSequence();

	int getTimeout();
}
