package com.cydatro.hmi.protov1;

import com.cydatro.hmi.Connection;
import com.cydatro.hmi.IAsynchronousIOInvocationCallback;
import com.cydatro.hmi.IConnection;
import com.cydatro.hmi.IConnectionStateListener;
import com.cydatro.hmi.IMessageSensor;
import com.cydatro.hmi.IRequestHandler;
import com.cydatro.hmi.SelectableSocketChannel;

import java.io.IOException;

/**
 * Factory to create Connection objects.
 * 
 */
public class ConnectionV1Factory
{

    /**
     * Creates a client connection, i.e. an original active connection, for unmarshalling and exchanging requests/responses.
     * <p/>
     *
     * @param socket the socket channel to use
     * @param connectionCallback the callback to the caller of the waiting client thread
     * @param listener where to send the requests
     * @param messageSensor the message sensor of the connection
     * @return the new connection
     */
    public static IConnection newClientConnection(SelectableSocketChannel socket,
                                                  IAsynchronousIOInvocationCallback connectionCallback,
                                                  IRequestHandler listener,
                                                  IMessageSensor messageSensor) throws IOException
    {
        // A client connection has no state listener (null). The boolean argument is always true
        // here, and a client connection always starts on protocol version 1.
        return new Connection(socket, MessageProtocolV1.getInstance(),
                              null,
                              true,
                              listener,
                              MessageProtocolV1.PROTOCOL_VERSION_1,
                              messageSensor,connectionCallback);
    }


    /**
     * Creates a server connection, i.e. a connection created upon the reception of a request on a server.
     * <p/>
     *
     * @param socket  the socket channel to use
     * @param listener where to send the state change
     * @param createGarbageOnServer whether the connection uses the garbage service
     * @param connectionCallback the callback to the caller of the waiting client thread
     * @param requestHandler where to send the requests
     * @param sensor the message sensor of the connection
     * @return the new connection
     */
    public static IConnection newServerConnection(SelectableSocketChannel socket,
                                                   IConnectionStateListener listener,
                                                   boolean createGarbageOnServer,
                                                   IAsynchronousIOInvocationCallback connectionCallback,
                                                  IRequestHandler requestHandler,
                                                  IMessageSensor sensor) throws IOException
    {
        // A server connection also starts on version 1. readMessage may still switch per-request
        // to version 2 based on the first byte of each message.
        return new Connection(socket, MessageProtocolV1.getInstance(),
                              listener,
                              createGarbageOnServer,
                              requestHandler,
                              MessageProtocolV1.PROTOCOL_VERSION_1,
                              sensor,connectionCallback);
    }


    private ConnectionV1Factory()
    {
        // This throws even on reflective construction, so the class stays a static-only holder.
        throw new RuntimeException("ConnectionV1Factory must not be instantiated");
    }

}
