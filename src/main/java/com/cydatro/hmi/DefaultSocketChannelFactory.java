/*
 * Wraps each accepted SocketChannel in a new DefaultSocketChannel, giving a server the selectable
 * channel it builds a client connection on.
 */
package com.cydatro.hmi;

import java.nio.channels.SocketChannel;

/**
 * Default implementation of the {@link ISocketChannelFactory}.
 *
 */
public class DefaultSocketChannelFactory implements
        ISocketChannelFactory {

    /** {@inheritDoc} */
    @Override
    public SelectableSocketChannel getSocketChannel(
            final String hostname,
            final SocketChannel channel) {
        // Each call creates a new wrapper, so two calls with the same channel return two distinct
        // objects.
        return new DefaultSocketChannel(channel);
    }
}
