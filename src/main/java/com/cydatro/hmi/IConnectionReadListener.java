package com.cydatro.hmi;

/**
 * Callback run once the reader has drained the socket, so work batched during reading can be
 * flushed.
 */
public interface IConnectionReadListener {
	/**
	 * is notified when all messages present in the socket buffer are read
	 * 
	 * @param connection
	 *            connection on which the notification is emitted
	 * 
	 */
	public void notifySocketIsEmpty(final IConnection connection);
}
