package com.cydatro.hmi;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.Selector;

/**
 * This class can be used to intercept any communication on the underlying
 * socket and encrypt the content.
 * <p>
 * The underlying socket could be a {@link SocketChannel}, a
 * {@link SSLSocketChannel} or any other socket.
 */
public abstract class SelectableSocketChannel extends SelectableChannel {

	/**
	 * Registers the callback notified of the outcome of asynchronous I/O
	 * invocations.
	 * 
	 * @param callback
	 */
	public abstract void register(IAsynchronousIOInvocationCallback callback);

	/**
	 * Handle read. Override this method if you need thread handling for reads.
	 * Returns <code>true</code> if the waiting thread signal specifies to not
	 * create a new thread.
	 * 
	 * @see SocketChannel#register
	 */
	public abstract boolean handleRead();

	/**
	 * Register this channel into a selector. Use the {@link Selector} to be able to
	 * enable multiple threads mechanism into your InputStream. In the most simple
	 * case you don't have to do anything: just return false. It this case a single
	 * thread will be used to register. However in some circumstances you will want
	 * to use a {@link Selector} in order to register on several occasions and
	 * automatically free a thread if there is a read or a write event needed by
	 * your SocketChannel. You will be able to share the tool created by the HMI
	 * Connector class
	 *
	 * 
	 * @param selector
	 * @param registerKey
	 * @throws IOException
	 */
	public abstract void registerChannel(Selector selector, SelectableSocketChannelRegisterKey registerKey)
			throws IOException;
	
	
	/**
	 * See {@link SocketChannel} class.
	 */
	public abstract Socket socket();


	/**
	 * Same meaning as the matching SocketChannel method; wrappers answer for the channel they
	 * wrap.
	 */
	public abstract boolean isConnected();

	/**
	 * True while a non-blocking connect has started but not yet finished.
	 */
	public abstract boolean isConnectionPending();
	
	
	/**
	 * See {@link SocketChannel} class. Additionally it must be legal to
	 * call read() directly on the channel i.e. outside of the context of the
	 * selector thread.
	 */
	public abstract int read(ByteBuffer dst) throws IOException;

	/**
	 * See {@link SocketChannel} class.
	 */
	public abstract int write(ByteBuffer src) throws IOException;



	/**
	 * Register key to use.
	 */
	public enum SelectableSocketChannelRegisterKey {
		/**
		 * see {@link SelectionKey#OP_READ}.
		 */
		OP_READ,
		/**
		 * see {@link SelectionKey#OP_WRITE}.
		 */
		OP_WRITE
	}

}
