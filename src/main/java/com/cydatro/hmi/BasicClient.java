package com.cydatro.hmi;

import com.cydatro.hmi.protov1.ConnectionV1Factory;
import com.cydatro.logging.CoreTracingDomain;
import com.cydatro.logging.ILocation;
import com.cydatro.logging.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.spi.SelectorProvider;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An unique connection to a server.
 */
public class BasicClient implements IClient

{
    private enum State 
    {
        INITIALIZED, CONNECTION_PENDING, CONNECTED,
        REGISTERED, CLOSE_PENDING, CLOSED
    }

    /** The node to handle messages coming from the server. */
    private IRequestHandler requestHandler = null;

    /** The connection associated with this client*/
    private IConnection connection;
    
    /** The socket channel which is created by this client for creating connection */
    private SocketChannel channel;
    
    /** Lock for reentrancy on public methods of client */	
    private ReentrantLock connectionLock = new ReentrantLock();

    /** The signal used to wait for the connection/closing of the socket */
    private CountDownLatch connectionSignal;
    
    private State state;
    private final String hostname;
    private InetSocketAddress address;

    private InetSocketAddress bindPoint;
    
    private IOException _exception;
    
    private IAsynchronousIOInvocationCallback errorHandler = 
        new IAsynchronousIOInvocationCallback.CallbackErrorHandler()	
    {
    	public void handleError(IOException e)
    	{
    		connectionLock.lock();
            try
            {
            	_exception = e;
            	connectionSignal.countDown();
            	// Both counts are released so that a waiter in finishConnect wakes up on error,
            	// even if the connect step never ran.
            	connectionSignal.countDown();	// Releases both pending counts
            }
            finally
            {
            	connectionLock.unlock();
            }
    	};
    };
    
	private boolean postponedConnect = true;
    
    private Object attachment;
    private final ISocketChannelFactory socketChannelFactory;
    private Selector openConnectionSelector;
	/**
     * Constructs a client (which is not connected by default).
     * 
     * @param hostname The hostname of the server, or null in order to
     *            reach the local machine.
     * @param port The port of the server.
     * @param bindPoint The local address the socket is bound to.
     * @param socketChannelFactory The factory to decorate the socketChannel,
     *            particularly to set an SSL socketChannel instead of using the clear one.
     * @throws UnresolvedAddressException When the hostname or the port is invalid.
     */
    public BasicClient(String hostname,
                        int port, InetSocketAddress bindPoint, 
                        ISocketChannelFactory socketChannelFactory)
    {
        this.state = State.INITIALIZED;
        this.hostname = hostname;
        this.bindPoint = bindPoint;
        this.socketChannelFactory = socketChannelFactory;
         
        
        if ( hostname == null)
        	this.address = new InetSocketAddress(port);
        else
        	this.address = new InetSocketAddress(hostname, port);
        if (address.isUnresolved())
            throw new UnresolvedAddressException();
        
    }
    
    /**
	 * Retrieves the current attachment.  
	 * 
	 * @return The object currently attached to this client, or null
	 *         if there is no attachment
	 */
	public Object attachment() {
		return attachment;
	}

	/**
	 * Attaches the given object to this client.  
	 * 
	 * @param  att
	 *         The object to be attached; may be null 
	 *
	 * @return The previously-attached object, if any,
	 *         otherwise <tt>null</tt> 
	 */
	public Object attach(Object att) {
		Object tmp = attachment;
		attachment = att;
		return tmp;
	}
    
    /**
	 * Gets the time of the last response from the connection. It uses the 
	 * timestamp of the last activity of the connection to compute the result.
	 * 
	 * @return The time of the last activity, or 0 if the connection has not been initialised
	 * 
	 */
	public long getLastResponseTime() {
		if (connection != null)
			return connection.getLastActivityTime();
		else
			return 0;
	}
    
	public IConnection getConnection()
	{
		return connection;
	}

    /**
     * {@inheritDoc}
     */
    public InetSocketAddress getAddress()
    {
    	return address;
    }
    
    /**
     * {@inheritDoc}
     */
    public void setRequestHandler(IRequestHandler requestHandler)
    {
    	connectionLock.lock();
        try
        {
            if (state != State.INITIALIZED)
            {
                throw new IllegalStateException(
                        "The request handler cannot be set when " +
                        "this node is already connected.");
            }
        }
        finally
        {
        	connectionLock.unlock();
        }
        // The handler is assigned after the lock is released, so the state check and the
        // assignment are not atomic.
        this.requestHandler = requestHandler;
    }

    /**
     * <p>Indicates whether the client is connecting to the server or not.</p><br>
     * 
     * @return <code>true</code> if the client is connecting to 
     *         the server, <code>false</code> in all other cases
     */
    public boolean isConnectionPending()
    {
    	connectionLock.lock();
        try
        {
            return ( connection != null ) ? 
            		 connection.isConnectionPending() : false;
        }
    	finally
    	{
    		connectionLock.unlock();
    	}
    }

    /**
     * {@inheritDoc}
     */
    public boolean isConnected()
    {
    	connectionLock.lock();
        try
        {
	        return ( connection != null ) ? connection.isConnected() : false;
        }
    	finally
    	{
    		connectionLock.unlock();
    	}
    }

    /**
     * <p>Indicates whether the client is connected to the server or not.</p><br>
     * 
     * @return <code>true</code> if the client is connected to 
     *         the server, <code>false</code> in all other cases
     */
    public boolean unsynchronizedIsConnected()
    {
    	// The field is read once into a local so that a concurrent close cannot set it to null
    	// between the check and the call.
    	IConnection localConnection = connection;
    	
        return ( localConnection != null ) ? localConnection.isConnected() : false;
    }
    
    public void connect() throws IOException
    {
    	connectionLock.lock();
        try
        {
            if (state != State.INITIALIZED && state != State.CLOSED)
            {
                throw new IllegalStateException("This client "+getAddress()+
                                                " is already connected ("+
                                                state.toString()+")");
            }
            _exception = null;
            try
            {
            	// Two counts are released: one when the channel finishes connecting, one when the
            	// connection callback reports success or failure. finishConnect waits for both.
            	connectionSignal = new CountDownLatch(2);
            	channel = SocketChannel.open();
                channel.socket().setTcpNoDelay(true);
                channel.socket().setReceiveBufferSize(65536);
                channel.socket().setSendBufferSize(65536);
                channel.socket().bind(bindPoint);
                channel.configureBlocking(false);
                // A non-blocking connect usually returns false, and the connection is then
                // completed by a dedicated thread woken by OP_CONNECT.
                postponedConnect = ! channel.connect(address);
                state = State.CONNECTION_PENDING;
                if ( postponedConnect)
                	makeReadSelector();
                else
                	handleConnect();
            }
            catch (IOException e)
            {
                // Releasing the channel and selector here lets connect be called again, since
                // closing leaves the state CLOSED.
                closeNow();
                _exception = new IOException("Server \""+getAddress()+"\" cannot be contacted.");
                _exception.initCause(e);
                throw _exception;
            }
        }
        finally
        {
        	connectionLock.unlock();
        }
    }
    private static Object lock = new Object();
    private static int instanceCount=0;

	private IMessageSensor sensor;
    private void makeReadSelector() throws IOException
	{
    	connectionLock.lock();
    	try
    	{
	    	
			// A selector closed by close() is replaced, so that the new channel is registered.
			if (openConnectionSelector == null || ! openConnectionSelector.isOpen())
			{
				openConnectionSelector = SelectorProvider.provider().openSelector();
				RegistrableChannel.registerChannel(channel, openConnectionSelector, SelectionKey.OP_CONNECT);
			}
	        // Create thread dedicated to finishing the pending connection
	        Thread connectThread =  new Thread(
	        		new Runnable()
	        		{
	        			public void run()
						{
	        				boolean ok = false;
        					// The loop runs again only after an exception; a successful
        					// handleConnect returns at once.
        					while(! isConnected())
        					{
        						try
        						{
        							// The selector may already be closed by close(), and select
        							// would then fail, so it is skipped.
        							if ( openConnectionSelector.isOpen())
        								openConnectionSelector.select();
        							// This will end reading thread
        							handleConnect();
        							ok = true;
        							return;
        						}
        						catch (IOException ioe)
        						{
        							if ( location.isWritable(ILocation.LocationSeverity.PATH))
        								location.catching("internalRead()", ioe);
        						}
        						catch (NullPointerException npe)
        						{
        							// Ignored; may be thrown by selector.select()
        						}
        						
        					}
						}
	        		}
	        );
        	connectThread.setName("Client-connect-"+hostname+":"+address.getPort());
	        connectThread.start();
	    	
    	}
    	finally
    	{
    		connectionLock.unlock();
    	}
	}

    /**
     * {@inheritDoc}
     */
    public void finishConnect(int finishTimeout) throws IOException
    {
        connectionLock.lock();
        try
        {
        	// Once the client is closed, waiting would never end, so this returns quietly.
        	if ( state == State.CLOSED )
        		// Last state
        		return;
        	
            if ( state != State.CONNECTION_PENDING && 
            	 state != State.CONNECTED && 
            	 state != State.REGISTERED )
                throw new IllegalStateException("This client "+getAddress()+
                                                " has not been connected");
            assert (channel != null || _exception != null) :
            	"The method connect has to be invoked before this one.";
            if ( _exception != null)
            {
            	// As after the wait, the client is closed so that it can connect again.
            	IOException ioe = _exception;
            	closeNow();
            	throw ioe;
            }
        }
        finally
        {
        	connectionLock.unlock();
        }
        
        try
        {
           // A timeout of -1 means wait with no limit.
           if ( finishTimeout == -1 )
        	  connectionSignal.await();
           else
           {
        	   // A timeout throws without closing, so the caller decides whether to close the
        	   // client.
        	   if ( ! connectionSignal.await(finishTimeout, TimeUnit.MILLISECONDS))
        		   throw new IOException("Connection Failure - Cannot contact the " +
        		   							 "server because timeout has expired.");
        	}
        }
        catch (InterruptedException e)
        {
        	throw new IOException("Connection Failure", e);
        }
        
        // The lock is taken again after the wait, because the callbacks set _exception while the
        // lock is free.
        connectionLock.lock();
        try
        {
            if (null != _exception)
            {
                IOException ioe = _exception;
                // closeNow resets _exception to null, so it is kept in a local variable before
                // closing.
                closeNow();
                throw ioe;
            }
        }
        finally
        {
        	connectionLock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    public IDataBuffer sendReceive(final IByteMarshallable msg,
                                   int timeout)
        throws HMIInterruptedMessageException, HMIInvalidMessageException, 
        HMICommunicationException
    {
    	// Only a null connection is checked, so a closed connection that has not yet been cleared
    	// still receives the call.
    	IConnection localConnection = throwExceptionIfConnectionClosedOrNotConnectedYet();
    	if ( msg instanceof IProtocolByteMarshallable)
    		return localConnection.sendReceive((IProtocolByteMarshallable) msg, timeout);
    	else
	        return 
				localConnection.sendReceive(new IProtocolByteMarshallable()
											{
	    											private IMessageProtocolVersion protocol;

													public void marshal(DataBuffer dataBuffer) throws MarshallingException
													{
														msg.marshal(dataBuffer);
													}
			
													public void unmarshal(IDataBuffer dataBuffer) throws MarshallingException
													{
														msg.unmarshal(dataBuffer);
													}
												
												// From protocol interface
													public IMessageProtocolVersion getMessageProtocolVersion()
											                throws MarshallingException
											        {
											            return protocol;
											        }

			                                        public void setDefaultMessageProtocolVersion(IMessageProtocolVersion protocol)
			                                        {
			                                            this.protocol = protocol;
			                                        }
													
											} , 
									timeout);
        
    }

    /**
     * Sends the given messages asynchronously over the connection.
     */
    public void asyncSend( List<IMessage> messages)
    {
    	
    	IConnection localConnection;
    	try
    	{
    		localConnection = throwExceptionIfConnectionClosedOrNotConnectedYet();
    	}
    	catch ( HMICommunicationException e)
    	{
    		// Notify current response handler that exception occured
    		for ( IMessage message : messages)
    			message.getResponseHandler().handleException(connection, e);
    		return;
    	}
    		
    	localConnection.asyncSend(messages);
    }
    
    /**
     * {@inheritDoc}
     */
    public void asyncSend( final IByteMarshallable msg, 
    							   boolean ack, 
    							   int ackTimeout,
                                   int respTimeout,
                                   IResponseHandler respHandler)
    {
    	IConnection localConnection;
    	try
    	{
    		localConnection = throwExceptionIfConnectionClosedOrNotConnectedYet();
    	}
    	catch ( HMICommunicationException e)
    	{
    		// Notify current response handler that exception occured
    		respHandler.handleException(connection, e);
    		return;
    	}
    		
        if ( msg instanceof IProtocolByteMarshallable)
        	localConnection.asyncSend((IProtocolByteMarshallable) msg, ack, true, ackTimeout, respTimeout, respHandler);
        else
        {
	    	localConnection.asyncSend(new IProtocolByteMarshallable()
												    {
		    											private IMessageProtocolVersion protocol;

			                                            public void marshal(DataBuffer dataBuffer)
			                                                    throws MarshallingException
			                                            {
			                                                msg.marshal(dataBuffer);
			                                            }
			                                    
			                                            public void unmarshal(IDataBuffer dataBuffer)
			                                                    throws MarshallingException
			                                            {
			                                                msg.unmarshal(dataBuffer);
			                                            }
														
														// From protocol interface
														public IMessageProtocolVersion getMessageProtocolVersion()
												                throws MarshallingException
												        {
												            return protocol;
												        }

	                                                    public void setDefaultMessageProtocolVersion(IMessageProtocolVersion protocol)
	                                                    {
	                                                        this.protocol = protocol;
	                                                    }
														
												    } ,
		    							    	ack,
		    							    	true,
		    							    	ackTimeout,            
		    							        respTimeout,
		    							        respHandler);
        }
        
    }

    
    /**
     * {@inheritDoc}
     */
    public void reply(HMIInvalidMessageException e,
                      long msgSeq, 
                      int timeout)
        throws HMICommunicationException, HMIInvalidMessageException, 
        	HMIInterruptedMessageException
    {
    	throwExceptionIfConnectionClosedOrNotConnectedYet().reply(e, msgSeq, timeout);
    }

    /**
     * {@inheritDoc}
     */
    public void ack(int msgSeq, int timeout) throws HMICommunicationException,
        HMIInvalidMessageException, HMIInterruptedMessageException
    {
    	throwExceptionIfConnectionClosedOrNotConnectedYet().ack(msgSeq, timeout);
    }

    /**
     * @see com.cydatro.hmi.IClient#closeNow()
     */
    public void closeNow()
    {
    	connectionLock.lock();
        try
        {
	    	close();
	    	// A zero timeout is passed to finishClose, so that closing does not wait for pending
	    	// traffic to drain.
	    	finishClose(0);
        }
        finally
        {
        	connectionLock.unlock();
        }
    }
    
    public void close()
    {
    	connectionLock.lock();
        try
        {
        	// Only the state changes to CLOSE_PENDING here; finishClose moves it to CLOSED.
        	state = State.CLOSE_PENDING;
	    	// When a connection exists, closing it closes the channel, so the channel is only
	    	// closed directly before a connection has been built.
	    	if ( connection != null)
	    		connection.closeNow();
	    	else if (channel != null)
	    	{
	    		try
	    		{
					channel.close();
				}
	    		catch (IOException ignored)
				{
				}
	    	}
	    	if ( openConnectionSelector != null)
	    	{
	    		try
	    		{
	    			openConnectionSelector.close();
	    		}
	    		catch (IOException e)
	    		{
				}
	    	}
	    	channel = null;
	        connection = null;
        }
        finally
        {
        	connectionLock.unlock();
        }
    }

    public void finishClose(int timeout)
    {
        connectionLock.lock();
        try
        {
		    if ( connection!=null)
		    	connection.finishClose(timeout);
        }
        finally
        {
        	// The state is set in finally so the client reaches CLOSED even if the connection's
        	// finishClose throws.
        	state = State.CLOSED;
        	_exception = null;
        	connectionLock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
	public void handleConnect()
	{
	    connectionLock.lock();
		try
		{
		    if ( state != State.CONNECTION_PENDING)
		    	throw new IllegalStateException("Invalid client state ("+state+")");
		    
			try
			{	
				// finishConnect returns false while the connection is still in progress; nothing
				// changes then and the caller may retry.
				if (channel.finishConnect())
			    {
					IAsynchronousIOInvocationCallback connectionCallback =
					new IAsynchronousIOInvocationCallback()
					{
						
						public void handleSuccess()
						{
							onTerminate(null);
						}
			
						public void handleError(IOException e)
						{
							onTerminate(e);
						}
						
						private void onTerminate(IOException e)
						{
							connectionLock.lock();
							try
							{
								// The callback expects CONNECTED, which is set before the
								// connection is created and can therefore fire this callback.
								if ( state != State.CONNECTED)
							    	throw new IllegalStateException("Invalid client state ("+state+")");
								// Eventually pass through error state
								if ( e != null)
									_exception = e;
								state = State.REGISTERED;
								connectionSignal.countDown();
							}
							finally
							{
								connectionLock.unlock();
							}
						}
					};
			    	// The state must be CONNECTED before the connection is created, because its
			    	// callback checks for that state.
			    	state = State.CONNECTED;

		    		// Trigger the read/write engine.
			    	SelectableSocketChannel socketChannel = 
			    		socketChannelFactory.getSocketChannel(hostname, channel);

		    		connection = ConnectionV1Factory.newClientConnection(
					    				socketChannel,
					    				connectionCallback, 
					    				requestHandler,
                                        sensor);
		    		
			    	
			    	// This releases the first count; the callback releases the second one, moving
			    	// the state to REGISTERED.
			    	connectionSignal.countDown();
			    }
			}
			catch (Exception t)
			{
	            // Errors are stored and not thrown, and they are reported to the caller by
	            // finishConnect. Only causes that are not IOExceptions are chained.
	            _exception = new IOException("Server \""+getAddress()+"\" cannot be contacted.");
	            if ( ! (t instanceof IOException))
	            	_exception.initCause(t);
	            // Both counts are released, so that a waiter in finishConnect wakes up.
	            errorHandler.handleError(_exception);
			}
		}
		finally
		{
			connectionLock.unlock();
		}
  }
	
    /**
     * @see com.cydatro.hmi.IClient#asyncPing(int, com.cydatro.hmi.IResponseHandler)
     */
    public void asyncPing(int pingTimeout, IResponseHandler pingResponseHandler)
    {
    	// A ping is an empty message with acknowledgment, using the same timeout for the
    	// acknowledgment and the response.
    	asyncSend(pingMsg, true , pingTimeout, pingTimeout, pingResponseHandler);
    }
    
    private final IByteMarshallable pingMsg = 
    										new IByteMarshallable() 
												{
													public void marshal(DataBuffer dataBuffer)
															throws MarshallingException
													{
														// Empty - Nothing to do for the moment
													}
							
													public void unmarshal(IDataBuffer dataBuffer)
															throws MarshallingException
													{
														// Empty - Nothing to do for the moment
													}
												};
	
    
	private static final ILocation location =
		Logger.getLogger().getLocation(CoreTracingDomain.NET,
		BasicClient.class);
	public void setMessageSensor(IMessageSensor sensor)
	{
		this.sensor = sensor;
	}
    
	private IConnection throwExceptionIfConnectionClosedOrNotConnectedYet() throws HMICommunicationException
	{
		// The code 1 is used for every send on a closed or not yet connected client. The field is
		// read once and the connection returned, so a concurrent close cannot null it after the
		// check.
		IConnection localConnection = connection;
		if ( localConnection == null)
			throw new HMICommunicationException(
						        		HMICommunicationException.CONNECTION_CLOSED,
						        		"Connection is closed or not connected yet");
		return localConnection;
	}	
	
}
