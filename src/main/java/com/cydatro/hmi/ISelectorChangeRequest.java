package com.cydatro.hmi;

import java.nio.channels.Selector;

/**
 * Work units handled by the selector threads.
 */
public interface ISelectorChangeRequest {

	/**
	 * Applies changes to the selector. Called from threads adding new connections
	 * etc.
	 * 
	 * @param selector
	 */
	void applyChanges(Selector selector);

}
