package com.cydatro.util;

/**
 * Thrown when an argument that must be given is null.
 */
public class NullArgumentException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    /**
     * @param argumentName the name of the null argument
     */
    public NullArgumentException(final String argumentName) {
        // Example: the argument name host gives the message "host must not be null".
        super(argumentName + " must not be null");
    }
}
