package com.cydatro.hmi.mcast.server;

import java.io.IOException;
import java.net.InetAddress;

/**
 * This class represents a server based on a multicast socket
 * which allows to accept requests on a single logical service.
 * <p/>
 * The service is identified by the combination of
 * <ul>
 * <li>host address,</li>
 * <li>the server port,</li>
 * <li>a string acting as service identifier.</li>
 * </ul>
 * <p/>
 * To accept requests, the accept() method must be invoked. After that request are
 * started to be received and handled by the given request handler configured initially.
 * <p/>
 * In the case of error, an exception is thrown.
 */
public class MulticastSocketServiceServer
{
    /**
     * Creates a new <code>MulticastSocketServiceServer</code> for the given address, port
     * and product identifier.
     * <p/>
     * The server socket is not created until {@link #accept accept()} is called.
     *
     * @param hostname  the address to listen to
     * @param groupAddress	the address to use for the multicast group
     * @param groupPort the port to listen to
     * @param serviceName the string identifier of the service
     */
    public MulticastSocketServiceServer(String hostname, InetAddress groupAddress, int groupPort, String serviceName)
    {
        // The constructor only stores its arguments; no responder exists until accept() is called.
        super();
        this.hostname = hostname;
        this.serviceName = serviceName;
        this.groupAddress = groupAddress;
        this.groupPort = groupPort;
    }

    /**
     * Starts listening for requests.
     * <p/>
     * Incoming HMI requests will be handled by the set request handler.
     * <p/>
     * The service server has to be closed using the {@link #close close()} method.
     * <p/>
     *
     * @throws IOException if an error occurs
     */
    public void accept() throws IOException
    {
        // Each call creates a new responder, and the previous one is replaced without being
        // closed. The handler must be set before accept() for the first requests to be served.
        this.responder = new MulticastSocketServiceResponder(this.hostname, this.groupAddress, this.groupPort, this.serviceName);
        this.responder.setRequestHandler(this.handler);
        this.responder.accept();
    }

    /**
     * Close the service server.
     */
    public void close()
    {
        // This is a no-op before accept(). Closing only signals the responder thread, which then
        // closes the socket itself.
        if (this.responder != null)
            this.responder.close();
    }

    /**
     * Returns the port the server is listening to.
     *
     * @return the port the server is listening to.
     */
    public int getPort()
    {
        return this.groupPort;
    }


    /**
     * Sets a new request handler.
     * The new handler is installed for all the future requests processing. The current request, if any
     * will still be processed by its associated handler.
     * <p/>
     *
     * @param newHandler the new handler for the future requests
     */
    public void setRequestHandler(IMulticastSocketRequestHandler newHandler)
    {
        // The handler is kept here so a later accept() passes it to the new responder. It is also
        // forwarded to the live responder, if there is one.
        this.handler = newHandler;
        if (this.responder != null)
            this.responder.setRequestHandler(newHandler);
    }

    private MulticastSocketServiceResponder          responder;
    private IMulticastSocketRequestHandler           handler;
    private final String                             hostname;
    private final String                             serviceName;
    private final InetAddress                        groupAddress;
    private final int                                groupPort;

}
