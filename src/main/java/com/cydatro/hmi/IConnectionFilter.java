package com.cydatro.hmi;

/**
 * Filtering of connections
 */
public interface IConnectionFilter {
	/**
	 * Accepts all connections.
	 */
	IConnectionFilter ACCEPT_ALL_CONNECTIONS = new IConnectionFilter() {
		// Shared stateless instance that never rejects a connection, whatever its state.
		public boolean accept(IConnection conn) {
			return true;
		}
	};

	/**
	 * Determine if the connection is accepted or not.
	 * 
	 * @param conn
	 * @return true or false
	 */
	boolean accept(IConnection conn);
}
