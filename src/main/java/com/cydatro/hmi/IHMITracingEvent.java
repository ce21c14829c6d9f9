package com.cydatro.hmi;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;

/**
 * Log events which are sent by the library HMI.
 * <p>
 * You will use the tracing events to collect the HMI flow. The tracing events
 * can be buffered. And their levels change to redirect events to appender
 * (send information to a file is slow action).
 * <p>
 * For example unveils information send or received (in hexadecimal), or when a
 * message is inserted in the queue of pending request.
 * <p>
 * Limit the tracing level to a reasonable value for its target (ask a tracing
 * level to MONITOR to generate less output than FAILURE).
 * <p>
 * The information is filtered and buffered (tracing level). If you activate no
 * console appender they will cause low overhead operation and will be
 * permanently activated under controlled conditions.
 * <p>
 * These traces can fill the log file very quickly. Then they should be disabled
 * once the administrator is sure the application runs correctly.
 * <p>
 * Methods from this interface must be called outside of the critical section
 * i.e. outside of any synchronized block or after a monitor release.
 */

public interface IHMITracingEvent {
	// +----------------------------------------------------
	// | IHeartBeatTracingEvent
	// +

	/**
	 * Events sent by {@link com.cydatro.hmi.HeartBeat HeartBeat} and other
	 * implementations of {@link IHeartBeat}.
	 */
	public interface IHeartBeatTracingEvent {
	}

	// +----------------------------------------------------
	// | IServerTracingEvent, IClientTracingEvent, IConnectionTracingEvent,
	// +
	// ISelectorTracingEvent

	/**
	 * Events sent by implementations of {@link IServer}.
	 */
	public interface IServerTracingEvent extends IConnectionTracingEvent {
		// SERVER THREAD

		/**
		 * A connection is established from a distant client.
		 * 
		 * @param channelInfo
		 */
		void handleClientConnected(final String channelInfo);

		/**
		 * A connection is refused from a distant client.
		 * <p>
		 * The message contains the socket locus of the connection related to the
		 * connection reception error. If the new client is refused for other reason
		 * (like maxClient) the message returns the name of this channel: the channel is
		 * discarded.
		 * 
		 * @param channelInfo
		 * @param e
		 */
		void handleClientConnectionRefused(final String channelInfo, final IOException e);
	}

	/**
	 * Events sent by implementations of {@link IClient}.
	 */
	public interface IClientTracingEvent extends IConnectionTracingEvent {
	}

	/**
	 * Events sent by implementations of {@link IConnection}.
	 */
	public interface IConnectionTracingEvent extends ISelectorTracingEvent {
		/**
		 * If <code>true</code>, message tracing is enabled. To be used to prevent the
		 * construction of tracing strings that can have a high perfomance impact.
		 * 
		 * @return <code>true</code> when message tracing (INFO) is enabled.
		 */
		boolean isMessageTracingEnabled();

		// SOCKET FLOW

		/**
		 * Read some bytes from the socket. Collecting information about the channel and
		 * the buffer having received the message.
		 * <p>
		 * The objective of this logging is to take care the message content and
		 * location in the buffer.
		 * <p>
		 * A log event which can be named SEND NETWORK-CONNECTION (for the send
		 * invocation) or RECV NETWORK-CONNECTION (for the receive invocation). The log
		 * event will indicate the remote address with the remote port (for the
		 * connection) and more details about the local port of the connection. At the
		 * beginning of the message, the log event will indicate the message headers
		 * with the first message and the next messages dispatching informations.
		 * <p>
		 * 
		 * @param channelInfo
		 * @param bytes
		 */
		void handleReadFromSocket(final String channelInfo, final String bytes);

		/**
		 * Write the message into the socket. Collecting information about the channel
		 * and the buffer having received the message.
		 * <p>
		 * The objective of this logging is to take care the message content.
		 * 
		 * @param channelInfo
		 * @param bytes
		 */
		void handleWriteInSocket(final String channelInfo, final String bytes);

		/**
		 * Notify the HMI Thread the buffer is full of data ready to be written to the
		 * socket.
		 * <p>
		 * This method will be call after each request inside the request handler
		 * callback called by the decoder process. Several requests can be processed
		 * before writing in the socket all data. So this statement will be sure that
		 * the HMI Thread is set in WRITE state when there is some data waiting. The
		 * limit of the HMI Thread buffer will be switched to send all the data that was
		 * decoded.
		 * <p>
		 * The objective of this logging is to trace the moment when the message is
		 * going to leave the current program by the socket (even if some management
		 * still needs to be completed such as applying the encoders).
		 * <p>
		 * If idle channel is detected then don't trace it to avoid filling the mind
		 * buffers with false requests. Otherwise it's impossible to find the really
		 * interesting messages.
		 * 
		 * @param channelInfo
		 */
		void handleWriteBufferReady(final String channelInfo);

		/**
		 * Notify the HMI Thread the buffer is full of data ready to be written to the
		 * socket.
		 * <p>
		 * This method will be call after each request inside the request handler
		 * callback called by the decoder process. Several requests can be processed
		 * before writing in the socket all data. So this statement will be sure that
		 * the HMI Thread is set in WRITE state when there is some data waiting. The
		 * limit of the HMI Thread buffer will be switched to send all the data that was
		 * decoded.
		 * <p>
		 * The objective of this logging is to trace the moment when the message is
		 * going to leave the current program by the socket (even if some management
		 * still needs to be completed such as applying the encoders).
		 * <p>
		 * If idle channel is detected then don't trace it to avoid filling the mind
		 * buffers with false requests. Otherwise it's impossible to find the really
		 * interesting messages.
		 * 
		 * @param channelInfo
		 * @param bytes
		 */
		void handleWriteBufferReady(final String channelInfo, final String bytes);

		/**
		 * When a connection is being closed because it is terminating, connected
		 * messages won't be handled neither by the current connection nor on another
		 * connection. These messages will be lost.
		 */
		void handleConnectionClosingPendingRequests();

		// SOCKET

		/**
		 * Unable to read from a socket. Collect information related to the bytes from
		 * the socket.
		 * 
		 * Could be log as an error with {@link IHMITracingEvent}.
		 * <p>
		 * The HMI Thread will not continue the current door connection. Another
		 * instance of HMI Thread will be started on the same connection.
		 * <p>
		 * 
		 * Guidance: This exception is probably due to the correct throwing of
		 * InterruptedException during the synchronous handling when the HMI thread
		 * terminates, and when the selector can no longer process the invocation
		 * added-after-selection.
		 * 
		 * @param ex
		 */
		void handleSocketReadError(IOException ex);

		/**
		 * Internal error while sending or receiving a message. Collect information
		 * related to the bytes from the socket.
		 * 
		 * Could be log as an error with {@link IHMITracingEvent}.
		 * <p>
		 * The HMI Thread will not continue the current door connection. Another
		 * instance of HMI Thread will be started on the same connection.
		 * <p>
		 * 
		 * Guidance: This exception is probably due to a bug into the HMI packet parsing
		 * algorithm. The fix is at this level.
		 * 
		 * @param exception
		 */
		void handleBufferUnderflowException(BufferUnderflowException exception);

		// PROTOCOL VERSION

		/**
		 * The communication layer which corresponds to the remote protocol version used
		 * on a new connection is unknown to this HMI version (thus must be
		 * "manually" added to the current HMI version).
		 */
		void handleInvalidProtocolException(final String channelInfo, final HMIInvalidProtocolException iuple);

		/**
		 * On an opened connection, retrieving an homological message (that can be sent
		 * from the same class or from another to the same client) that does not fit the
		 * already used communication layer is not supported by this HMI
		 * implementation.
		 */
		void handleIncompatibleProtocolException(final String channelInfo, final HMIIncompatibleProtocolException iuple);

		/**
		 * The communication layer which corresponds to the remote protocol version used
		 * on a new connection is not supported by this HMI implementation version
		 * (thus must be "manually" added to the current HMI version).
		 */
		public void handleIncompatibleProtocolCommunicationException(final String channelInfo,
				final HMIIncompatibleProtocolException iuple, final HMICommunicationException ce);

		/**
		 * On an opened connection, retrieving an homological message (that can be sent
		 * from the same class or from another to the same client) that does not fit the
		 * already used communication layer is not supported by this HMI implementation.
		 */
		public void handleIncompatibleProtocolInterruptedMessageException(final String channelInfo,
				final HMIIncompatibleProtocolException iuple, final HMIInterruptedMessageException ie);

		// MESSAGE DISPATCHING

		/**
		 * Message threads hit a {@link RuntimeException}.
		 * 
		 * @param re
		 */
		public void handleRequestRuntimeException(final RuntimeException re);

		/**
		 * Successfully flushed data into the channel write buffer.
		 * 
		 * @param size
		 */
		void handleMessageFlushedInBuffer(final int size);

		/**
		 * Remove interest on the channel.
		 * 
		 * @param channelInfo
		 */
		void handleChannelInterestRemoved(final String channelInfo);

		/**
		 * Error removing interest on the channel.
		 * 
		 * Guidance: This exception is probably due to the thread got interrupted while
		 * waiting for the lock that plans the modification of the selection key on the
		 * channel registered on the selector. This most probably occur when the thread
		 * is going to be stopped.
		 * 
		 * @param channelInfo
		 * @param be
		 */
		void handleChannelInterestRemovedIOException(final String channelInfo, final IOException be);
	}

	/**
	 * Events sent by implementations of {@link ISelector}. Some events concerning
	 * the shutdown of the HMIConnector
	 */
	public interface ISelectorTracingEvent {
		// SELECTOR

		/**
		 * An error occurred while selecting channels. Collect information related to
		 * the selector.
		 * 
		 * Could be log as a fatal with {@link IHMITracingEvent}.
		 * <p>
		 * The HMI Thread will not continue. The HMIConnectionProcessor which provided
		 * this HMIConnector will be stopped automatically.
		 * <p>
		 * 
		 * Guidance: This exception is probably due to the correct throwing of
		 * InterruptedException during the synchronous handling when the HMI thread
		 * terminates.
		 * 
		 * @param e
		 *            The IOException thrown.
		 */
		void handleSelectionIOException(final IOException e);

		/**
		 * When the {@link Selector#wakeup} method is called, the thread will terminate
		 * its execution at the earliest.
		 * 
		 * Hecto-byte buffer could not be used.
		 * 
		 * Guidance: This exception is probably due to a memory settings hmi.jvm.options
		 * & -Xmx command line options.
		 * 
		 * @param error
		 */
		void handleSelectorFlushingOutOfMemory(final OutOfMemoryError error);

		/**
		 * A thread tried to accept a new connection, and it was impossible to register
		 * the new channel on the selector.
		 * 
		 * Out of memory encountered.
		 * 
		 * Guidance: This exception is probably due to a memory settings hmi.jvm.options
		 * & -Xmx command line options.
		 * 
		 * @param error
		 */
		void handleSelectorAcceptingOutOfMemory(final OutOfMemoryError error);

		/**
		 * The key associated with the selector was no longer valid.
		 * 
		 * It's not expected to happen but if all key selections are cancelled it
		 * happens to be possible in the end. However close and cancel is done in this
		 * order: close the underlying SocketChannel first, then cancel the associated
		 * SelectionKey. As a result a cancelled exception will never occur.
		 * 
		 * @param exception
		 */
		void handleSelectorNoLongerValidKey(final CancelledKeyException exception);

		/**
		 * A tread got interrupted while waiting for the lock that plans the
		 * modification of the channel registration because it attempted to interact
		 * with a closed selector.
		 * 
		 * Guidance: This warning maybe appears when the HMI library is stopping.
		 * However closing the HMI connection won't stop a selector. The select() call
		 * has been released by this call so the warning maybe occurs only at the final
		 * stage.
		 * 
		 * @param e
		 */
		void handleInvokationUponClosedSelector(final ClosedSelectorException e);

		/**
		 * Exception hit the selector while processing a events i.e. when a bunch of
		 * code is executed out of the selector.
		 * 
		 * @param e
		 */
		void handleSelectionEventException(final Exception e);

		/**
		 * Guidance: This exception is probably due to the correct throwing of
		 * InterruptedException during the synchronous handling when the HMI thread
		 * terminates.
		 * 
		 * @param e
		 */
		void handleCloseChannelException(final Exception e);
	}
}
