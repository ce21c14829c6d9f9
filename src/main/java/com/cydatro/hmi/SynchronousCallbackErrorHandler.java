package com.cydatro.hmi;

import java.io.IOException;

/**
 * Implementation that records an error if triggered.
 */
public final class SynchronousCallbackErrorHandler implements IAsynchronousIOInvocationCallback {
    /**
     * Keeps the last error reported; a later success does not clear it.
     */
    private IOException ioe;
    
	/**
	 * Success leaves any earlier error in place, so one failure in a sequence of calls is still
	 * reported.
	 */
	public void handleSuccess() {
        // nothing to do.
    }

    /**
     * A later error overwrites an earlier one, so only the most recent is rethrown.
     */
    public void handleError(IOException ioe) {
        this.ioe = ioe;
    }
    
    
    /*
     * If an exception was logged throws it.
     */
    public void throwIOExceptionIfExists() throws IOException {
        if (ioe != null) {
            throw ioe;
        }
    }
    

}
