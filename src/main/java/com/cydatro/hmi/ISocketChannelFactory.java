package com.cydatro.hmi;

import java.nio.channels.SocketChannel;

/**
 * Lets the plain socket channel be wrapped, for instance by an encrypting channel, depending on
 * the client version.
 */
public interface ISocketChannelFactory {

	/**
	 * Allows you to replace channel type. By default use one socketchannel and
	 * return it.
	 * You can swap it with an SSLSocketchannel
	 * 
	 * @param clientVersion
	 *            version of the client using the channel
	 * @param channel
	 *            the underlying socket channel
	 * @return a selectable socketchannel (swapped or not)
	 */
	SelectableSocketChannel getSocketChannel(String clientVersion, SocketChannel channel);

}
