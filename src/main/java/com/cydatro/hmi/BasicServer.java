package com.cydatro.hmi;

import com.cydatro.hmi.protov1.ConnectionV1Factory;
import com.cydatro.logging.CoreTracingDomain;
import com.cydatro.logging.ILocation;
import com.cydatro.logging.ILocation.LocationSeverity;
import com.cydatro.logging.Logger;
import com.cydatro.logging.MessageLogs;
import com.cydatro.util.Utilities;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A default implementation of a server.
 *
 */
public class BasicServer implements
        IServer {

    /** {@link IMessageSensor} instance, optional (may be <code>null</code>). */
    private IMessageSensor sensor = null;

    /**
     * A bridge used as {@link IConnectionStateListener} to manage automatically
     * the current simultaneous connection count of this server, forwarding each
     * notification to a next listener.
     */
    private static class SimultaneousConnectionManager implements
            IConnectionStateListener {

        /** Current simultaneous connection count. */
        private final AtomicInteger simultaneousConnectionCount;

        /** Next listener to warn for each notification (may be null). */
        private final IConnectionStateListener nextListener;

        /**
         * Creates a new instance of SimultaneousConnectionManager.
         *
         * @param simultaneousConnectionCount
         *            Current simultaneous connection count.
         * @param nextListener
         *            Next listener to warn (may be null).
         */
        public SimultaneousConnectionManager(
                final AtomicInteger simultaneousConnectionCount,
                final IConnectionStateListener nextListener) {
            // The counter is shared with the server rather than copied, so decrements here show up
            // in the server's limit check at once.
            super();
            this.simultaneousConnectionCount = simultaneousConnectionCount;
            this.nextListener = nextListener;
        }

        /** {@inheritDoc} */
        @Override
        public void isClosed(
                final IConnection connection) {
            // Every connection built in handleAccept gets this manager, so the count drops on each
            // close even when no limit is set. handleAccept raises it for every connection too, so
            // a limit set later starts from the connections really open.
            this.simultaneousConnectionCount.decrementAndGet();
            if (this.nextListener != null) {
                this.nextListener.isClosed(connection);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void isOpened(
                final IConnection connection) {
            // The count is not raised on open. handleAccept raises it before the connection
            // exists, so only the close side is handled here.
            if (this.nextListener != null) {
                this.nextListener.isOpened(connection);
            }
        }
    }

    /** Request handler to the messages coming from the socket. */
    private IRequestHandler requestHandler = null;

    /** Lock to avoid concurrent socket access */
    private final ReentrantLock connectionLock = new ReentrantLock();

    /** {@link #connectionLock} protected. Is the server 'listening' on address. */
    private boolean isListening = false;

    /** {@link #connectionLock} protected. Connection channel of the server. */
    private ServerSocketChannel channel;

    /** {@link #connectionLock} protected. Selector of the accept thread. */
    private Selector acceptSelector;

    /** {@link #connectionLock} protected. Port where the service is running. */
    private int port;

    /** {@link #connectionLock} protected. Address where the service is running. */
    private final String hostAddress;

    /** {@link #connectionLock} protected. Is the server socket closing */
    private boolean isClosingFlag = false;

    /**
     * {@link #connectionLock} protected. Manager of the connection state. It is
     * a composition of the state strategy and a manager of the current
     * connections count.
     */
    private IConnectionStateListener stateListener;

    /**
     * {@link #connectionLock} protected. Maximum simultaneous connection count
     * of this server.
     */
    private int maxSimultaneousConnectionCount = 0;

    /** {@link #connectionLock} protected. Current simultaneous connection count. */
    private final AtomicInteger openedConnectionCount = new AtomicInteger(0);

    /** Factory used to create new socket channels. */
    private final ISocketChannelFactory socketChannelFactory;

    /** Service name. */
    private final String serviceName;

    /** Must the garbage deserialization service be started ? */
    private final boolean withGarbageService;

    /** Shared trace Logger. */
    private static final ILocation location = Logger.getLogger().getLocation(CoreTracingDomain.NET, BasicServer.class);

    /**
     * Creates a new instance of Server. Invokes
     * {@link BasicServer#BasicServer(String, int, String, boolean, ISocketChannelFactory)}
     * with <code>withGarbageService==false</code>.
     *
     * @param hostAddress
     *            Host address of the server, Must not be null.
     * @param port
     *            Port of the server. Must be &gt;= 0.
     * @param serviceName
     *            the service name. Used as a prefix to identify the created
     *            threads. Must not be null, empty or composed of spaces
     * @param socketChannelFactory
     *            Factory used to create the socket channel. Must not be null.
     */
    public BasicServer(
            final String hostAddress,
            final int port,
            final String serviceName,
            final ISocketChannelFactory socketChannelFactory) {
        // The garbage deserialization service is off in this form.
        this(hostAddress, port, serviceName, false, socketChannelFactory);
    }

    /**
     * Creates a new instance of Server.
     *
     * @param hostAddress
     *            Host address of the server. Must not be null.
     * @param port
     *            Port of the server. Must be &gt;= 0.
     * @param serviceName
     *            the service name. Used as a prefix to identify the created
     *            threads. Must not be null, empty or composed of spaces
     * @param withGarbageService
     *            Must the garbage deserialization service be started ?
     * @param socketChannelFactory
     *            Factory used to create the socket channel. Must not be null.
     */
    public BasicServer(
            final String hostAddress,
            final int port,
            final String serviceName,
            final boolean withGarbageService,
            final ISocketChannelFactory socketChannelFactory) {
        super();
        // With assertions disabled, an empty name does not fail. The server falls back to a name
        // built from the address.
        assert !Utilities.isEmpty(serviceName) : "Server service name must not be empty";
        this.port = port;
        this.hostAddress = hostAddress;
        this.withGarbageService = withGarbageService;
        this.socketChannelFactory = socketChannelFactory;
        if (Utilities.isEmpty(serviceName)) {
            this.serviceName = "Server(" + this.getServerAddress(hostAddress, port) + ")";
        } else {
            this.serviceName = serviceName;
        }
    }

    /**
     * Defines the maximum simultaneous connection count of this server.<br>
     * If this maximum simultaneous connection count is reached and a new
     * connection arrives, the new connection is closed.
     *
     * @param connectionCount
     *            Maximum simultaneous connection count. Any negative value be
     *            considered as 0 (= no limit).
     */
    public void setMaxSimultaneousConnectionCount(
            final int connectionCount) {
        // Zero and any negative value both mean no limit, so -5 is stored as 0.
        this.maxSimultaneousConnectionCount = connectionCount <= 0 ? 0 : connectionCount;
    }

    /**
     * Returns the maximum simultaneous connection count of this server.<br>
     * If this maximum simultaneous connection count is reached and a new
     * connection arrives, the new connection is closed.
     *
     * @return The maximum simultaneous connection count of this server (0 means
     *         illimited).
     */
    public int getMaxSimultaneousConnectionCount() {
        return this.maxSimultaneousConnectionCount;
    }

    /**
     * Defines the connection state listener. This listener is called when the
     * connection state changed. It may inform another software layer of a
     * broken connection by example.
     *
     * @param listener
     *            The connection state listener (may be <code>null</code>).
     */
    public void setConnectionStateListener(
            final IConnectionStateListener listener) {
        this.stateListener = listener;
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        this.connectionLock.lock();
        try {
            // The flag is set before the socket closes, so the accept thread leaves its loop
            // instead of selecting again on a closed channel.
            this.isClosingFlag = true;
            try {
                if ((this.channel != null) && (this.channel.socket() != null)) {
                    this.channel.socket().close();
                    // A channel registered with a selector is only released once deregistered:
                    // closing the selector does that, frees the port and wakes the accept thread.
                    if (this.acceptSelector != null) {
                        this.acceptSelector.close();
                    }
                    // Clearing the channel lets accept() bind again later, and accept() clears
                    // isClosingFlag for its new accept thread.
                    this.channel = null;
                }
            } catch (final IOException e) {
                // nothing to do
            }
        } finally {
            this.connectionLock.unlock();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setRequestHandler(
            final IRequestHandler requestHandler) {
        this.requestHandler = requestHandler;
    }

    /** {@inheritDoc} */
    @Override
    public void accept() throws IOException {
        this.connectionLock.lock();
        try {
            // A second call while bound is refused, so only one accept thread exists per open
            // channel.
            if (this.channel != null) {
                throw new IOException("Server already bound");
            }
            if (this.isListening) {
                throw new IllegalStateException("This server is already listening on port " + this.port);
            }
            this.isClosingFlag = false;
            try {
                // The buffer size is set before bind so that it can apply to the connections this
                // socket accepts.
                this.channel = ServerSocketChannel.open();
                this.channel.socket().setReceiveBufferSize(65536);
                this.channel.socket().bind(this.getServerAddress(this.hostAddress, this.port));
                // With port 0 the system picks a free port. Storing it here means getPort() and
                // the thread name show the real port.
                if (this.port == 0) {
                    this.port = this.channel.socket().getLocalPort();
                }
                // The channel must be non-blocking before it is registered with a selector for
                // OP_ACCEPT.
                this.channel.configureBlocking(false);
                final Selector openConnectionSelector = SelectorProvider.provider().openSelector();
                this.acceptSelector = openConnectionSelector;
                RegistrableChannel.registerChannel(this.channel, openConnectionSelector, SelectionKey.OP_ACCEPT);

                // Thread to accept the incoming connections
                final Thread acceptThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // The flag is read without the lock, so the thread may make one more pass
                        // after close(). handleAccept checks the flag again under the lock.
                        while (!BasicServer.this.isClosingFlag) {
                            try {
                                openConnectionSelector.select();
                                // select() may return with nothing ready. handleAccept copes with
                                // that because accept() returns null on a non-blocking channel.
                                BasicServer.this.handleAccept();
                            } catch (final IOException ioe) {
                                if (BasicServer.location.isWritable(LocationSeverity.PATH)) {
                                    BasicServer.location.catching("internalRead()", ioe);
                                }
                            } catch (final NullPointerException npe) {
                                // Already closed
                            } catch (final ClosedSelectorException cse) {
                                // Closed by close(): this thread ends, even if a new accept() has
                                // cleared the closing flag for its own thread meanwhile.
                                return;
                            }
                        }
                    }
                });
                acceptThread.setName("Server-Accept-Connection-" + this.hostAddress + ":" + this.port);
                acceptThread.start();
                if (BasicServer.location.isWritable(LocationSeverity.INFO)) {
                    BasicServer.location.info("The server is listening on address ''{0}''.", new Object[] { this.channel.socket()
                            .getInetAddress()
                            .toString() });
                }
            } catch (final IOException e) {
                // Closing here releases a half-set-up socket. The lock is reentrant, so calling
                // close() while holding it is allowed.
                this.close();
                throw e;
            }
        } finally {
            this.connectionLock.unlock();
        }

    }

    /**
     * Returns the network address of the server.
     *
     * @param serverHostname
     *            Host address of the server.
     * @param serverPort
     *            Port of the server.
     *
     * @return Returns the network address of the server.
     */
    private final InetSocketAddress getServerAddress(
            final String serverHostname,
            final int serverPort) {
        // Only the fields are read, not the parameters. At every call the two hold the same
        // values, since the constructor sets the fields before it calls this method.
        if (Utilities.isEmpty(this.hostAddress)) {
            // local address is automatically selected
            return new InetSocketAddress(this.port);
        }
        return new InetSocketAddress(this.hostAddress, this.port);
    }

    /**
     * This method is called when a client tries to open a connection to the
     * server.
     */
    @Override
    @SuppressWarnings("boxing")
    public void handleAccept() {
        // The lock is held only for the flag check. Accepting and building the connection run
        // outside it, so close() is not blocked meanwhile.
        this.connectionLock.lock();
        try {
            if (this.isClosingFlag) {
                return;
            }
        } finally {
            this.connectionLock.unlock();
        }
        SocketChannel clientChannel = null;
        // Set while a slot is counted for this client and no connection gives it back yet.
        boolean slotHeld = false;
        try {
            clientChannel = this.channel.accept();

            if (clientChannel == null) {
                return;
            }

            final SocketChannel acceptedChannel = clientChannel; // variable
            // final

            // test max connections count
            if (this.maxSimultaneousConnectionCount > 0) {
                // The slot is reserved before the check, so two accepts running at once cannot
                // both slip past the limit. A refused connection gives its slot back in the
                // finally block.
                if (this.openedConnectionCount
                        .incrementAndGet() > this.maxSimultaneousConnectionCount) {
                    try {
                        if (clientChannel.socket().getInetAddress() != null
                                && clientChannel.socket().getInetAddress().getHostAddress() != null) {
                            MessageLogs.writeLog000013(clientChannel.socket().getInetAddress().getHostAddress(),
                                    BigDecimal.valueOf(this.maxSimultaneousConnectionCount));
                        }
                        clientChannel.close();
                    } finally {
                        this.openedConnectionCount.decrementAndGet();
                    }
                    return;
                }
            } else {
                this.openedConnectionCount.incrementAndGet();
            }
            slotHeld = true;

            // activate TCP/IP params
            clientChannel.socket().setTcpNoDelay(true);
            // 64 KiB buffers in both directions, the same size the server socket uses.
            clientChannel.socket().setReceiveBufferSize(65536);
            clientChannel.socket().setSendBufferSize(65536);
            // The connection layer needs a non-blocking channel so it can be driven by a selector.
            clientChannel.configureBlocking(false);

            // Create a Version1 Server connection
            final IConnectionStateListener currentStateListener = new SimultaneousConnectionManager(
                    this.openedConnectionCount, this.stateListener);

            if (BasicServer.location.isWritable(LocationSeverity.INFO)) {
                BasicServer.location.info("The client ''{0}'' is connected.", new Object[] { clientChannel.socket()
                        .getInetAddress()
                        .toString() });
            }

            // Asynchronous Channel Invocation Handler to handle connection
            // establish error
            final IAsynchronousIOInvocationCallback connectionCallback = new IAsynchronousIOInvocationCallback.CallbackErrorHandler() {

                @Override
                public void handleError(
                        final IOException e) {
                    // A copy of clientChannel is used because an anonymous class can only capture
                    // a final variable.
                    BasicServer.this.handleAcceptFailure(acceptedChannel, e);

                }
            };

            final SelectableSocketChannel socketChannel = this.socketChannelFactory.getSocketChannel(this.serviceName,
                    clientChannel);
            // From here the connection gives the slot back when it closes, even if it fails while
            // being built.
            slotHeld = false;
            ConnectionV1Factory.newServerConnection(socketChannel, currentStateListener,
                    this.withGarbageService, connectionCallback, this.requestHandler, this.sensor);

        } catch (final IOException ioe) {
            if (location.isWritable(LocationSeverity.PATH)) {
                location.catching("handleAccept()", ioe);
            }
            if (slotHeld) {
                this.openedConnectionCount.decrementAndGet();
            }
            // clientChannel may still be null if accept() itself failed. handleAcceptFailure then
            // logs "unknown".
            this.handleAcceptFailure(clientChannel, ioe);
        } catch (final OutOfMemoryError e) {
            if (location.isWritable(LocationSeverity.PATH)) {
                location.catching("handleAccept()", e);
            }
            final String addr;
            if (clientChannel != null) {
                // This path does not check getInetAddress for null the way handleAcceptFailure
                // does.
                addr = clientChannel.socket().getInetAddress().toString();
            } else {
                addr = "unknown";
            }
            MessageLogs.writeLog000015(addr, (e.getMessage() != null ? e.getMessage() : "OutOfMemoryError '" + e
                    + "' without message"));
            if (clientChannel != null) {
                try {
                    clientChannel.close();
                } catch (final IOException ignored) {
                    if (location.isWritable(LocationSeverity.PATH)) {
                        location.catching("handleAccept()", ignored);
                    }
                }
            }
            // The error is thrown again after logging and closing, so the accept thread does not
            // keep running as if nothing happened.
            throw e;
        }
    }

    /** {@inheritDoc} */
    @Override
    public int getPort() {
        // Port 0 means the system has not assigned a port yet, because accept() has not bound the
        // socket.
        if (this.port == 0) {
            throw new IllegalStateException();
        }
        return this.port;
    }

    /**
     * Defines the sensor to trace the client messages.
     *
     * @param sensor
     *            The sensor objet may be <code>null</code> (no sensor).
     */
    public void setMessageSensor(
            final IMessageSensor sensor) {
        this.sensor = sensor;
    }

    /**
     * Handles an exception raised during the allocation of a new socket.
     *
     * @param clientChannel
     *            Current request input stream.
     * @param ioe
     *            Exception to handle.
     */
    @SuppressWarnings("boxing")
    private void handleAcceptFailure(
            final SocketChannel clientChannel,
            final IOException ioe) {
        final String addr;
        // An unconnected socket has no remote address, so every part of the chain is checked
        // before it is read.
        if ((clientChannel != null) && (clientChannel.socket().getInetAddress() != null)
                && (clientChannel.socket().getInetAddress().getHostAddress() != null)) {
            addr = clientChannel.socket().getInetAddress().getHostAddress();
        } else {
            addr = "unknown";
        }
        MessageLogs
                .writeLog000014(addr, (ioe.getMessage() != null ? ioe.getMessage() : "IOException '" + ioe + "' without message"));
        if (clientChannel != null) {
            try {
                clientChannel.close();
            } catch (final IOException ignored) {
                if (location.isWritable(LocationSeverity.PATH)) {
                    location.catching("handleAccept()", ignored);
                }
            }
        }
    }
}
