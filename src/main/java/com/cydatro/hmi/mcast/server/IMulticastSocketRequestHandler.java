package com.cydatro.hmi.mcast.server;

import com.cydatro.hmi.HMIInvalidMessageException;
import com.cydatro.hmi.IByteMarshallable;
import com.cydatro.hmi.IDataBuffer;

/**
 * This interface presents an abstract request handler for multicast socket based server.
 * The IMulticastSocketRequestHandler interface must be implemented to allow
 * the server to respond to the incoming requests.
 * <p>
 * Each time a request to a service provided by the server is received,
 * the handleRequest() method
 * of this interface is called by the server and the method should return a response
 * to the MulticastSocketServiceServer.
 *
 */
public interface IMulticastSocketRequestHandler
{
    /**
     * Handler for each request received.
     *
     * @param request    the request sent by the client
     * @return the response
     * @throws HMIInvalidMessageException in the case of invalid request
     */
    public IByteMarshallable handleRequest(IDataBuffer request) throws HMIInvalidMessageException;
}
