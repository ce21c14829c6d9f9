package com.cydatro.hmi;

import java.io.IOException;
import java.util.Date;

/**
 * Log events which are sent by the library HMI.
 * <p>
 * These events are intended to help to diagnose and fix problems. These events
 * are not filtered and not buffered. They will quickly fill the log file. Then
 * they should be disabled once the administrator is sure the application runs
 * correctly.
 * <p>
 * {@link IHMITracingEvent} are the advanced traces which are used to record
 * infos related to the internal behavior of the library. While
 * {@link IHMIEvent} are out of business traces to help diagnosing an issue.
 * <p>
 * Methods from this interface must be called outside of the critical section
 * i.e. outside of any synchronized block or after a monitor release.
 */

public interface IHMIEvent {
	// +----------------------------------------------------
	// | IHeartBeatEvent
	// +

	/**
	 * Events sent by {@link com.cydatro.hmi.HeartBeat HeartBeat} and other
	 * implementations of {@link IHeartBeat}.
	 */
	public interface IHeartBeatEvent {
		// HEARTBEAT THREAD

		/**
		 * The HeartBeat thread has started.
		 * 
		 * @param heartbeatThreadId
		 */
		void handleHeartbeatStarted(String heartbeatThreadId);

		/**
		 * The HeartBeat has finished to check all connections.
		 * 
		 * @param totalSize
		 *            how many connections the heartbeat checked.
		 */
		void handleHeartbeatConnectionCheck(final int totalSize);

		/**
		 * The HeartBeat has prepared next check.
		 * 
		 * @param timeMillis
		 *            the timeout in millisecond of the next connection check.
		 */
		void handleHeartbeatNextConnectionCheck(final long timeMillis);

		/**
		 * An exception was uncaught from the {@link IHeartBeat#run()} method.
		 * 
		 * @param throwable
		 * 
		 */
		void handleHeartbeatUncaughtException(final Exception throwable);

		// Connection statuses

		/**
		 * A new non-closed connection is pending.
		 * 
		 * @param connectionId
		 */
		void handlePendingConnection(final String connectionId);

		/**
		 * A closed connection.
		 * 
		 * @param connectionId
		 */
		void handleDownConnection(final String connectionId);

		/**
		 * A new closed connection.
		 * 
		 * @param connectionId
		 */
		void handleNewDownConnection(final String connectionId);

		/**
		 * A connection is busy.
		 * 
		 * @param connectionId
		 */
		void handleUsedConnection(final String connectionId);

		/**
		 * A connection is idle.
		 * 
		 * @param connectionId
		 */
		void handleUpConnection(final String connectionId);

		/**
		 * A connection is idle.
		 * 
		 * @param connectionId
		 */
		void handleNewUpConnection(final String connectionId);

		// Activity sorting

		/**
		 * The HeartBeat continues to check a service.
		 * 
		 * @param timeMillis
		 *            the timeout in millisecond of the next service check.
		 */
		void handleServiceSpecificCheck(final int timeMillis);

		/**
		 * An ack / timeout is expected.
		 * 
		 * @param connectionId
		 * @param ackTimeout
		 *            when the ACK is expected.
		 */
		void handleAckExpected(final String connectionId, final Date ackTimeout);

		/**
		 * The client has closed this connection.
		 */
		void handleClosedClient(final String connectionId);

		/**
		 * An ack is still expected.
		 * 
		 * @param connectionId
		 */
		void handleAckStillExpected(String connectionId);

		/**
		 * The ACK expected came.
		 * 
		 * @param connectionId
		 */
		void handleExpectedAckReceived(String connectionId);

		/**
		 * The client is now reconnecting after a connection lost.
		 * 
		 * @param connectionId
		 */
		void handleClientIsConnecting(final String connectionId);

		/**
		 * The client is now connected after a connection lost.
		 * 
		 * @param connectionId
		 */
		void handleClientIsConnected(final String connectionId);

		/**
		 * The client could not get connected after a connection lost.
		 * 
		 * @param connectionId
		 */
		void handleClientIsNotConnected(final String connectionId);

		/**
		 * The client has been closed after a connection lost.
		 * 
		 * @param connectionId
		 */
		void handleClientIsClosed(final String connectionId);

		/**
		 * The connection has been closed after an exception.
		 * 
		 * @param connectionId
		 */
		void handleClientConnectionIsClosed(final String connectionId);

		/**
		 * The client has failed the reconnecting after a connection lost.
		 * 
		 * @param connectionId
		 */
		void handleClientConnectionFailure(final String connectionId);

		/**
		 * The client connection failed while the client was already connected.
		 * 
		 * @param connectionId
		 */
		void handleClientConnectionFailureAlreadyConnected(final String connectionId);

		/**
		 * The client connection is used.
		 */
		void handleClientIsUsed(String connectionId, Date lastActivityTime, long currentTimeMillis);

		/**
		 * The client connection is not used enough to be closed soon.
		 * 
		 * @param connectionId
		 */
		void handleClientNotUsed(String connectionId, Date lastActivityTime, long currentTimeMillis);

		/**
		 * A ping message was sent on an opened client.
		 * 
		 * @param connectionId
		 * @param pingtimeout
		 */
		void handlePingSentWithAdaptedTimeout(String connectionId, long pingtimeout);

		/**
		 * A ping message was sent on an opened client.
		 * 
		 * @param connectionId
		 */
		void handlePingSent(String connectionId);

		/**
		 * Invalid message received from the remote side. Collect information about
		 * where the message comes from.
		 * <p>
		 * A log event which can be named SEND NETWORK-CONNECTION (for the send
		 * invocation) or RECV NETWORK-CONNECTION (for the receive invocation). The log
		 * event will indicate the remote address with the remote port (for the
		 * connection) and more details about the local port of the connection. The
		 * exceptions arrives in a termination state.
		 * 
		 * Could be log as an error with {@link IHMITracingEvent}.
		 * <p>
		 * The HMI thread will not be terminated.
		 * <p>
		 * Guidance: This exception is probably due to an invalid frame protocol. This
		 * exception is only expected if a machine sends invalid message for the
		 * protocol.
		 * 
		 * @param connectionId
		 * @param ex
		 */
		void handleInvalidMessageFromRemote(String connectionId, HMIInvalidMessageException ex);

		/**
		 * Serious connection failure. There is an error related to network
		 * communication.
		 * <p>
		 * Collect information about the other machine involved in the application which
		 * raises this error. If multiple machines return a large amount of this
		 * exception maybe some of these machines have a network issue related the link
		 * with the source of the exception.
		 * 
		 * Could be log as a warning with {@link IHMITracingEvent}.
		 * <p>
		 * The HMI Thread will not continue the current door connection. Another
		 * instance of HMI Thread will be started on the same connection.
		 * <p>
		 * Guidance: This exception is probably due to a connection broken while our
		 * side was waiting the dispatching. This exception is only expected if a
		 * machine ends brutally an HMI communication. The fix is at the other machine
		 * level.
		 * 
		 * @param connectionId
		 * @param ex
		 */
		public void handleCommunicationFailureRemote(final String connectionId, final HMICommunicationException ex);

		/**
		 * Interrupted request was received. Collect information about where the
		 * exception comes from.
		 * 
		 * @param connectionId
		 * @param ex
		 */
		public void handleInterruptedMessageFromRemote(String connectionId, HMIInterruptedMessageException ex);

		/**
		 * A response has been received.
		 * 
		 * @param connectionId
		 */
		void handleResponseReceived(String connectionId);

		/**
		 * An ACK has been received.
		 * 
		 * @param connectionId
		 */
		void handleAckReceived(String connectionId);
	}

	// +----------------------------------------------------
	// | IAckRequestHandlerEvent
	// +

	/**
	 * Events sent by {@link com.cydatro.hmi.InputMessage InputMessage}.
	 */
	public interface IAckRequestHandlerEvent {
		// MESSAGE RECEPTION

		/**
		 * Unable to send the ACK message. Collect information related to the message
		 * and the connection.
		 * 
		 * Could be log as an error with {@link IHMITracingEvent}.
		 * <p>
		 * The HMI thread will terminate the message reception.
		 * <p>
		 * Guidance: This exception is probably due to the correct throwing of the
		 * InterruptedException during the synchronous handling when the HMI thread
		 * terminates.
		 * 
		 * @param ex
		 */
		public void handleInterruptedMessageOnAcknowledgmentReply(final HMIInterruptedMessageException ex);

		/**
		 * Unable to send the ACK message. Collect information related to the message
		 * and the connection.
		 * 
		 * Could be log as an error with {@link IHMITracingEvent}.
		 * <p>
		 * The HMI thread will terminate the message reception.
		 * <p>
		 * Guidance: This exception is probably due to the correct throwing of the
		 * InterruptedException during the synchronous handling when the HMI thread
		 * terminates.
		 * 
		 * @param ex
		 */
		public void handleCommunicationExceptionOnAcknowledgmentReply(final HMICommunicationException ex);
	}

	// +----------------------------------------------------
	// | IServerEvent, IClientEvent, IConnectionEvent, ISelectorEvent
	// +

	/**
	 * Events sent by implementations of {@link IServer}.
	 */
	public interface IServerEvent extends IConnectionEvent {
		/**
		 * The HMI Server is now running on the specified port.
		 * 
		 * @param port
		 */
		void handleServerListening(final int port);

		/**
		 * Got too many client.
		 * 
		 * @param connectionId
		 * @param maxClientNumber
		 */
		void handleMaxConnectionCountExceeded(String connectionId, int maxClientNumber);
	}

	/**
	 * Events sent by implementations of {@link IClient}.
	 */
	public interface IClientEvent extends IConnectionEvent {
	}

	/**
	 * Events sent by implementations of {@link IConnection}.
	 */
	public interface IConnectionEvent extends ISelectorEvent {
		/**
		 * Received a response or an exception to a request that was sent but not found
		 * in the handlers map.
		 * 
		 * @param msgSequence
		 */
		void handleUnhandledOrphanResponseReceived(long msgSequence);

		/**
		 * Successfully sent the message in the write buffer. (But you have a not
		 * guaranteed belief that the message will arrive to the other side).
		 * 
		 * @param msgSeq
		 */
		void handleMessageBuffered(final long msgSeq);

		/**
		 * The write buffer has not enough room to contain the message.
		 * 
		 * @param msgSeq
		 */
		void handleFullWriteBuffer(final long msgSeq);

		/**
		 * After that the write buffer was full we try to extend it. This method tells
		 * us that the thread is waiting the free space in the buffer.
		 * 
		 * @param msgSeq
		 * @param millis
		 *            - the timeout
		 */
		void handleFullWriteBufferFreeSpaceWait(final long msgSeq, final long millis);

		/**
		 * The channel could not be registered on the selector.
		 * <p>
		 * Guidance: This exception is probably due to the selector is already closed:
		 * while that the template is coing to the read state, the channel tries to
		 * register on a closed selector.
		 * 
		 * @param channelInfo
		 * @param ioe
		 */
		void handleChannelRegistrationFailure(final String channelInfo, final IOException ioe);

		/**
		 * The communication layer which corresponds to the remote protocol version used
		 * on a new connection is not supported by this HMI implementation version.
		 * 
		 * @param iuple
		 */
		void handleUnsupportedMessageLayerException(final HMIInvalidMessageException iuple);

		/**
		 * The connection was closed by the remote machine.
		 * 
		 * @param channelInfo
		 */
		void handleConnectionClosedByRemote(final String channelInfo);

		/**
		 * Pending writings could not be flushed in the outgoing message buffer.
		 * <p>
		 * 
		 * Guidance: This exception is probably due to the correct throwing of
		 * InterruptedException during writing into the output buffer when the HMI
		 * thread terminates.
		 * 
		 * @param connectionInfo
		 * @param ioe
		 */
		void handleFlushWriteBufferIOException(final String connectionInfo, final IOException ioe);
	}

	/**
	 * Events sent by implementations of {@link ISelector}.
	 */
	public interface ISelectorEvent {
		// SELECTOR

		/**
		 * An exception hit the {@link SelectableChannel} while invoking a callbacks.
		 * Collect information related to the selector.
		 * 
		 * Could be log as a warning with {@link IHMITracingEvent}.
		 * <p>
		 * The HMI Thread will not continue the current door connection. Another
		 * instance of HMI Thread will be started on the same connection.
		 * <p>
		 * 
		 * @param channelInfo
		 * @param exception
		 */
		public void handleRuntimeExceptionOnDoInvocations(final String channelInfo, final RuntimeException exception);

	}
}
