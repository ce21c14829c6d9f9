package com.cydatro.hmi;

import static com.cydatro.hmi.HMICommunicationException.CONNECTION_CLOSED;
import static com.cydatro.hmi.HMICommunicationException.UNSUPPORTED_FAILURE;
import static com.cydatro.hmi.HMIInterruptedMessageException.CLOSED_CHANNEL;
import static com.cydatro.hmi.HMIInterruptedMessageException.EXPIRED_ACK_TIMEOUT;
import static com.cydatro.hmi.HMIInterruptedMessageException.EXPIRED_RESPONSE_TIMEOUT;
import static com.cydatro.hmi.HMIInterruptedMessageException.INTERRUPTED_THREAD;
import static com.cydatro.hmi.HMIInvalidMessageException.CONNECTION_IS_CLOSING_REASON_CODE;
import static com.cydatro.hmi.HMIInvalidMessageException.INVALID_MESSAGE_FORMAT;
import static com.cydatro.hmi.HMIInvalidMessageException.REQUESTS_ARE_FORBIDDEN_REASON_CODE;
import static com.cydatro.hmi.HMIInvalidMessageException.TOO_LONG_MSG_REASON_CODE;
import static com.cydatro.hmi.HMIInvalidMessageException.TOO_LONG_RSP_REASON_CODE;
import static com.cydatro.hmi.HMIInvalidMessageException.UNKNOWN_REASON_CODE;
import static com.cydatro.logging.CoreTracingDomain.NET;
import static com.cydatro.logging.ILocation.LocationSeverity.DEBUG;
import static com.cydatro.logging.ILocation.LocationSeverity.ERROR;
import static com.cydatro.logging.ILocation.LocationSeverity.INFO;
import static com.cydatro.logging.ILocation.LocationSeverity.PATH;
import static com.cydatro.logging.ILocation.LocationSeverity.WARNING;
import static com.cydatro.util.Utilities.convertStringToBytes;
import static com.cydatro.util.Utilities.isEmpty;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.NANOSECONDS;

import com.cydatro.garbage.GarbageService;
import com.cydatro.garbage.IExpirable;
import com.cydatro.logging.ILocation;
import com.cydatro.logging.Logger;
import com.cydatro.logging.MessageLogs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Concrete class for {@link IConnection}.
 */
public class Connection implements IConnection {

    public Connection(final SelectableSocketChannel channel, final IMessageProtocol protocol,
            final IConnectionStateListener stateListener, final boolean withGarbageService,
            final IRequestHandler requestHandler, final IMessageProtocolVersion messageProtocolVersion,
            final IMessageSensor sensor, final IAsynchronousIOInvocationCallback connectionCallback) throws IOException {
        if (channel == null) {
            throw new IllegalArgumentException("channel cannot be null");
        }
        this.channel = channel;
        this.msgHandler = new InternalMessageHandler(this);
        this.stateListener = stateListener;
        this.protocol = protocol;
        this.connectionInfos = new HashMap<IConnection.ConnectionInfoKey, String>();
        this.messageProtocolVersion = messageProtocolVersion;
        this.sensor = sensor;
        this.requestHandler = requestHandler;

        // Initialize variables
        this.globalMsgSeq = 0;
        this.rBuf = createBuffer(MAX_READ_BUFFER_SIZE, INITIAL_READ_BUFFER_SIZE, READ_BUFFER_INCREMENT);
        this.wBufWrite = createBuffer(MAX_WRITE_BUFFER_SIZE, INITIAL_WRITE_BUFFER_SIZE, WRITE_BUFFER_INCREMENT);
        this.wBufFlush = createBuffer(MAX_WRITE_BUFFER_SIZE, INITIAL_WRITE_BUFFER_SIZE, WRITE_BUFFER_INCREMENT);

        final Socket channelSocket = channel.socket();
        // Without an open socket, every info key is set to an empty string, so getConnectionInfo
        // never returns null for a known key.
        if (channelSocket == null || channelSocket.isClosed()) {
            for (final IConnection.ConnectionInfoKey informationKey : IConnection.ConnectionInfoKey.values()) {
                connectionInfos.put(informationKey, "");
            }
        } else {
            connectionInfos.put(IConnection.ConnectionInfoKey.SOCKET_CHANNEL_INFO, channelSocket.toString());
            // A socket still connecting has no remote address yet; the check on the address below
            // then closes the connection.
            connectionInfos.put(IConnection.ConnectionInfoKey.ID, String.valueOf(channelSocket.getRemoteSocketAddress()));
            connectionInfos.put(IConnection.ConnectionInfoKey.REMOTE_SOCKET_ADDRESS, String.valueOf(channelSocket.getRemoteSocketAddress()));
            final InetAddress address = channelSocket.getInetAddress();
            // An address that cannot be resolved closes the connection before the constructor
            // fails, so nothing is left half open.
            if ((address == null) || (address.getHostAddress() == null)) {
                final IOException e = new IOException("Unable to resolve inet address");
                if (location.isWritable(INFO)) {
                    location.getLegacyLocation().info("BARBUS_CHANNEL_REGISTRATION_ERROR", "The registration of the connection {0} has failed.",
                            new Object[] { connectionInfos.get(IConnection.ConnectionInfoKey.ID) });
                }
                if (location.isWritable(PATH)) {
                    location.catching("handleError()", e);
                }
                closeNow();
                throw e;
            }
            connectionInfos.put(IConnection.ConnectionInfoKey.ADDRESS, address.getHostAddress());
            connectionInfos.put(IConnection.ConnectionInfoKey.PORT, "" + channelSocket.getPort());
            connectionInfos.put(IConnection.ConnectionInfoKey.LOCAL_SOCKET_ADDRESS, channelSocket.getLocalSocketAddress().toString());
            connectionInfos.put(IConnection.ConnectionInfoKey.LOCAL_ADDRESS, "" + channelSocket.getLocalAddress());
            connectionInfos.put(IConnection.ConnectionInfoKey.LOCAL_PORT, "" + channelSocket.getLocalPort());
        }

        // Close the connection if the registration of the channel fails
        final IAsynchronousIOInvocationCallback channelRegistrationErrorHandler = new IAsynchronousIOInvocationCallback.CallbackErrorHandler() {
            @Override
            public void handleError(final IOException e) {
                MessageLogs.writeLog000016(connectionInfos.get(IConnection.ConnectionInfoKey.ID),
                        e.getMessage() != null ? e.getMessage() : "IOException '" + e + "' without message");
                // The connection will not be operational, we should communicate the reason before closing it

                // Trace the error and give the stacktrace
                if (location.isWritable(INFO)) {
                    location.getLegacyLocation().info("BARBUS_CHANNEL_REGISTRATION_ERROR", "The registration of the connection {0} has failed.",
                            new Object[] { connectionInfos.get(IConnection.ConnectionInfoKey.ID) });
                }
                if (location.isWritable(PATH)) {
                    location.catching("handleError()", e);
                }
                // Close the connection if the registration has failed
                closeNow();
            }
        };
        // Registration errors go to both the local handler, which closes the connection, and the
        // caller's callback.
        channel.register(new IAsynchronousIOInvocationCallback.MultiplierInvocationCallback(channelRegistrationErrorHandler, connectionCallback));

        if (withGarbageService) {
            // Create the garbage service.
            final String gcTName = connectionInfos.get(IConnection.ConnectionInfoKey.ID) + "-GarbageThread";
            garbageService = new GarbageService(gcTName);
            garbageService.start();
        } else {
            garbageService = null;
        }
        this.fireConnectionOpened();

        // Create selectors; on failure, closing releases those opened, the channel and the garbage
        // service.
        try {
            writeSelector = SelectorProvider.provider().openSelector();
            readSelector = SelectorProvider.provider().openSelector();
            this.channel.registerChannel(readSelector, SelectableSocketChannel.SelectableSocketChannelRegisterKey.OP_READ);
            this.channel.registerChannel(writeSelector, SelectableSocketChannel.SelectableSocketChannelRegisterKey.OP_WRITE);
        } catch (final IOException e) {
            closeNow();
            throw e;
        }

        // Create threads
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Connection.this.internalRead();
            }
        });

        readThread.setName(connectionInfos.get(IConnection.ConnectionInfoKey.SOCKET_CHANNEL_INFO) + "-READ");
        readThread.start();

        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Connection.this.flush();
            }
        });
        thread.setName(connectionInfos.get(IConnection.ConnectionInfoKey.SOCKET_CHANNEL_INFO) + "-WRITE");
        thread.start();
    }

    @Override
    public boolean isReaderThread() {
        return readThread == Thread.currentThread();
    }

    @Override
    public void setMessageProtocolVersion(final IMessageProtocolVersion messageProtocolVersion) {
        this.messageProtocolVersion = messageProtocolVersion;
    }

    @Override
    public IMessageProtocolVersion getMessageProtocolVersion() {
        return messageProtocolVersion;
    }

    @Override
    public long getLastActivityTime() {
        return lastActivityTime;
    }

    @Override
    public boolean isConnectionPending() {
        return channel != null && channel.isConnectionPending();
    }

    @Override
    public boolean isConnected() {
        if (isClosingFlag || channel == null) {
            return false;
        }
        // Once the channel has reported connected, the result is cached. After that only
        // isClosingFlag can turn this false.
        if (!isConnected && channel.isConnected()) {
            isConnected = channel.isConnected();
        }
        return isConnected;
    }

    @Override
    public IRequestHandler getRequestHandler() {
        return requestHandler;
    }

    @Override
    public IOrphanResponseHandler getOrphanRequestHandler() {
        return orphanRequestHandler;
    }

    @Override
    public void setOrphanRequestHandler(final IOrphanResponseHandler orphanRequestHandler) {
        this.orphanRequestHandler = orphanRequestHandler;
    }

    @Override
    public IDataBuffer sendReceive(final IProtocolByteMarshallable msg, final int respTimeout) throws HMIInvalidMessageException,
            HMIInterruptedMessageException, HMICommunicationException {
        // Create synchronous handler
        final SynchronousResponseHandler respHandler = new SynchronousResponseHandler();

        // Send message and wait for response
        asyncSend(msg, false /* ackExpected */, true /* responseExpected */, -1 /* ackTimeout */, respTimeout, respHandler);
        respHandler.waitOn();
        return respHandler.getResponse();
    }

    @Override
    public void asyncSend(final IProtocolByteMarshallable msg, final boolean ackExpected,
            final boolean responseExpected, final int ackTimeout, final int respTimeout, final IResponseHandler respHandler) {
        // If the connection is closing, exception the message
        if (isClosingFlag) {
            if (respHandler != null) {
                respHandler.handleException(this, new HMIInterruptedMessageException(CLOSED_CHANNEL, false));
            }
            return;
        }

        // Refactoring of pattern testing, expiration date building and dispatching depending of the environment
        // test of timeout is repeated for (ackExpirationDate != 0 || responseExpirationDate != 0, it could be factorized
        // but remove clarity of the code
        final boolean withAckTimeout = ackExpected && ackTimeout != -1;
        final boolean withRespTimeout = responseExpected && respTimeout != -1;
        final boolean withTimeout = withAckTimeout || withRespTimeout;
        final boolean withGarbageSvc = withTimeout && (garbageService != null);
        // The reference time is read only when a timeout is used. Dates are System.nanoTime based,
        // for example refDate + 5000 ms gives refDate + 5 000 000 000 ns.
        final long refDate = withTimeout ? System.nanoTime() : 0L;

        final long ackExpirationDate = withAckTimeout ? refDate + NANOSECONDS.convert(ackTimeout, MILLISECONDS) : 0L;
        final long respExpirationDate = withRespTimeout ? refDate + NANOSECONDS.convert(respTimeout, MILLISECONDS) : 0L;

        Object msgKey = null;
        GarbageableRequest req = null;
        long msgSeq = -1;

        // Compute MsgSeq and store response handler in Garbageable Request Queue. Do it under lock to guarantee queue
        // index won't be revoked and reused before all operations have completed. In order to reduce lock time, the
        // message is written to buffer in another unlocked area.
        GarbageableRequestQueue queue = null;
        try {
            sequenceLock.lock();
            try {
                if (isClosingFlag) {
                    if (respHandler != null) {
                        respHandler.handleException(this, new HMIInterruptedMessageException(CLOSED_CHANNEL, false));
                    }
                    return;
                }
                msgSeq = getNextMsgSeq(1);
                queue = current;
            } finally {
                sequenceLock.unlock();
            }
            msgKey = getMsgKey(msgSeq);
            // The slot is filled outside the lock. Because current was read under the lock and the
            // queue cannot be dropped while it is current or still missing removals, the index
            // stays valid.
            req = new GarbageableRequest(this, ackExpirationDate, respExpirationDate, respHandler, msgSeq, ackExpected, responseExpected, ackTimeout, respTimeout,
                    msg);
            queue.add(req, (int) msgSeq);
            // A request expecting neither a response nor an ack is unregistered right away, because
            // nothing will arrive to remove it; one expecting only an ack is removed by handleAck.
            // It still reaches its handler through the request object passed to write.
            if (!responseExpected && !ackExpected) {
                // Nobody will ever unregister the response handler, do it now
                removeGarbageableRequest((int) msgSeq);
            }
            // The message key is handed over before the bytes are buffered, so the handler knows
            // it even if the response arrives immediately.
            if (respHandler != null) {
                // The user code may need the MsgKey to be set for making its job, otherwise there is a dead lock.
                respHandler.handleMsgKey(msgKey);
            }
            // The request's expiration date, the earlier of the two dates in use, limits the wait for
            // buffer space.
            write(req, msgSeq, req.getExpirationDateInNanos(), withTimeout);
        } catch (final HMIInvalidMessageException e) {
            // Finalize the response
            removeGarbageableRequest((int) msgSeq);
            if (req != null) {
                req.handleException(this, e);
            }
            return;
        } catch (final HMIInterruptedMessageException e) {
            // Finalize the response
            removeGarbageableRequest((int) msgSeq);
            if (req != null) {
                req.handleException(this, e);
            }
            return;
        }
        // Only requests with a timeout are handed to the garbage service, which calls garbage()
        // when they expire.
        if (withGarbageSvc) {
            // Add the message handler to the GC service.
            garbageService.add(req);
        }
    }

    @Override
    public void asyncSend(final List<IMessage> messages) {
        // Refactoring of pattern testing, expiration date building and dispatching depending of the environment
        // test of timeout is repeated for (ackExpirationDate != 0 || responseExpirationDate != 0, it could be factorized
        // but remove clarity of the code
        if (isEmpty(messages)) {
            return;
        }
        // A single message takes the simpler path, with per-message buffer waiting and timeouts.
        if (messages.size() == 1) {
            final IMessage message = messages.get(0);
            asyncSend(message.getMessgae(), message.hasAckExpected(), message.hasResponseExpected(), message.getAckTimeout(), message.getResponseTimeout(),
                    message.getResponseHandler());
            return;
        }

        // If the connection is closing, exception the message
        if (isClosingFlag) {
            for (final IMessage message : messages) {
                if (message.getResponseHandler() != null) {
                    message.getResponseHandler().handleException(this, new HMIInterruptedMessageException(CLOSED_CHANNEL, false));
                }
            }
            return;
        }

        // Compute MsgSeq and store response handler in Garbageable Request Queue. Do it under lock to guarantee queue
        // index won't be revoked and reused before all operations have completed. In order to reduce lock time, the
        // message is written to buffer in another unlocked area.
        long msgSeq = -1;
        GarbageableRequestQueue queue = null;
        try {
            sequenceLock.lock();
            try {
                if (isClosingFlag) {
                    for (final IMessage message : messages) {
                        if (message.getResponseHandler() != null) {
                            message.getResponseHandler().handleException(this,
                                    new HMIInterruptedMessageException(CLOSED_CHANNEL, false));
                        }
                    }
                    return;
                }
                msgSeq = getNextMsgSeq(messages.size());
                queue = current;
            } finally {
                sequenceLock.unlock();
            }
        } catch (final HMIInterruptedMessageException e) {
            for (int index = 0; index < messages.size(); index++) {
                if (messages.get(index).getResponseHandler() != null) {
                    messages.get(index).getResponseHandler().handleException(this, e);
                }
            }
            return;
        }

        // Dispatch messages on the socket
        final List<GarbageableRequest> requests = new ArrayList<GarbageableRequest>();
        // All requests of the batch are marshalled into the buffer in one put, so they are
        // buffered together or not at all.
        final IByteMarshallable multiMessages = new IByteMarshallable() {
            @Override
            public void unmarshal(final IDataBuffer buffer) throws MarshallingException {
                // do nothing
            }

            @Override
            public void marshal(final DataBuffer buffer) throws MarshallingException {
                for (final GarbageableRequest r : requests) {
                    r.marshal(buffer);
                }
            }
        };
        for (int index = 0; index < messages.size(); index++) {
            final IMessage message = messages.get(index);
            final boolean withAckTimeout = message.hasAckExpected() && message.getAckTimeout() != -1;
            final boolean withRespTimeout = message.hasResponseExpected() && message.getResponseTimeout() != -1;
            final boolean withTimeout = withAckTimeout || withRespTimeout;
            final boolean withGarbageSvc = withTimeout && garbageService != null;
            final long refDate = withTimeout ? System.nanoTime() : 0L;

            final long ackExpirationDate = withAckTimeout ? refDate + NANOSECONDS.convert(message.getAckTimeout(), MILLISECONDS) : 0L;
            final long respExpirationDate = withRespTimeout ? refDate + NANOSECONDS.convert(message.getResponseTimeout(), MILLISECONDS) : 0L;
            // The earlier reservation may have been clamped at the end of its batch (see
            // getNextMsgSeq). Once msgSeq reaches the batch limit, the messages not yet numbered,
            // messages.size() - index of them, are reserved again under the lock, and numbering
            // continues in the new current queue.
            if (msgSeq >= queue.maxIndex) {
                sequenceLock.lock();
                try {
                    try {
                        // If the connection started closing between the two reservations, every
                        // message must be failed exactly once. Requests already built are removed
                        // from the queue and failed through their GarbageableRequest. The rest are
                        // failed directly on their response handler.
                        if (isClosingFlag) {
                            GarbageableRequest req = null;
                            for (int i = 0; i < messages.size(); i++) {
                                if (i < requests.size()) {
                                    req = requests.get(i);
                                    removeGarbageableRequest((int) req.msgSeq);
                                    req.handleException(this, new HMIInterruptedMessageException(CLOSED_CHANNEL, false));
                                } else {
                                    if (messages.get(i).getResponseHandler() != null) {
                                        messages.get(i).getResponseHandler()
                                                .handleException(this, new HMIInterruptedMessageException(CLOSED_CHANNEL, false));
                                    }
                                }
                            }
                            return;
                        }
                        msgSeq = getNextMsgSeq(messages.size() - index);
                        queue = current;
                    } finally {
                        sequenceLock.unlock();
                    }
                } catch (final HMIInterruptedMessageException e) {
                    GarbageableRequest req = null;
                    for (int i = 0; i < messages.size(); i++) {
                        if (i < requests.size()) {
                            req = requests.get(i);
                            removeGarbageableRequest((int) req.msgSeq);
                            req.handleException(this, e);
                        } else if (messages.get(i).getResponseHandler() != null) {
                            messages.get(i).getResponseHandler().handleException(this, e);
                        }
                    }
                    return;
                }
            }

            final Object msgKey = getMsgKey(msgSeq);
            final GarbageableRequest req = new GarbageableRequest(this, ackExpirationDate, respExpirationDate, message.getResponseHandler(), msgSeq, message.hasAckExpected(),
                    message.hasResponseExpected(), message.getAckTimeout(), message.getResponseTimeout(), message.getMessgae());

            // Store message before sending it
            queue.add(req, (int) msgSeq);

            if (!message.hasResponseExpected() && !message.hasAckExpected()) {
                // Nobody will ever unregister the response handler, do it now
                removeGarbageableRequest((int) msgSeq);
            }
            if (message.getResponseHandler() != null) {
                // The user code may need the MsgKey to be set for making its job, otherwise
                // there is a dead lock.
                message.getResponseHandler().handleMsgKey(msgKey);
            }
            if (withGarbageSvc) {
                // Add the message handler to the GC service.
                garbageService.add(req);
            }

            // Add it to the list of written messages
            requests.add(req);
            msgSeq++;
        }
        try {
            // The batch is buffered with no expiration date, so it waits for buffer space until it
            // fits or the connection closes.
            write(multiMessages, msgSeq, 0, false);
            return;
        } catch (final HMIInvalidMessageException e) {
            GarbageableRequest req = null;
            // Reason 5 means the combined batch is too long for the buffer. Each request is then
            // written on its own, and only the ones that still fail are reported.
            if (e.getReason() == TOO_LONG_MSG_REASON_CODE) {
                // One of the message is too long, avoid to write all of them
                for (int index = 0; index < messages.size(); index++) {
                    req = requests.get(index);
                    try {
                        write(req, msgSeq, 0, false);
                    } catch (final HMIInvalidMessageException e1) {
                        // Fail the message and continue flushing the rest
                        removeGarbageableRequest((int) req.msgSeq);
                        req.handleException(this, e1);
                    } catch (final HMIInterruptedMessageException e1) {
                        // Just fail the message
                        removeGarbageableRequest((int) req.msgSeq);
                        req.handleException(this, e1);
                    }
                }
            } else {
                for (int index = 0; index < messages.size(); index++) {
                    req = requests.get(index);
                    removeGarbageableRequest((int) req.msgSeq);
                    req.handleException(this, e);
                }
            }
        } catch (final HMIInterruptedMessageException e) {
            GarbageableRequest req = null;
            for (int index = 0; index < messages.size(); index++) {
                req = requests.get(index);
                removeGarbageableRequest((int) req.msgSeq);
                req.handleException(this, e);
            }
            // Nobody will ever call it back, just remove this request from the list
        }
    }

    @Override
    public void reply(final IProtocolByteMarshallable resp, final long msgSeq, final int timeout) throws HMICommunicationException,
            HMIInvalidMessageException, HMIInterruptedMessageException {
        replyNow(new ConnectionResponse(this, resp, msgSeq), msgSeq, timeout, 1);
    }

    @Override
    public void reply(final HMIInvalidMessageException ex, final long msgSeq, final int timeout) throws HMICommunicationException,
            HMIInterruptedMessageException {
        // Reason 0 marks an unexpected failure in local code, so it is also logged before being
        // sent.
        if (ex.getReason() == UNKNOWN_REASON_CODE) {
            if (location.isWritable(ERROR)) {
                location.error("An unsupported exception occurred into the barbus layer : {0}", new Object[] { ex.getMessage() });
            }
            if (location.isWritable(PATH)) {
                location.catching("reply()", ex);
            }
        }

        try {
            replyNow(new ErrorMessage(this, msgSeq, ex), msgSeq, timeout, 1);
        } catch (final HMIInvalidMessageException ime) {
            throw new HMICommunicationException(UNSUPPORTED_FAILURE, "Unable to build acknowledgment message, implementation failure");
        }
    }

    @Override
    public void reply(final List<IReplyResponse> responses, final List<IReplyException> exceptions) throws HMICommunicationException, HMIInvalidMessageException,
            HMIInterruptedMessageException {
        int size = 0;
        // Exceptions are reported whenever present. Responses alone return early only when both
        // lists are empty.
        if (!isEmpty(exceptions)) {
            for (final IReplyException exception : exceptions) {
                if (exception.getException().getReason() == UNKNOWN_REASON_CODE) {
                    if (location.isWritable(ERROR)) {
                        location.error("An unsupported exception occurred into the barbus layer : {0}", new Object[] { exception.getException().getMessage() });
                    }
                    if (location.isWritable(PATH)) {
                        location.catching("reply()", exception.getException());
                    }
                }
            }
            size += exceptions.size();
        } else if (isEmpty(responses)) {
            return;
        }

        if (!isEmpty(responses)) {
            size += responses.size();
        }
        try {
            // One batch message carries all responses and errors. size tells pendingRequestCount
            // how many answered requests it covers.
            replyNow(new ConnectionResponses(this, responses, exceptions), -1, -1, size);
        } catch (final HMIInvalidMessageException ime) {
            // When the batch is too long, each response and each error is sent on its own. One that
            // still cannot be sent is replaced by a reason 12 error for its sequence. The batch
            // already counted its replies, so the count is given back first, and again for a
            // reply that failed before its reason 12 error.
            if (ime.getReason() == TOO_LONG_MSG_REASON_CODE) {
                notifyNewResponse(-size);
                if (!isEmpty(responses)) {
                    for (final IReplyResponse response : responses) {
                        try {
                            replyNow(new ConnectionResponse(this, response.getResponse(), response.getMessageSequence()), response.getMessageSequence(),
                                    response.getTimeout(), 1);
                        } catch (final HMIInvalidMessageException e) {
                            notifyNewResponse(-1);
                            reply(new HMIInvalidMessageException(TOO_LONG_RSP_REASON_CODE, e), response.getMessageSequence(),
                                    response.getTimeout());
                        }
                    }
                }
                if (!isEmpty(exceptions)) {
                    for (final IReplyException exception : exceptions) {
                        try {
                            replyNow(new ErrorMessage(this, exception.getMessageSequence(), exception.getException()),
                                    exception.getMessageSequence(), exception.getTimeout(), 1);
                        } catch (final HMIInvalidMessageException e) {
                            notifyNewResponse(-1);
                            reply(new HMIInvalidMessageException(TOO_LONG_RSP_REASON_CODE, e), exception.getMessageSequence(),
                                    exception.getTimeout());
                        }
                    }
                }
            } else {
                throw ime;
            }
        }
    }

    @Override
    public void ack(final long msgSeq, final int timeout) throws HMICommunicationException, HMIInterruptedMessageException {
        try {
            replyNow(new Ack(this, msgSeq), msgSeq, timeout, 1);
        } catch (final HMIInvalidMessageException ime) {
            throw new HMICommunicationException(UNSUPPORTED_FAILURE, "Unable to build acknowledgment message, implementation failure");
        }
    }

    @Override
    public String getConnectionInfo(final IConnection.ConnectionInfoKey informationKey) {
        if (informationKey == null) {
            throw new IllegalArgumentException("informationKey must not be null");
        }
        return connectionInfos.get(informationKey);
    }

    @Override
    public void finishClose(final int closingTimeout) {
        int timeout = closingTimeout;
        closingLock.lock();
        try {
            if (!isClosingFlag) {
                isClosingFlag = true;
            }
            // A timeout of 0 is turned into 1 ms, so pending responses are still awaited briefly.
            // A negative timeout skips the wait for pending responses, but pending incoming
            // requests are still awaited.
            if (closingTimeout == 0) {
                timeout = 1;
            }
            // hasPendingResponse counts requests still registered in the garbageable queues.
            // hasPendingRequest counts received requests not yet answered through replyNow.
            if ((timeout > 0 && hasPendingResponse()) || hasPendingRequest()) {
                // A request is waiting, we must wait until it is completed of interrupted
                try {
                    if (location.isWritable(DEBUG)) {
                        location.debug("At least one request is pending, wait until it is completed or interrupted.", new Object[0]);
                    }
                    // The wait ends early only if closingCondition is signalled. In any case
                    // closeNow runs afterwards.
                    closingCondition.await(timeout, TimeUnit.MILLISECONDS);
                } catch (final InterruptedException ie) {
                    // we can ignore because we should anyway close the socket
                    Thread.currentThread().interrupt();
                }
            }
            closeNow();
        } finally {
            closingLock.unlock();
        }
    }

    @Override
    public void closeNow() {
        try {
            closingLock.lock();
            try {
                isClosingFlag = true;
                // Terminate waiting write process
                try {
                    // Clean the garbage queue and send exception if something
                    // remains waiting
                    final HMIInterruptedMessageException e = new HMIInterruptedMessageException(CLOSED_CHANNEL, true);

                    // Avoid deadlock
                    wBufLockFlush.lock();
                    try {
                        wBufConditionFlush.signalAll();
                    } finally {
                        wBufLockFlush.unlock();

                        readingLock.lock();
                        try {
                            // Every queue from last onward is walked, and every request still
                            // registered is failed with reason 3. GarbageableRequest reports only
                            // its first outcome, so a request completed elsewhere is not notified
                            // twice.
                            GarbageableRequestQueue next = last;
                            // Pointing last at current when no queue is marked as oldest keeps
                            // later lookups from starting at null.
                            if (last == null) {
                                last = current;
                            }
                            while (next != null) {
                                for (int index = next.fromIndex; index < next.maxIndex; index++) {
                                    final GarbageableRequest respHandler = next.remove(index);
                                    if (respHandler != null) {
                                        respHandler.handleException(this, e);
                                    }
                                }
                                next = next.next;
                            }
                        } finally {
                            readingLock.unlock();

                            // Close the read selector
                            if (readSelector != null) {
                                try {
                                    readSelector.close();
                                } catch (final IOException ignored) {
                                }
                            }
                        }
                    }
                } finally {
                    // Avoid dead lock
                    wBufLockFlush.lock();
                    try {
                        wBufConditionFlush.signalAll();
                    } finally {
                        wBufLockFlush.unlock();

                        // Close the write selector
                        if (writeSelector != null) {
                            try {
                                writeSelector.close();
                            } catch (final IOException ignored) {
                            }
                        }
                    }
                }

                if (channel != null) {
                    final Socket socket = channel.socket();
                    try {
                        if (socket.isInputShutdown() == false) {
                            socket.shutdownInput();
                        }
                    } catch (final IOException ignored) {
                    }
                    try {
                        if (socket.isOutputShutdown() == false) {
                            socket.shutdownOutput();
                        }
                    } catch (final IOException ignored) {
                    }
                    try {
                        channel.close();
                    } catch (final IOException ignored) {

                    }
                }
            } finally {
                // Ten permits are released so the flush thread wakes from acquire(), sees
                // isClosingFlag and finishes its final drain.
                wBufFlushLock.release(10);
                closingLock.unlock();
            }
        } finally {
            // Listeners and the garbage service are notified in the outermost finally, so this
            // happens even if shutting down the socket throws.
            fireConnectionClosed();
        }
    }

    @Override
    public Object attach(final Object key, final Object value) {
        return attachment.put(key, value);
    }

    @Override
    public Object attachment(final Object key) {
        return attachment.get(key);
    }

    @Override
    public void addConnectionReadListener(final IConnectionReadListener listener) {
        readListeners.add(listener);
    }

    /**
     * Send an error back to the remote. This API is used when an invalid request has been received from the remote.
     * This API cannot throw an exception because it has been designed to be called from handle request methods.
     * 
     * @param ex - the communication exception
     * @param msgSeq - the message sequence to reply
     * @param timeout - the timeout use the send the reply
     */
    private void muteReply(final HMIInvalidMessageException ex, final long msgSeq, final int timeout) {
        try {
            reply(ex, msgSeq, timeout);
        } catch (final HMIInterruptedMessageException ignored) {
            // Impossible to send
        } catch (final HMICommunicationException ignored) {
            // Impossible to send
        }
    }

    /**
     * Buffer a reply to be written to the remote.
     * 
     * @param resp the reply to write
     * @param msgSeq the message sequence of the reply
     * @param timeout the timeout in milliseconds, or -1 for none
     * @param nbResponse the number of responses contained in the reply
     * @throws HMICommunicationException
     * @throws HMIInvalidMessageException
     * @throws HMIInterruptedMessageException
     */
    private void replyNow(final IByteMarshallable resp, final long msgSeq, final int timeout, final int nbResponse) throws HMICommunicationException,
            HMIInvalidMessageException, HMIInterruptedMessageException {

        // The pending-request count is decreased before the reply is buffered, so a finishClose
        // waiting on it is not held up by a reply that fails to send.
        notifyNewResponse(nbResponse);

        // A timeout of -1 means no expiration. Otherwise it is converted from milliseconds to an
        // absolute nanoTime date.
        final long expirationDate = timeout != -1 ? System.nanoTime() + NANOSECONDS.convert(timeout, MILLISECONDS) : 0L;
        if (!channel.isOpen()) {
            throw new HMICommunicationException(CONNECTION_CLOSED, "The connection is closed");
        }
        try {
            putNow(resp, msgSeq, expirationDate, timeout != -1);
        } catch (final InterruptedException e) {
            throw new HMIInterruptedMessageException(INTERRUPTED_THREAD, false, e);
        }
    }

    /**
     * Internal method called on a specific thread which is pulling data from the socket.
     */
    private void internalRead() {
        // The thread reads until the connection closes. IO errors on select are only traced, and
        // the loop retries.
        while (isConnected()) {
            try {
                // Select and read from the socket if data are available in
                // order to deliver messages to the output queue
                readSelector.select();
                if (channel.handleRead()) {
                    // The channel is ready to read
                    readFromSocket();
                }
            } catch (final IOException ioe) {
                // Trace ioe and simply retry to read from the socket
                if (location.isWritable(PATH)) {
                    location.catching("internalRead()", ioe);
                }
            } catch (final NullPointerException npe) {
                // The channel has been closed
            }
        }
    }

    /**
     * Read the data from the socket. Those data can contain a part of a message or more than one message. This method
     * has exclusive access to the read buffer. Each time the method is called, it reads the data present into the
     * socket until nothing more is read or the connection must be closed.
     */
    private void readFromSocket() {
        // TODO increase protection of reads against multithreading.
        // Flag set to indicate that the socket must be close from inside this method based on an socket error.
        boolean mustBeClosed = false;
        int readBytes = 0;
        Object key = null;
        do {
            readingLock.lock();
            boolean isLocked = true;
            try {
                if (sensor != null) {
                    key = sensor.beforeRead();
                }
                // The limit is reset to capacity so the read can fill all the space after the
                // leftover bytes of a partial message kept by the previous compact().
                rBuf.limit(rBuf.capacity());
                try {
                    readBytes = channel.read(rBuf.getNestedBuffer());
                    if (readBytes == -1) {
                        if (location.isWritable(INFO)) {
                            location.info("The connection is closed by the remote ''{0}''.", new Object[] { connectionInfos.get(IConnection.ConnectionInfoKey.ID) });
                        }
                        mustBeClosed = true;
                    }
                } catch (final IOException e) {
                    if (location.isWritable(ERROR)) {
                        location.error("Socket read error. Reason is: ''{0}''", new Object[] { e.getMessage() });
                    }
                    if (location.isWritable(PATH)) {
                        location.catching("readFromSocket()", e);
                    }
                    mustBeClosed = true;
                }
                // After flip(), mark() records the start of the first unparsed message. Each
                // complete message read moves the mark forward, so reset() and compact() below
                // keep only the bytes of an incomplete trailing message for the next read.
                rBuf.flip();
                rBuf.mark();
                try {
                    if (location.isWritable(DEBUG)) {
                        location.debug("read [ source=\"{0}\", {1}].", new Object[] { channel.socket().getRemoteSocketAddress().toString(),
                                protocol.toString(rBuf) });
                    }
                    if (rBuf.limit() != 0) {
                        // Update timestamp
                        lastActivityTime = System.nanoTime();
                        try {
                            // readMessage returns true for each complete message it delivers. It
                            // returns false, or throws TooSmallBufferException, when the remaining
                            // bytes do not hold a whole message.
                            while (protocol.readMessage(rBuf, msgHandler, this, lastActivityTime)) {
                                rBuf.mark();
                            }
                        } finally {
                            try {
                                msgHandler.notifySocketIsEmpty(this);
                            } finally {
                                // The read listeners are notified once when the socket is empty, then unregistered.
                                for (final IConnectionReadListener l : readListeners) {
                                    l.notifySocketIsEmpty(this);
                                }
                                readListeners.clear();
                            }
                        }
                    }
                } catch (final BufferUnderflowException bue) {
                    MessageLogs.writeLog000017(channel.socket().getRemoteSocketAddress().toString(),
                            bue.getMessage() != null ? bue.getMessage() : "BufferUnderflowException '" + bue + "' without message");
                    if (location.isWritable(PATH)) {
                        location.catching("readFromSocket()", bue);
                    }
                } catch (final HMIInvalidProtocolException ipe) {
                    try {
                        reply(new HMIInvalidMessageException(INVALID_MESSAGE_FORMAT, true, "Message has an invalid "
                                + ipe.getInvalidHeaderName() + " field. Reason:" + ipe.getInvalidReason()), ipe.getMsgSeq(), -1);
                    } catch (final HMICommunicationException ce) {
                        // The socket is already closed, just report.
                        if (location.isWritable(WARNING)) {
                            location.warning("Unable to send incompatible protocol on connection {0}, communication failure occured",
                                    new Object[] { connectionInfos.get(IConnection.ConnectionInfoKey.ID) });
                        }
                        if (location.isWritable(PATH)) {
                            location.catching("readFromSocket()", ipe);
                            location.catching("readFromSocket()", ce);
                        }
                    } catch (final HMIInterruptedMessageException ime) {
                        // The socket is already closed, just report.
                        if (location.isWritable(WARNING)) {
                            location.warning("Unable to send incompatible protocol on connection {0}, interrupted message failure occured", new Object[] { connectionInfos
                                    .get(IConnection.ConnectionInfoKey.ID) });
                        }
                        if (location.isWritable(PATH)) {
                            location.catching("readFromSocket()", ipe);
                            location.catching("readFromSocket()", ime);
                        }
                    }
                    MessageLogs.writeLog000018(connectionInfos.get(IConnection.ConnectionInfoKey.ID),
                            ipe.getMessage() != null ? ipe.getMessage() : "HMIInvalidProtocolException '" + ipe + "' without message");
                    mustBeClosed = true;
                } catch (final HMIIncompatibleProtocolException e) {
                    MessageLogs.writeLog000019(connectionInfos.get(IConnection.ConnectionInfoKey.ID),
                            e.getMessage() != null ? e.getMessage() : "HMIIncompatibleProtocolException '" + e + "' without message");
                    mustBeClosed = true;
                } catch (final RuntimeException e) {
                    MessageLogs.writeLog000020(connectionInfos.get(IConnection.ConnectionInfoKey.ID), e.getMessage());
                    if (location.isWritable(PATH)) {
                        location.catching("readFromSocket()", e);
                    }
                } catch (final TooSmallBufferException e) {
                    // There isn't enough data in the receiving buffer to handle the expected message.
                    if (location.isWritable(PATH)) {
                        location.catching("readFromSocket()", e);
                    }
                    // The buffer should be expanded
                    if (e.getExpectedBufferSize() > rBuf.getMaxCapacity()) {
                        mustBeClosed = true;
                    } else {
                        if (!rBuf.expand(e.getExpectedBufferSize())) {
                            // Close the connection and discard all data in the buffer because we were not able to
                            // expand the buffer.
                            mustBeClosed = true;
                        }
                    }
                }
                // Whatever happened, the buffer goes back to the last complete-message mark and is
                // compacted. Unparsed bytes are kept at the front for the next read.
                rBuf.reset();
                rBuf.compact();
                if (mustBeClosed) {
                    // Unlock as soon as we know we must close the connection.
                    readingLock.unlock();
                    isLocked = false;
                    closeNow();
                    break;
                }
            } finally {
                if (isLocked) {
                    readingLock.unlock();
                }
                if (sensor != null) {
                    sensor.afterRead(readBytes, key);
                }
            }
        } while (readBytes > 0);
    }

    /**
     * Start to write into the socket. If no message is present into the write buffer, the thread will be forced to wait
     * an incoming data. The thread is woken up through the {@link #wBufFlushLock} semaphore. If the connection is not
     * closed, the writer waits on this semaphore and doesn't trigger busy looping if there is no message to send to
     * the remote node.
     */
    private void flush() {
        // TODO increase protection of write against multithreading.
        boolean running = true;
        do {
            // The flush thread owns the buffer swap while flushingStep is true. The flag is
            // checked again under wBufLockFlush because a writer in putNow may change it in
            // between. A flush buffer that still holds data, swapped in by putNow before this
            // thread first waited, is drained first so messages keep their order.
            if (flushingStep) {
                wBufLockFlush.lock();
                try {
                    if (flushingStep && wBufFlush.position() == 0) {
                        wBufLockToWait = wBufLockFlush;
                        wBufLockWrite.lock();
                        try {
                            // If writers have filled wBufWrite, the buffers are swapped and a
                            // permit is released so the next loop drains the new flush buffer
                            // without blocking. Otherwise flushingStep is cleared, and the next
                            // writer to buffer a message performs the swap in putNow.
                            if (wBufWrite.position() > 0) {
                                final DataBuffer wBuf = wBufWrite;
                                wBufWrite = wBufFlush;
                                wBufFlush = wBuf;
                                wBufFlushLock.release();
                            } else {
                                flushingStep = false;
                            }
                            // signal write buffer permits
                            if (nbWaiter > 0) {
                                wBufConditionWrite.signal();
                            }
                        } finally {
                            wBufLockToWait = null;
                            wBufLockWrite.unlock();
                        }
                    }
                } finally {
                    wBufLockFlush.unlock();
                }
            }
            // While the connection is open, the thread sleeps on the semaphore until a swap or
            // closeNow releases a permit, so it never busy-loops.
            if (!isClosingFlag) {
                try {
                    wBufFlushLock.acquire();
                } catch (final InterruptedException ignored) {
                }
            } else {
                // This is a last try to send when the remote node is closing
                if (isClosingFlag) {
                    running = wBufFlush.position() != 0;
                }
            }
            internalFlush();
        } while (running);

        // Wake up pending operations if flushing is closed
        wBufLockWrite.lock();
        try {
            wBufConditionWrite.signalAll();
        } finally {
            wBufLockWrite.unlock();
        }
    }

    /**
     * Flush the write channel. Never call this method into another thread without protecting it. This method should be
     * used only in {@link #flush()} method.
     */
    private void internalFlush() {
        boolean mustBeClosed = false;
        try {
            final DataBuffer wBuf = wBufFlush;
            while (wBuf.position() != 0) {
                // During closing, select() is skipped so the remaining bytes are written without
                // blocking on the selector, which closeNow closes.
                if (!isClosingFlag) {
                    try {
                        // Select and write on the socket if sufficient room is available
                        writeSelector.select();
                    } catch (final IOException ioe) {
                        if (location.isWritable(PATH)) {
                            location.catching("internalFlush()", ioe);
                        }
                        continue;
                    } catch (final NullPointerException npe) {
                        // The channel has been closed
                        continue;
                    }
                }
                // The buffer is in fill mode between writes. It is flipped for channel.write and
                // compacted afterwards, so the unwritten tail stays at the front and new
                // position() still counts the bytes left to send.
                wBuf.flip();
                try {
                    if (location.isWritable(DEBUG)) {
                        location.debug("send [ recipient=\"{0}\", {1}].", new Object[] { channel.socket().getRemoteSocketAddress().toString(),
                                protocol.toString(wBuf) });
                    }
                    int writtenByteCount = 0;
                    Object key = null;
                    try {
                        if (sensor != null) {
                            key = sensor.beforeWrite();
                        }
                        writtenByteCount = channel.write(wBuf.getNestedBuffer());
                        if (location.isWritable(DEBUG)) {
                            location.debug("''{0}'' bytes were written into the socket.", new Object[] { writtenByteCount });
                        }
                        // Nothing could be written to the socket, retry. The buffer goes back to fill
                        // mode first, so position() still counts the bytes to send.
                        if (writtenByteCount == 0) {
                            wBuf.compact();
                            continue;
                        }
                    } finally {
                        if (sensor != null) {
                            sensor.afterWrite(writtenByteCount, key);
                        }
                    }
                    wBuf.compact();
                } catch (final IOException e) {
                    MessageLogs
                            .writeLog000021(connectionInfos.get(IConnection.ConnectionInfoKey.ID), e.getMessage() == null ? "IOException " + e : e.getMessage());
                    // There is something wrong with the sending socket, close
                    // now.
                    if (location.isWritable(PATH)) {
                        location.catching("flush()", e);
                    }
                    // After a socket write error the pending bytes cannot be delivered. The buffer
                    // is emptied so the loop ends, and the connection is closed in the finally
                    // block.
                    wBuf.position(0);
                    wBuf.limit(0);
                    mustBeClosed = true;
                    break;
                }
            }
        } finally {
            // Close the connection after a write failure
            if (mustBeClosed) {
                closeNow();
            }
        }
    }

    private void notifyNewRequest() {
        pendingRequestCount.incrementAndGet();
    }

    private void notifyNewResponse(final int nbResponse) {
        pendingRequestCount.addAndGet(-nbResponse);
    }

    private boolean hasPendingRequest() {
        return pendingRequestCount.get() != 0;
    }

    private boolean hasPendingResponse() {
        closingLock.lock();
        try {
            return garbageableRequestSize() != 0;
        } finally {
            closingLock.unlock();
        }
    }

    private void write(final IByteMarshallable msg, final long msgSeq, final long expirationDate, final boolean timeout) throws HMIInvalidMessageException,
            HMIInterruptedMessageException {
        try {
            putNow(msg, msgSeq, expirationDate, timeout);
        } catch (final InterruptedException e) {
            throw new HMIInterruptedMessageException(INTERRUPTED_THREAD, false, e);
        }
    }

    /**
     * Buffer a message to be written by the flushing thread. While the write buffer is full, wait for space until the
     * expiration date (if any) is reached or the connection is closing.
     */
    private void putNow(final IByteMarshallable msg, final long msgSeq, final long expirationDate, final boolean timeout) throws InterruptedException,
            HMIInvalidMessageException, HMIInterruptedMessageException {
        long duration = 0L;
        // Wait until the flushing thread has finished swapping the buffers
        final ReentrantLock wLocalBufLockToWait = wBufLockToWait;
        if (wLocalBufLockToWait != null) {
            wLocalBufLockToWait.lock();
            wLocalBufLockToWait.unlock();
        }
        while (true) {
            wBufLockWrite.lock();
            try {
                if (isClosingFlag) {
                    throw new HMIInterruptedMessageException(CLOSED_CHANNEL, false);
                }
                boolean inBuf = false;
                if (put(msg)) {
                    if (location.isWritable(DEBUG)) {
                        location.debug("Message ''{0}'' has been buffered to be written.", new Object[] { msgSeq });
                    }
                    // While flushingStep is true, the flush thread owns the next swap, so a
                    // buffered message needs no further action here.
                    if (flushingStep) {
                        return;
                    }
                    inBuf = true;
                }
                // No flush is in progress. This writer swaps the write and flush buffers itself
                // and releases one permit to wake the flush thread. This happens even when the
                // message did not fit, so the full buffer gets drained and frees room.
                if (!flushingStep) {
                    // Swap the buffers and wake up the flushing thread
                    wBufLockFlush.lock();
                    try {
                        final DataBuffer wBuf = wBufWrite;
                        wBufWrite = wBufFlush;
                        wBufFlush = wBuf;
                        flushingStep = true;
                        wBufFlushLock.release();
                    } finally {
                        wBufLockFlush.unlock();
                    }
                    if (nbWaiter > 0) {
                        wBufConditionWrite.signal();
                    }
                }
                // A message that was buffered is done once the swap has been triggered. Only a
                // message that did not fit goes on to wait for space.
                if (inBuf) {
                    return;
                }
                if (location.isWritable(WARNING)) {
                    location.warning("The write buffer is full but message ''{0}'' has to be buffered.", new Object[] { msgSeq });
                }
                // With a timeout, the remaining wait is recomputed on each pass from the fixed
                // expiration date. Repeated wakeups therefore never extend the total wait, and
                // once the date has passed the message fails with reason 1.
                if (timeout) {
                    duration = expirationDate - System.nanoTime();
                    if (duration <= 0L) {
                        throw new HMIInterruptedMessageException(EXPIRED_RESPONSE_TIMEOUT, false);
                    }
                }
                try {
                    // nbWaiter counts writers blocked on wBufConditionWrite. Each waiter that
                    // leaves passes the signal on to the next one, so a single signal from the
                    // flush thread eventually wakes every waiting writer.
                    nbWaiter++;
                    if (location.isWritable(DEBUG)) {
                        location.debug("Wait for buffer space to write message ''{0}'' until ''{1}''.", new Object[] { msgSeq, new Date(expirationDate) });
                    }
                    if (duration > 0L) {
                        wBufConditionWrite.awaitNanos(duration);
                    } else {
                        wBufConditionWrite.await();
                    }
                } finally {
                    nbWaiter--;
                    if (nbWaiter > 0) {
                        wBufConditionWrite.signal();
                    }
                }
            } finally {
                wBufLockWrite.unlock();
            }
        }
    }

    /**
     * Marshal an object into the write buffer.
     * 
     * @param obj the object to marshal
     * @return false if the write buffer has not enough room for the object
     * @throws HMIInvalidMessageException if the object cannot be marshalled
     */
    private boolean put(final IByteMarshallable obj) throws HMIInvalidMessageException {
        final DataBuffer wBuf = wBufWrite;
        // The limit is opened to the full capacity and the position is marked, so that a marshal
        // stopped by BufferOverflowException can be rolled back with reset(). This leaves earlier
        // messages intact and no partial message bytes in the buffer.
        wBuf.limit(wBuf.capacity());
        wBuf.mark();
        try {
            try {
                final int pos = wBuf.position();
                obj.marshal(wBuf);
                if (location.isWritable(DEBUG)) {
                    final int limit = wBuf.limit();
                    final int newPos = wBuf.position();
                    wBuf.limit(newPos);
                    wBuf.position(pos);
                    location.debug("putMsgInBuffer [ recipient=\"{0}\", {1}].",
                            new Object[] { connectionInfos.get(IConnection.ConnectionInfoKey.ID), protocol.toString(wBuf) });
                    wBuf.position(newPos);
                    wBuf.limit(limit);
                } else if (location.isWritable(DEBUG)) {
                    location.debug("The connection ''{0}'' will be informed that bytes can be written into the socket.",
                            new Object[] { connectionInfos.get(IConnection.ConnectionInfoKey.ID) });
                }
            } catch (final MarshallingException e) {
                // The partial bytes of a message that cannot be marshalled are discarded before
                // the error is reported: reason 8 for a marshalling error, reason 5 when the
                // message is too long.
                wBuf.reset();
                throw new HMIInvalidMessageException(INVALID_MESSAGE_FORMAT, e);
            } catch (final TooLongMessageException e) {
                wBuf.reset();
                throw new HMIInvalidMessageException(TOO_LONG_MSG_REASON_CODE, e);
            }
            if (location.isWritable(DEBUG)) {
                location.debug("The connection ''{0}'' will be informed that bytes can be written into the socket.",
                        new Object[] { connectionInfos.get(IConnection.ConnectionInfoKey.ID) });
            }
            return true;
        } catch (final BufferOverflowException e) {
            // Not enough room, restore the buffer
            wBuf.reset();
            return false;
        }
    }

    private final static Object getMsgKey(final long msgSeq) {
        return Long.valueOf(msgSeq);
    }

    /**
     * Notify the opening of the connection to the listener
     */
    private final void fireConnectionOpened() {
        if (stateListener != null) {
            stateListener.isOpened(this);
        }
        if (garbageService != null) {
            // Start the garbage service
            garbageService.start();
        }
    }

    /**
     * Notify the closing of the connection to the listener.
     */
    private final void fireConnectionClosed() {
        // closeNow may run more than once; the closing is notified only the first time.
        if (!closedNotified.compareAndSet(false, true)) {
            return;
        }
        if (stateListener != null) {
            stateListener.isClosed(this);
        }
        if (garbageService != null) {
            // Stop the garbage service
            garbageService.stop();
        }
    }

    /**
     * Create a data buffer for writing or reading.
     * 
     * @param capacity
     * @param initialCapacity
     * @param capacityIncrement
     * @return the new buffer
     */
    private final static DataBuffer createBuffer(final int capacity, final int initialCapacity, final int capacityIncrement) {
        final DataBuffer buf = new DataBuffer(capacity, initialCapacity, capacityIncrement);
        // An empty buffer starts with limit and position at 0, in the fill state that put and read
        // expect.
        buf.limit(0);
        buf.position(0);
        return buf;
    }

    private final class Ack implements IByteMarshallable {
        private final Connection c;
        private final long msgSeq;

        private Ack(final Connection c, final long msgSeq) {
            this.c = c;
            this.msgSeq = msgSeq;
        }

        @Override
        public void marshal(final DataBuffer output) {
            // This response is dispatched with the protocol of the current connection.
            output.setWriteProtocol(messageProtocolVersion);
            c.protocol.writeAck(msgSeq, output);
        }

        @Override
        public void unmarshal(final IDataBuffer buffer) throws MarshallingException {
            // This method should not be called
            throw new UnsupportedOperationException();
        }
    }

    private final class ErrorMessage implements IByteMarshallable {
        private final Connection c;
        private final long msgSeq;
        private final HMIInvalidMessageException e;

        private ErrorMessage(final Connection c, final long msgSeq, final HMIInvalidMessageException e) {
            this.c = c;
            this.msgSeq = msgSeq;
            this.e = e;
        }

        @Override
        public void marshal(final DataBuffer output) throws TooLongMessageException, MarshallingException {
            // This response is dispatched with the protocol of the current connection.
            output.setWriteProtocol(messageProtocolVersion);
            c.protocol.writeError(msgSeq, e, output);
        }

        @Override
        public void unmarshal(final IDataBuffer buffer) throws TooLongMessageException, MarshallingException {
            // This method should not be called
            throw new UnsupportedOperationException();
        }
    }

    private final class ConnectionResponse implements IByteMarshallable {
        private final Connection c;
        private final long msgSeq;
        private final IProtocolByteMarshallable resp;

        private ConnectionResponse(final Connection c, final IProtocolByteMarshallable resp, final long msgSeq) {
            this.c = c;
            this.resp = resp;
            this.msgSeq = msgSeq;
        }

        @Override
        public void marshal(final DataBuffer output) throws TooLongMessageException, MarshallingException {
            // This response is dispatched with the protocol of the current connection.
            resp.setDefaultMessageProtocolVersion(messageProtocolVersion);
            c.protocol.writeResponse(msgSeq, resp, output);
        }

        @Override
        public void unmarshal(final IDataBuffer buffer) throws TooLongMessageException, MarshallingException {
            // This method should not be called
            throw new UnsupportedOperationException();
        }
    }

    private final class ConnectionResponses implements IByteMarshallable {
        private Connection c;
        private List<IReplyResponse> responses;
        private List<IReplyException> exceptions;

        private ConnectionResponses(final Connection c, final List<IReplyResponse> responses, final List<IReplyException> exceptions) {
            this.c = c;
            this.responses = responses;
            this.exceptions = exceptions;
        }

        @Override
        public void marshal(final DataBuffer output) throws TooLongMessageException, MarshallingException {
            if (!isEmpty(responses)) {
                for (final IReplyResponse response : responses) {
                    // This response is dispatched with the protocol of the current connection.
                    response.getResponse().setDefaultMessageProtocolVersion(messageProtocolVersion);
                    c.protocol.writeResponse(response.getMessageSequence(), response.getResponse(), output);
                }
            }
            if (!isEmpty(exceptions)) {
                output.setWriteProtocol(messageProtocolVersion);
                for (final IReplyException exception : exceptions) {
                    c.protocol.writeError(exception.getMessageSequence(), exception.getException(), output);
                }
            }
        }

        @Override
        public void unmarshal(final IDataBuffer buffer) throws TooLongMessageException, MarshallingException {
            // This method should not be called
            throw new UnsupportedOperationException();
        }
    }

    private final class GarbageableRequest implements IExpirable, IResponseHandler, IByteMarshallable {
        private final Connection c;
        private final long ackExpirationDate;
        private final long respExpirationDate;
        private final long msgSeq;
        private final boolean ack;
        private final boolean responseExpected;
        private final int ackTimeout;
        private final int respTimeout;
        private final IResponseHandler nestedHandler;
        private final IProtocolByteMarshallable msg;

        private GarbageableRequest(final Connection c, final long ackExpirationDate, final long respExpirationDate, final IResponseHandler nestedHandler,
                final long msgSeq, final boolean ack, final boolean responseExpected, final int ackTimeout, final int respTimeout, final IProtocolByteMarshallable msg) {
            this.c = c;
            this.ackExpirationDate = ackExpirationDate;
            this.respExpirationDate = respExpirationDate;
            this.nestedHandler = nestedHandler;
            this.msgSeq = msgSeq;
            this.ack = ack;
            this.responseExpected = responseExpected;
            this.ackTimeout = ackTimeout;
            this.respTimeout = respTimeout;
            this.msg = msg;
            this.isAcknowledged = false;
        }

        @Override
        public void handleMsgKey(final Object mesgKey) {
            // Nothing to do
        }

        @Override
        public void handleAck(final IConnection source) {
            isAcknowledged = true;

            // If only an acknowledgment timeout is in use, receiving the ack means the request can
            // no longer expire, so it leaves the garbage service.
            if (c.garbageService != null) {
                if ((!responseExpected || respTimeout == -1) && ackTimeout != -1) {
                    // There is an acknowledgment timeout and it will not expire
                    c.garbageService.remove(this);
                }
            }
            // A request with no expected response is finished once acknowledged, so its slot is
            // freed here.
            if (!responseExpected) {
                c.removeGarbageableRequest((int) msgSeq);
            }
            if (nestedHandler != null) {
                nestedHandler.handleAck(source);
            }
        }

        @Override
        public void handleException(final IConnection source, final HMIInvalidMessageException e) {
            // completed guarantees one final notification per request, whichever comes first among
            // response, error, expiry or close.
            synchronized (this) {
                // The result of the request is notified only once
                if (completed) {
                    return;
                }
                completed = true;
            }
            // Remove the response expectation into the garbage service but do not clear the socket queue.
            if (c.garbageService != null) {
                c.garbageService.remove(this);
            }
            if (nestedHandler != null) {
                nestedHandler.handleException(source, e);
            }
        }

        @Override
        public void handleException(final IConnection source, final HMICommunicationException e) {
            synchronized (this) {
                // The result of the request is notified only once
                if (completed) {
                    return;
                }
                completed = true;
            }
            // Remove the response expectation into the garbage service but do not clear the socket queue.
            if (c.garbageService != null) {
                c.garbageService.remove(this);
            }
            if (nestedHandler != null) {
                nestedHandler.handleException(source, e);
            }
        }

        @Override
        public void handleException(final IConnection source, final HMIInterruptedMessageException e) {
            synchronized (this) {
                // The result of the request is notified only once
                if (completed) {
                    return;
                }
                completed = true;
            }
            // Remove the response expectation into the garbage service but do not clear the socket queue.
            if (c.garbageService != null) {
                c.garbageService.remove(this);
            }
            if (nestedHandler != null) {
                nestedHandler.handleException(source, e);
            }
        }

        @Override
        public void handleResponse(final IConnection source, final IDataBuffer buf) {
            synchronized (this) {
                // The result of the request is notified only once
                if (completed) {
                    return;
                }
                completed = true;
            }
            // Remove the response expectation
            if (c.garbageService != null) {
                c.garbageService.remove(this);
            }
            if (nestedHandler != null) {
                // A response without a payload is reported as reason 8, meaning the server does
                // not handle this request.
                if (buf == null) {
                    // No response payload has been received for this request
                    nestedHandler.handleException(source, new HMIInvalidMessageException(INVALID_MESSAGE_FORMAT, true,
                            "This request is not managed by the server."));
                } else {
                    nestedHandler.handleResponse(source, buf);
                }
            }
        }

        public void garbage() {
            synchronized (this) {
                // The result of the request is notified only once
                if (completed) {
                    return;
                }
                completed = true;
            }
            // The expired slot is freed so a late response is treated as orphan.
            c.removeGarbageableRequest((int) msgSeq);

            if (nestedHandler != null) {
                // The request has expired, report whether an expected acknowledgment has not been received
                nestedHandler.handleException(c,
                        new HMIInterruptedMessageException(ack && ackTimeout != -1 && !isAcknowledged ? EXPIRED_ACK_TIMEOUT : EXPIRED_RESPONSE_TIMEOUT, true));
            }
        }

        public long getExpirationDateInNanos() {
            // When both timeouts are set, the request expires at the earlier date. Otherwise it
            // uses the only active one. A timeout is active only if its ack or response is
            // expected; the date of one that is not is 0.
            if (ack && ackTimeout != -1 && responseExpected && respTimeout != -1) {
                // Both timeout are active, we should take the most anticipated
                return Math.min(ackExpirationDate, respExpirationDate);
            }
            return ack && ackTimeout != -1 ? ackExpirationDate : respExpirationDate;
        }

        @Override
        public int hashCode() {
            // The hash is the low 32 bits of the expiration date in nanoseconds.
            return (int) getExpirationDateInNanos();
        }

        @Override
        public void marshal(final DataBuffer output) throws TooLongMessageException, MarshallingException {
            msg.setDefaultMessageProtocolVersion(messageProtocolVersion);
            c.protocol.writeRequest(msgSeq, ack, msg, output);
        }

        @Override
        public void unmarshal(final IDataBuffer buffer) {
            // This method should not be called
        }

        private boolean completed = false;
        private boolean isAcknowledged;
    }

    private static final class SynchronousResponseHandler implements IResponseHandler {

        @Override
        public void handleAck(final IConnection source) {
            // We don't care about that
        }

        @Override
        public void handleException(final IConnection source, final HMIInvalidMessageException e) {
            invalidMessageE = e;
            fireResponseReceived();
        }

        @Override
        public void handleException(final IConnection source, final HMICommunicationException e) {
            communicationFailureE = e;
            fireResponseReceived();
        }

        @Override
        public void handleException(final IConnection source, final HMIInterruptedMessageException e) {
            interruptedMessageE = e;
            fireResponseReceived();
        }

        @Override
        public void handleResponse(final IConnection source, final IDataBuffer buf) {
            response = buf;
            fireResponseReceived();
        }

        @Override
        public void handleMsgKey(final Object msgKey) {
            // We don't care about that
        }

        private IDataBuffer response;
        private HMIInvalidMessageException invalidMessageE;
        private HMICommunicationException communicationFailureE;
        private HMIInterruptedMessageException interruptedMessageE;
        private final CountDownLatch hasResponse = new CountDownLatch(1);

        public void waitOn() {
            try {
                // The waiting thread blocks until any outcome arrives. If it is interrupted, the
                // result is reason 2.
                hasResponse.await();
            } catch (final InterruptedException ignored) {
                interruptedMessageE = new HMIInterruptedMessageException(INTERRUPTED_THREAD, true);
            }
        }

        public IDataBuffer getResponse() throws HMIInvalidMessageException, HMIInterruptedMessageException, HMICommunicationException {
            // A response wins over any exception. Among exceptions, communication failure comes
            // first, then interruption, then invalid message. If none was set, null is returned.
            if (response != null) {
                return response;
            }
            if (communicationFailureE != null) {
                throw communicationFailureE;
            } else if (interruptedMessageE != null) {
                throw interruptedMessageE;
            } else if (invalidMessageE != null) {
                throw invalidMessageE;
            } else {
                return null;
            }
        }

        private void fireResponseReceived() {
            hasResponse.countDown();
        }
    }

    private static final class InternalMessageHandler implements IMessageHandler {
        private final Connection c;

        public InternalMessageHandler(final Connection c) {
            this.c = c;
        }

        @Override
        public void handleRequest(final long msgSeq, final boolean ack, final IDataBuffer input, final IConnection source, final IMessageProtocolVersion protocol,
                final long time) {

            // Without a request handler, every incoming request is answered with a reason 2 error.
            if (c.requestHandler == null) {
                // The connection is configured to not operate server request
                c.muteReply(new HMIInvalidMessageException(REQUESTS_ARE_FORBIDDEN_REASON_CODE, "Not configured to receive requests."), msgSeq, -1);
                return;
            }

            // Requests arriving during close are refused with reason 3 and never counted as
            // pending.
            if (c.isClosingFlag) {
                // The process on the remote node is stopped, reply with an error to the remote.
                c.muteReply(new HMIInvalidMessageException(CONNECTION_IS_CLOSING_REASON_CODE,
                        "The request has been rejected because the remote is closing."), msgSeq, -1);
                return;
            }

            try {
                // Message has been received
                c.notifyNewRequest();
                c.requestHandler.handleRequest(msgSeq, ack, input, source, protocol, time);
            } catch (final Throwable t) {
                // This kind of error is an issue in the code
                c.muteReply(
                        new HMIInvalidMessageException(UNKNOWN_REASON_CODE, "Uncaught exception on remote : " + t.toString(), t),
                        msgSeq, -1);
                // Errors are reported to the remote and then rethrown. Other throwables are only
                // reported.
                if (t instanceof Error) {
                    // Fatal error, transmit it to the container
                    throw (Error) t;
                }
            }
        }

        @Override
        public void handleResponse(final long msgSeq, final IDataBuffer input) {
            // Responses and errors free the slot. Acks only look it up, because a response may
            // still follow.
            final IResponseHandler respHandler = getResponseHandler(msgSeq, true);
            if (respHandler != null) {
                // The message was sent from this node. Notify the response.
                respHandler.handleResponse(c, input);
            } else if (getOrphanResponseHandler() != null) {
                // A special orphan handler is registered. Just delegate the notification to it.
                getOrphanResponseHandler().handleResponse(msgSeq, input);
            } else {
                // The response handler is not found, just forget the message.
                if (imhLocation.isWritable(WARNING)) {
                    imhLocation.warning("An orphan response has been received for the request ''{0}''.", new Object[] { msgSeq });
                }
            }
        }

        @Override
        public void handleAck(final long msgSeq) {
            final IResponseHandler respHandler = getResponseHandler(msgSeq, false);
            if (respHandler != null) {
                // The message was sent from this node. Notify the acknowledgment.
                respHandler.handleAck(c);
            } else if (getOrphanResponseHandler() != null) {
                // A special orphan handler is registered. Just delegate the notification to it.
                getOrphanResponseHandler().handleAck(msgSeq);
            } else {
                // The response handler is not found, just forget the message.
                if (imhLocation.isWritable(WARNING)) {
                    imhLocation.warning("An orphan response has been received for the request ''{0}''.", new Object[] { msgSeq });
                }
            }
        }

        @Override
        public void handleException(final long msgSeq, final HMIInvalidMessageException e) {
            final IResponseHandler respHandler = getResponseHandler(msgSeq, true);
            if (respHandler != null) {
                // The message was sent from this node. Notify the error.
                respHandler.handleException(c, e);
            } else if (getOrphanResponseHandler() != null) {
                // A special orphan handler is registered. Just delegate the notification to it.
                getOrphanResponseHandler().handleException(msgSeq, e);
            } else {
                // The response handler is not found, just forget the message.
                if (imhLocation.isWritable(WARNING)) {
                    imhLocation.warning("An orphan response has been received for the request ''{0}''.", new Object[] { msgSeq });
                }
            }
        }

        /**
         * Return the response handler registered for the message sequence.
         * 
         * @param msgSeq the message sequence
         * @param removeIfOk true to unregister the response handler
         * @return the response handler or null if none is registered
         */
        public IResponseHandler getResponseHandler(final long msgSeq, final boolean removeIfOk) {
            // The slot index is the low 32 bits of the sequence.
            getMsgKey(msgSeq);
            if (removeIfOk) {
                return c.removeGarbageableRequest((int) msgSeq);
            }
            return c.getGarbageableRequest((int) msgSeq);
        }

        public IOrphanResponseHandler getOrphanResponseHandler() {
            return c.getOrphanRequestHandler();
        }

        @Override
        public void notifySocketIsEmpty(final IConnection source) {
            if (c.requestHandler != null) {
                c.requestHandler.notifySocketIsEmpty(source);
            }
        }

        private static final ILocation imhLocation = Logger.getLogger().getLocation(NET, InternalMessageHandler.class);
    }

    private class GarbageableRequestQueue {
        private GarbageableRequestQueue(final int fromIndex, final int size) {
            this.fromIndex = fromIndex;
            maxIndex = fromIndex + size;
            queue = new GarbageableRequest[size];
        }

        private void add(final GarbageableRequest request, final int index) {
            // The queues form a chain ordered by fromIndex, and lookups walk it from the oldest
            // queue. An index outside every queue is silently ignored by add, and get and remove
            // return null for it.
            GarbageableRequestQueue n = this;
            while (n != null && index >= n.maxIndex) {
                n = n.next;
            }
            if (n != null && index >= n.fromIndex) {
                n.queue[index - n.fromIndex] = request;
                n.added.incrementAndGet();
            }
        }

        private GarbageableRequest get(final int index) {
            GarbageableRequestQueue n = this;
            while (n != null && index >= n.maxIndex) {
                n = n.next;
            }
            if (n != null && index >= n.fromIndex) {
                return n.queue[index - n.fromIndex];
            }
            return null;
        }

        private GarbageableRequest remove(final int index) {
            GarbageableRequestQueue n = this;
            while (n != null && index >= n.maxIndex) {
                n = n.next;
            }
            if (n != null && index >= n.fromIndex) {
                final GarbageableRequest result = n.queue[index - n.fromIndex];
                if (result != null) {
                    // removed counts only slots that actually held a request, so removing the same
                    // sequence twice does not count twice toward the emptiness check.
                    n.removed.incrementAndGet();
                }
                n.queue[index - n.fromIndex] = null;
                return result;
            }
            return null;
        }

        private boolean removeIfEmpty() {
            // A queue is dropped only when every one of its 10000 slots has been removed, it is
            // the oldest queue and it is not the queue still handing out numbers. last then moves
            // on to the next queue.
            if (removed.get() == queue.length && last == this && current != this) {
                last = next;
                return true;
            }
            return false;
        }

        private void setNext(final GarbageableRequestQueue next) {
            this.next = next;
        }

        private int size() {
            int base = 0;
            if (next != null) {
                base = next.size();
            }
            // The size is the number of added minus removed entries in this queue plus all later
            // ones. For example, 10000 added and 9998 removed here, plus 3 added and 1 removed
            // later, gives 4.
            return base + added.get() - removed.get();
        }

        private GarbageableRequestQueue next;
        private int fromIndex;
        private int maxIndex;
        private GarbageableRequest[] queue;

        private AtomicInteger added = new AtomicInteger();
        private AtomicInteger removed = new AtomicInteger();
    }

    /**
     * Return next message sequence and increment it. When thread safety is required, it is necessary to protect the
     * code which call this method and which are dependent on to the same sequence.
     * 
     * @param nbMessage the number of message sequences to reserve
     * @return the message sequence
     * @throws HMIInterruptedMessageException when connection is closing or closed
     */
    private final int getNextMsgSeq(final int nbMessage) throws HMIInterruptedMessageException {
        if (isClosingFlag) {
            // The sequence is handed out in batches of GARBAGEABLE_REQUEST_QUEUE_SIZE (10000)
            // slots, one GarbageableRequestQueue per batch. The caller must hold sequenceLock,
            // which is the closing lock, so a close can never run between reserving numbers and
            // reading current.
            throw new HMIInterruptedMessageException(CLOSED_CHANNEL, false);
        }
        final int i = globalMsgSeq;
        globalMsgSeq += nbMessage;
        // Wrap around to 0 on overflow
        if (globalMsgSeq < 0) {
            // If adding nbMessage pushes the counter past Integer.MAX_VALUE, it wraps to 0. Since
            // 0 % 10000 == 0, the next call opens a fresh queue starting at index 0.
            globalMsgSeq = 0;
        }
        // A new queue is opened only when the returned number falls exactly on a batch boundary,
        // for example i = 0, 10000 or 20000. The new queue covers [i, i + 10000) and is chained
        // after the previous current queue, so lookups walking from last still reach it.
        if (i % GARBAGEABLE_REQUEST_QUEUE_SIZE == 0) {
            // Next batch of message should be created
            final GarbageableRequestQueue next = new GarbageableRequestQueue(i, GARBAGEABLE_REQUEST_QUEUE_SIZE);
            if (current != null) {
                current.setNext(next);
            }
            current = next;
            if (last == null) {
                last = current;
            }
        } else if (globalMsgSeq >= current.maxIndex) {
            // The current batch is exhausted, the next call starts a new batch.
            globalMsgSeq = current.maxIndex;
        }
        return i;
    }

    /**
     * Remove a garbageable request from the queue and return it or null if the message sequence has not been found in
     * the queue. Older queues are dropped once all their requests have been removed.
     * 
     * @param index
     * @return a garbageable request or null if the request does not exist in the queue
     */
    private final GarbageableRequest removeGarbageableRequest(final int index) {
        if (last == null) {
            return null;
        }
        try {
            return last.remove(index);
        } finally {
            // Remove all older queues without entries
            while (last != null && last.removeIfEmpty()) {
            }
        }
    }

    /**
     * Get a garbageable request at the specified index or null if the request does not exist.
     * 
     * @param index
     * @return a garbageable request or null if the request does not exist in the queue
     */
    private final GarbageableRequest getGarbageableRequest(final int index) {
        if (last == null) {
            return null;
        }
        return last.get(index);
    }

    /**
     * Get the size of the queue.
     * 
     * @return the number of garbageable requests in the queue
     */
    private final int garbageableRequestSize() {
        if (last == null) {
            return 0;
        }
        return last.size();
    }

    private Map<Object, Object> attachment = new HashMap<Object, Object>();
    private Set<IConnectionReadListener> readListeners = new HashSet<IConnectionReadListener>();
    private final IMessageProtocol protocol;
    boolean isClosingFlag = false;

    private final InternalMessageHandler msgHandler;
    private final IRequestHandler requestHandler;
    private final IConnectionStateListener stateListener;
    private final SelectableSocketChannel channel;
    private final IMessageSensor sensor;
    private final DataBuffer rBuf;

    // Selectors used for waiting event on reading and writing on the socket
    private Selector writeSelector = null;
    private Selector readSelector = null;
    private Thread readThread;

    private DataBuffer wBufWrite;
    private DataBuffer wBufFlush;
    private ReentrantLock wBufLockWrite = new ReentrantLock();
    private ReentrantLock wBufLockFlush = new ReentrantLock();
    private ReentrantLock wBufLockToWait = null;
    private Semaphore wBufFlushLock = new Semaphore(0);
    private Condition wBufConditionWrite = wBufLockWrite.newCondition();
    private Condition wBufConditionFlush = wBufLockFlush.newCondition();
    private GarbageableRequestQueue current;
    private GarbageableRequestQueue last;
    private IOrphanResponseHandler orphanRequestHandler;
    private final GarbageService garbageService;
    private long lastActivityTime = System.nanoTime();
    private int globalMsgSeq;
    private final ReentrantLock closingLock = new ReentrantLock();
    /**
     * The sequence lock and the closing lock are the same lock. Reserving sequence numbers
     * therefore excludes closeNow and finishClose, and the isClosingFlag check made under it stays
     * valid until the unlock.
     */
    private final ReentrantLock sequenceLock = closingLock; // The sequence shares the closing lock
    private final ReentrantLock readingLock = new ReentrantLock();
    private final Condition closingCondition = closingLock.newCondition();
    private final AtomicInteger pendingRequestCount = new AtomicInteger(0);
    private final AtomicBoolean closedNotified = new AtomicBoolean(false);
    private final Map<IConnection.ConnectionInfoKey, String> connectionInfos;
    private boolean isConnected = false;
    private boolean flushingStep = false;
    private int nbWaiter = 0;

    private IMessageProtocolVersion messageProtocolVersion;

    /**
     * Each request queue holds this many consecutive sequence numbers.
     */
    private static final int GARBAGEABLE_REQUEST_QUEUE_SIZE = 10 * 1000;

    /**
     * The write buffers start at 1 MB and can grow in 64 KB steps up to 2 MB.
     */
    private static final int INITIAL_WRITE_BUFFER_SIZE = (int) Math.pow(1024, 2); // 1 MB
    private static final int MAX_WRITE_BUFFER_SIZE = (int) Math.pow(1024, 2) * 2; // 2 MB
    private static final int WRITE_BUFFER_INCREMENT = (int) convertStringToBytes("64k");

    /**
     * The read buffer starts at 1 MB and grows to a message's expected size, up to 2 MB.
     */
    private static final int INITIAL_READ_BUFFER_SIZE = (int) Math.pow(1024, 2); // 1 MB
    private static final int MAX_READ_BUFFER_SIZE = (int) Math.pow(1024, 2) * 2; // 2 MB
    private static final int READ_BUFFER_INCREMENT = (int) convertStringToBytes("64k");

    // Localization of the transport layer
    private static final ILocation location = Logger.getLogger().getLocation(NET, Connection.class);
}
