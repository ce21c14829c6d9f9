/*
 * Checked exception for marshalling failures, built either from a message or from a cause.
 */
package com.cydatro.hmi;

public class MarshallingException extends Exception {

	public MarshallingException(final String string) {
		super(string);
	}

	public MarshallingException(Throwable t) {
		super(t);
	}

}
