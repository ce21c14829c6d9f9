package com.cydatro.hmi.ssl;

import com.cydatro.hmi.ISocketChannelFactory;
import com.cydatro.hmi.SelectableSocketChannel;

import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 *  SSLSocketChannelFactory is responsible of instantiating secure socket channels.
 */
public class SSLSocketChannelFactory implements ISocketChannelFactory {

	/**
	 * Build a factory of SSL socket channels
	 * 
	 * @param sslContext SSL context that will be used to create SSLEngine objects for each channel.
	 * @param doClientAuth Flag that indicate if the client certificated if verified. Used only on the server side.
	 * @param checkHostname indicates if the class must check SSL hostname
	 */
	protected SSLSocketChannelFactory(SSLContext sslContext, boolean roleIsClient, boolean doClientAuth, boolean checkHostname) {
		// Client-side and server-side channels are created by the same factory type. The role flag
		// decides which one each new engine is.
		this.sslContext = sslContext;
		this.roleIsClient = roleIsClient;
		this.doClientAuth = doClientAuth;
		this.checkHostname = checkHostname;
	}
	
	/**
	 * Build a factory for server side SSL socket channels
	 * 
	 * @param sslContext SSL context that will be used to create SSLEngine objects for each channel.
	 * @param doClientAuth Flag that indicate if the client certificated if verified.
	 */
	public SSLSocketChannelFactory(SSLContext sslContext, boolean doClientAuth) {
		this(sslContext, false, doClientAuth, true);
	}
	
	/**
	 * Build a factory for client side SSL socket channels
	 * 
	 * @param sslContext The SSLContext that will be used to create SSLEngine objects for each channel.
	 */
	public SSLSocketChannelFactory(SSLContext sslContext) {
		// Client factories never ask for client authentication. Hostname checking is enabled, so
		// each channel needs a non-null hostname.
		this(sslContext, true, false, true);
	}
	
	@Override
	public SelectableSocketChannel getSocketChannel(String hostname, SocketChannel channel) {
		// Every channel gets its own engine, because an SSLEngine holds per-connection state and
		// cannot be shared between channels.
		SSLEngine engine = sslContext.createSSLEngine();
		engine.setUseClientMode(roleIsClient);
		// Requiring client authentication is a server-only setting, so doClientAuth is ignored in
		// client mode.
		if (!roleIsClient) {
			engine.setNeedClientAuth(doClientAuth);
		}
		return new SSLSocketChannel(hostname, channel, engine, checkHostname);
	}

	public SSLContext getSslContext() {
		return sslContext;
	}

	public void setSslContext(SSLContext sslContext) {
		this.sslContext = sslContext;
	}

	public boolean isUseClientMode() {
		return roleIsClient;
	}

	/**
	 * Indicates that the factory is creating client side or a server side SSL socket.
	 * 
	 * @param useClientMode the flag that indicates that the factory is creating client side or a server side SSL socket.
	 */
	public void setUseClientMode(boolean useClientMode) {
		// Changing the role affects only channels created afterwards, because existing engines
		// keep the mode they were given.
		this.roleIsClient = useClientMode;
	}

	public boolean isNeedClientAuth() {
		return doClientAuth;
	}

	/**
	 * Indicates that the server must require a certificate authentication from the client.
	 * This setting <b>only</b> has effect on factory instantiating server side SSL socket channels.
	 *  
	 * @param needClientAuth the flag that indicates that the server must require a certificate authentication from the client.
	 */
	public void setNeedClientAuth(boolean needClientAuth) {
		this.doClientAuth = needClientAuth;
	}	
	
	private SSLContext sslContext;
	private boolean roleIsClient;
	private boolean doClientAuth;
	private final boolean checkHostname;
}
