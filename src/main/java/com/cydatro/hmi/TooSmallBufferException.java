/*
 * Checked exception that IMessageProtocol.readMessage throws when a buffer is too small, carrying
 * the size it needs.
 */
package com.cydatro.hmi;

public class TooSmallBufferException extends Exception {
	private int newBufSize;

	public TooSmallBufferException(final int newBufSize) {
		this.newBufSize = newBufSize;
	}

	public int getExpectedBufferSize() {
		return newBufSize;
	}
}
