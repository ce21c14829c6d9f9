package com.cydatro.hmi;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectableChannel;

/**
 * Registrable channel on selector.
 * <p>
 * Package-private class.
 */
class RegistrableChannel {

	/**
	 * Registers a channel onto a specific selector. If the channel is yet
	 * registered it will modify the interest for this registration.
	 * <p>
	 * Method must be called from the selector thread.
	 * 
	 * @param ioInterest
	 *            one of the <code>SelectionKey</code> values.
	 */
	static void registerChannel(AbstractSelectableChannel channel, Selector selector, int ioInterest)
			throws IOException {
		// Fail early with an IOException, since registering a closed channel would throw
		// ClosedChannelException anyway.
		if (!channel.isOpen()) {
			throw new IOException("Channel is not open");
		}
		try {
			// An existing key means the channel is already registered, so only its interest set
			// changes and no second registration is made.
			SelectionKey sk = channel.keyFor(selector);
			if (sk == null) {
				// A channel must be non-blocking before it can be registered with a selector,
				// otherwise register throws.
				channel.configureBlocking(false);
				channel.register(selector, ioInterest);
			} else {
				sk.interestOps(ioInterest);
			}
		} catch (CancelledKeyException e) {
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		} catch (Exception e) {
			IOException ioe = new IOException("Error registering channel.");
			ioe.initCause(e);
			throw ioe;
		}

	}
}
