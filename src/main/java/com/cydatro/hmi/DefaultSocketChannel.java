package com.cydatro.hmi;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;

/**
 * Plain, unencrypted channel: every operation acts on the wrapped {@link SocketChannel}. It is
 * the channel made by {@link DefaultSocketChannelFactory} and the base of channels that transform
 * the data, such as the SSL one.
 */
public class DefaultSocketChannel extends SelectableSocketChannel {

    /**
     * @param channel the wrapped socket channel
     */
    public DefaultSocketChannel(final SocketChannel channel) {
        this.channel = channel;
    }

    /**
     * Nothing has to be set up on a plain channel, so the success is reported at once.
     */
    @Override
    public void register(final IAsynchronousIOInvocationCallback callback) {
        // The callback runs at once, on the calling thread, before register returns.
        callback.handleSuccess();
    }

    /**
     * Read readiness always means that data can be read.
     */
    @Override
    public boolean handleRead() {
        // This channel holds no bytes back, so a read readiness always leads to a read.
        return true;
    }

    @Override
    public void registerChannel(final Selector selector, final SelectableSocketChannelRegisterKey registerKey) throws IOException {
        // Any key other than OP_READ registers for writing.
        RegistrableChannel.registerChannel(channel, selector,
                registerKey == SelectableSocketChannelRegisterKey.OP_READ ? SelectionKey.OP_READ : SelectionKey.OP_WRITE);
    }

    @Override
    public Socket socket() {
        return channel.socket();
    }

    @Override
    public boolean isConnected() {
        return channel.isConnected();
    }

    @Override
    public boolean isConnectionPending() {
        return channel.isConnectionPending();
    }

    @Override
    public int read(final ByteBuffer dst) throws IOException {
        return channel.read(dst);
    }

    @Override
    public int write(final ByteBuffer src) throws IOException {
        return channel.write(src);
    }

    @Override
    public SelectorProvider provider() {
        return channel.provider();
    }

    @Override
    public int validOps() {
        return channel.validOps();
    }

    @Override
    public boolean isRegistered() {
        return channel.isRegistered();
    }

    @Override
    public SelectionKey keyFor(final Selector selector) {
        return channel.keyFor(selector);
    }

    @Override
    public SelectionKey register(final Selector selector, final int ops, final Object att) throws ClosedChannelException {
        // Registers the wrapped channel, so the returned key's channel() is that SocketChannel,
        // not this wrapper.
        return channel.register(selector, ops, att);
    }

    @Override
    public SelectableChannel configureBlocking(final boolean block) throws IOException {
        channel.configureBlocking(block);
        // Returns this wrapper rather than the wrapped channel, so chained calls keep acting
        // through it.
        return this;
    }

    @Override
    public boolean isBlocking() {
        return channel.isBlocking();
    }

    @Override
    public Object blockingLock() {
        return channel.blockingLock();
    }

    @Override
    protected void implCloseChannel() throws IOException {
        // Closing this channel closes the wrapped one.
        channel.close();
    }

    /**
     * The wrapped socket channel.
     */
    protected final SocketChannel channel;
}
