/*
 * One response reply for the batched IConnection.reply(List, List): the payload, its sequence and
 * timeout.
 */
package com.cydatro.hmi;

public interface IReplyResponse {
	IProtocolByteMarshallable getResponse();

	long getMessageSequence();

	int getTimeout();
}
