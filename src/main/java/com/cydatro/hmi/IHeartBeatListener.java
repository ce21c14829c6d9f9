/*
 * Callbacks that receive an ISonar whose connection is newly or still down or up.
 */
package com.cydatro.hmi;

public interface IHeartBeatListener {
	void handleNewDownConnection(ISonar connection);
	void handleNewUpConnection(ISonar connection);
	void handleDownConnection(ISonar connection);
	void handleUpConnection(ISonar connection);
}
