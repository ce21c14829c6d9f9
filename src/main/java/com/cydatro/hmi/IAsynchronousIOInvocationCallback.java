package com.cydatro.hmi;

import java.io.IOException;

/**
 * {@code IAsynchronousIOInvocationCallback} can be used to register error
 * callback methods on invocation method in {@link com.cydatro.hmi} API.
 */
public interface IAsynchronousIOInvocationCallback {

	/**
	 * Method which should be executed in case of invocation success.
	 */
	void handleSuccess();

    /**
     * MEthod which should be executed in case of invocation error.
     * 
     * @param e the {@link IOException} received
     */
	void handleError(IOException e);
	
	/**
	 * Callback which doesn't execute anything.
	 */
	public static final IAsynchronousIOInvocationCallback NOP_CALLBACK = new IAsynchronousIOInvocationCallback() {
		public void handleSuccess() {
			// Nothing to do
		}

		public void handleError(final IOException e) {
			// Nothing to do
		}
		
	};
	
	/**
	 * An implementation that ignore any success execution and only execute
	 * error callback.
	 * 
	 */
	public abstract class CallbackErrorHandler implements IAsynchronousIOInvocationCallback {

		/**
		 * Does nothing.
		 */
		public void handleSuccess() {
			// Do nothing
		}

	}
	
	/**
	 * An implementation that call all callback needed for a multiplied operation.
	 * 
	 */
	static class MultiplierInvocationCallback implements IAsynchronousIOInvocationCallback {

        /**
         * Each callback is called in array order; a failing one does not stop the others.
         */
        private final IAsynchronousIOInvocationCallback[] callbacks;

        /**
         * The array is stored as given, with no null check on it or its elements.
         */
        public MultiplierInvocationCallback(final IAsynchronousIOInvocationCallback... callbacks) {
			super();
			this.callbacks = callbacks;
		}

		public void handleSuccess() {
			for (final IAsynchronousIOInvocationCallback callback : callbacks) {
				try {
					// Exceptions are swallowed so one callback cannot keep the rest from running.
					callback.handleSuccess();
				} catch (final Exception e) {
					// Ignores all exceptions
				}
			}
		}

		public void handleError(final IOException e) {
			for (final IAsynchronousIOInvocationCallback callback : callbacks) {
				try {
					callback.handleError(e);
				} catch (final Exception e1) {
					// Ignores all exceptions
				}
			}
		}
		
	}
	
	/**
     * An implementation that call the callback needed for all invocations in an
     * unified IO operation.
     * 
     */
    static class UnifierInvocationCallback implements IAsynchronousIOInvocationCallback {

        private final IAsynchronousIOInvocationCallback callback;

        /**
         * Number of outstanding invocations; the wrapped callback is told once they have all
         * reported.
         */
        private int count;

        private boolean inError;

        private final Object synchronisationObject;

        public UnifierInvocationCallback(final IAsynchronousIOInvocationCallback callback, final int count) {
            super();
            this.callback = callback;
            this.count = count;
            inError = false;
            synchronisationObject = new Object();
        }

        @Override
        public void handleSuccess() {
            synchronized (synchronisationObject) {
                // Success is passed on only for the last report, and only if no error came before
                // it.
                if (handleCallback()) {
                    if (!inError) {
                        callback.handleSuccess();
                    }
                }
            }
        }

        @Override
        public void handleError(final IOException e) {
            synchronized (synchronisationObject) {
                // Every error is passed on immediately, so the wrapped callback may get several
                // errors and then no success.
                handleCallback();
                inError = true;
                callback.handleError(e);
            }
        }

        /**
         * This method should be call while the object is locked by the current
         * thread.
         * 
         * @return <code>true</code> if count is equals to zero
         */
        private boolean handleCallback() {
            // More reports than the count given at construction throw IllegalStateException; a
            // count of 0 fails on the first report.
            if (count <= 0) {
                throw new IllegalStateException();
            }
            count--;
            return count == 0;
        }

    }
}
