package com.cydatro.hmi.mcast.server;

import com.cydatro.hmi.DataBuffer;
import com.cydatro.hmi.HMIIncompatibleProtocolException;
import com.cydatro.hmi.HMIInvalidMessageException;
import com.cydatro.hmi.HMIInvalidProtocolException;
import com.cydatro.hmi.IByteMarshallable;
import com.cydatro.hmi.IDataBuffer;
import com.cydatro.hmi.MarshallingException;
import com.cydatro.hmi.TooLongMessageException;
import com.cydatro.hmi.TooSmallBufferException;
import com.cydatro.hmi.mcast.MulticastSocketProtocolV1;
import com.cydatro.logging.CoreTracingDomain;
import com.cydatro.logging.ILocation;
import com.cydatro.logging.Logger;
import com.cydatro.util.Utilities;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.nio.BufferOverflowException;

/**
 * This class represents a service responder.
 * <p>
 * After each request received by the port service,
 * a request reader
 * reasons about the request and send a response.
 * <p>
 * A request reader is  request handler which is specialized accordingly
 * to the the service.
 *
 */
public final class MulticastSocketServiceResponder implements Runnable
{

	/**
	 * Creates a new <code>MulticastSocketServiceResponder</code> for the given address and port
     * and for the given service name.
     * The server socket is not created until {@link #accept accept()} is called.
     * <p>
     * @param hostname the address to listen to
     * @param groupAddress the address to use for the multicast group
     * @param groupPort the port to listen to
     * @param serviceName should be the string representation of the product family and the product identifier separated by an underscore.
	 */
    public MulticastSocketServiceResponder(String hostname, InetAddress groupAddress, int groupPort, String serviceName)
    {
        // The constructor only stores its arguments; no socket is opened and no group is joined
        // until accept() runs.
        super();
        this.hostname = hostname;
        this.groupAddress = groupAddress;
        this.groupPort = groupPort;
        this.serviceName = serviceName;
    }

    /**
     * Creates the server socket to start receiving connections.
     * <p/>
	 * @throws IOException if the socket cannot be created
     */
	public void accept() throws IOException
    {
        // A second call is ignored while the receiving thread is still alive, so only one thread
        // ever reads the socket. Once that thread has exited, the call reconnects and starts a new
        // one.
        if (responder==null || !responder.isAlive())
        {
            this.createConnection();
            // This is reset to true before the thread starts. Otherwise a responder that was
            // closed earlier would start a thread whose loop exits at once.
            this.started = true;
            // This is a non-daemon thread, so it keeps the JVM running until close() stops it.
            this.responder = new Thread(this,this.serviceName + "-ServiceResponder");
            this.responder.setDaemon(false);
            this.responder.start();
        }
    }

	/**
	 * Sets the request handler for the responder
	 * <p>
	 * @param handler the request reader which handles the client inputs.
	 */
    public void setRequestHandler(IMulticastSocketRequestHandler handler)
    {
    	this.handler = handler;
    }

    /**
     * Closes the responder
     */
    public void close()
    {
        // This does nothing when the thread was never started or has already ended.
        if (this.responder !=null && this.responder.isAlive())
        {
            // The flag is cleared before the interrupt so that the loop, and any reconnect wait
            // the interrupt breaks, sees it and exits. The socket is then closed by the thread
            // itself, not here.
            this.started = false;
            this.responder.interrupt();
        }
    }


    /**
     * {@inheritDoc}
     */
    public void run()
    {
        //Run asynchronous operation
        while (this.started)
        {
            // The buffer is reallocated for every packet, and anything longer than 1024 bytes is
            // cut off by the datagram receive. The receive call blocks for at most
            // RESPONDER_SOCKET_TIMEOUT, so the started flag is checked about every 250 ms.
            byte[] buf = new byte[MulticastSocketProtocolV1.DATAGRAM_LENGTH];
            this.receivedPacket = new DatagramPacket(buf,buf.length);
            try
            {
                this.mcastSocket.receive(this.receivedPacket);
                // The whole 1024-byte array is wrapped, not just the received length, so the bytes
                // past the datagram are zeros.
                IDataBuffer receivedBuffer = new DataBuffer(receivedPacket.getData());
                if(receivedBuffer.array().length > 0)
                {
                    // Replies are built in a fixed 8186-byte buffer. A response that does not fit
                    // surfaces as one of the overflow exceptions below and is sent back as a
                    // reason-5 error.
                    DataBuffer output = new DataBuffer(MulticastSocketProtocolV1.MAX_MSG_SIZE, MulticastSocketProtocolV1.MAX_MSG_SIZE, 0);
                    try
                    {
                        IByteMarshallable response = MulticastSocketProtocolV1.getInstance().readRequest(receivedBuffer, this.handler);
                        // A null response from the protocol means no reply is sent for this
                        // request.
                        if(response == null)
                            continue;
                        MulticastSocketProtocolV1.getInstance().writeResponse(response, output);
                    }
                    catch (HMIInvalidProtocolException e)
                    {
                        // Protocol, message and marshalling failures are all reported back to the
                        // group as reason 8; size failures use reason 5. A failure is answered
                        // rather than dropped.
                        MulticastSocketProtocolV1.getInstance().writeError(new HMIInvalidMessageException(HMIInvalidMessageException.INVALID_MESSAGE_FORMAT, e.getMessage()),output);
                    }
                    catch (HMIIncompatibleProtocolException e)
                    {
                        MulticastSocketProtocolV1.getInstance().writeError(new HMIInvalidMessageException(HMIInvalidMessageException.INVALID_MESSAGE_FORMAT, e.getMessage()),output);
                    }
                    catch (HMIInvalidMessageException e)
                    {
                        MulticastSocketProtocolV1.getInstance().writeError(new HMIInvalidMessageException(HMIInvalidMessageException.INVALID_MESSAGE_FORMAT, e.getMessage()),output);
                    }
                    catch (TooSmallBufferException e)
                    {
                        MulticastSocketProtocolV1.getInstance().writeError(new HMIInvalidMessageException(HMIInvalidMessageException.TOO_LONG_MSG_REASON_CODE, e.getMessage()),output);
                    }
                    catch (TooLongMessageException e)
                    {
                        MulticastSocketProtocolV1.getInstance().writeError(new HMIInvalidMessageException(HMIInvalidMessageException.TOO_LONG_MSG_REASON_CODE, e.getMessage()),output);
                    }
                    catch (BufferOverflowException e)
                    {
                        MulticastSocketProtocolV1.getInstance().writeError(new HMIInvalidMessageException(HMIInvalidMessageException.TOO_LONG_MSG_REASON_CODE, e.getMessage()),output);
                    }
                    catch (MarshallingException e)
                    {
                        MulticastSocketProtocolV1.getInstance().writeError(new HMIInvalidMessageException(HMIInvalidMessageException.INVALID_MESSAGE_FORMAT, e.getMessage()),output);
                    }
                    // The reply is sent to the group address and port, not to the sender, and it
                    // carries the full backing array whatever was written.
                    DatagramPacket replyPacket = new DatagramPacket(output.array(),output.array().length,this.groupAddress,this.groupPort);
                    try
                    {
                         this.mcastSocket.send(replyPacket);
                    }
                    catch (IOException ioe)
                    {
                        // A failed send only loses this reply; the loop continues.
                        ioe.printStackTrace();
                    }
                }
            }
            catch (SocketTimeoutException ste)
            {
                // A plain timeout reconnects only once the 10-second window set by
                // createConnection has passed. With a 250 ms timeout, that is about one reconnect
                // attempt every 40 idle timeouts.
                this.checkToReconnect(false);
            }
            catch (PortUnreachableException e)
            {
                // An unreachable port forces an immediate reconnect, whatever the window says.
                this.checkToReconnect(true);
            }
            catch (IOException ioe)
            {
                // Any other I/O error is logged and the loop keeps receiving on the same socket.
                if (location.isWritable(ILocation.LocationSeverity.WARNING))
                    location.warning("MulticastSocketServiceResponder()",new Object[] {ioe});
            }
        }
        // Close socket if thread has exited after the close instruction was called.
        if(this.mcastSocket!=null)
        {
        	// The socket is closed by the receiving thread itself once the started flag is
        	// cleared, so close() never races a receive in progress.
        	this.mcastSocket.close();
        	this.mcastSocket = null;
        }
}

    /**
     * This retries every 5 seconds until a socket is created or the responder is closed. Unless
     * force is set, it only tries when the reconnect window has expired.
     */
    private void checkToReconnect(boolean force)
    {
        while (this.started && (force || System.currentTimeMillis() > this.nextCreateDate))
        {
            try
            {
                this.createConnection();
                return;
            }
            catch (IOException e)
            {
                synchronized (this) {
                    try
                    {
                        // The wait is on this object, and an interrupt from close() ends it early.
                        // The loop condition then sees started as false and stops.
                        this.wait(5000);
                    }
                    catch (InterruptedException ie)
                    {
                        if (location.isWritable(ILocation.LocationSeverity.WARNING))
                            location.warning("MulticastSocketServiceResponder()",new Object[] {ie});
                    }
                }
            }
        }
    }


    /**
     * Any previous socket is closed first, so only one socket is ever bound to the group port.
     * When a hostname is given, it selects the interface used for the group; an empty hostname
     * leaves the default interface.
     */
    private void createConnection() throws IOException
    {
         if (this.mcastSocket!=null)
         {
             this.mcastSocket.close();
             this.mcastSocket = null;
         }
         this.mcastSocket = new MulticastSocket(this.groupPort);
         if (! Utilities.isEmpty(this.hostname))
         {
             this.mcastSocket.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName(this.hostname)));
         }
         this.mcastSocket.joinGroup(this.groupAddress);
         // The short timeout is what lets run() notice close() without waiting for traffic.
         this.mcastSocket.setSoTimeout(RESPONDER_SOCKET_TIMEOUT);
         this.mcastSocket.setReuseAddress(true);
         // This sets when a timeout-driven reconnect may happen next: no sooner than 10 seconds
         // after this connection was made.
         this.nextCreateDate = System.currentTimeMillis() + 10000;
    }

    // initialize with true so that we can catch an interrupt before starting the thread; volatile,
    // so that the receiving thread sees close() clear it
    private volatile boolean                started = true;
	private final String                    hostname;
	private final InetAddress               groupAddress;
	private final int                       groupPort;
	private final String                    serviceName;
	private MulticastSocket                 mcastSocket;
	private DatagramPacket		            receivedPacket;
    private Thread                          responder;
    private long                            nextCreateDate;
	private IMulticastSocketRequestHandler  handler;

    private static final int RESPONDER_SOCKET_TIMEOUT = 250;
    private static final ILocation location = Logger.getLogger().getLocation(CoreTracingDomain.NET, MulticastSocketServiceResponder.class);
}
