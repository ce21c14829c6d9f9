package com.cydatro.hmi;

import java.io.IOException;

/**
 * Used before any code following the aynchronous invocation.
 * <p>
 * The Selector thread enables the use of this object.
 */
public final class SynchronousIOInvocationCallback implements IAsynchronousIOInvocationCallback {
    /**
     * Holds the outcome of the latest invocation only.
     */
    private IOException ioe;

    /**
     * Success clears any earlier error, so the check reflects only the latest invocation.
     */
    public void handleSuccess() {
        this.ioe = null;
    }

    /**
     * Recorded here and rethrown later on the calling thread by throwIOExceptionIfExists.
     */
    public void handleError(IOException ioe) {
        this.ioe = ioe;
    }
    
    /*
     * If an exception was logged throws it.
     */
    public void throwIOExceptionIfExists() throws IOException {
        // Throwing does not clear the field, so calling this again throws the same exception
        // again.
        if (ioe != null) {
            throw ioe;
        }
    }
    

}
