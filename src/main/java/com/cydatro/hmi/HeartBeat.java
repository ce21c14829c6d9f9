package com.cydatro.hmi;

import static com.cydatro.logging.ILocation.LocationSeverity.DEBUG;
import static com.cydatro.logging.ILocation.LocationSeverity.INFO;
import static com.cydatro.logging.ILocation.LocationSeverity.PATH;

import com.cydatro.logging.CoreTracingDomain;
import com.cydatro.logging.ILocation;
import com.cydatro.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Periodically pings registered clients, reconnects the ones found closed and reports state
 * changes to the listener from a single internal thread started by start().
 */
public class HeartBeat {

	/**
	 * NEW_UP and NEW_DOWN mark a transition, and firstCheck forces one on the first check of a
	 * client; UP, USED, DOWN and PENDING are repeats of the known state.
	 */
	private static enum ConnectionState {
        UP, DOWN, NEW_DOWN, NEW_UP, USED, PENDING,
    }

	private long pollingPeriodNanos;

	private long maxConnectionInactivityDurationNanos;

	private long deadConnectionDurationNanos;

	private final Map<ISonar, InternalResponseHandler> clients;

	private IHeartBeatListener listener;

	private final String threadName;

	private Thread internalThread;

	private final List<ISonar> watchOnOps = new ArrayList<ISonar>();

	private final ReentrantLock lock = new ReentrantLock();
	private final Condition lockCondition = lock.newCondition();
	
	
	
	/**
	 * Default polling period in milliseconds.
	 */
	public static final int DEFAULT_HEART_BEAT_POLLING_PERIOD = 5000;

	/**
	 * @param threadName the name of the thread
	 * @param pollingPeriodMs polling period in millisecond
	 * @param maxConnectionInactivityPeriodCount indicates the maximum
	 *            inactivity duration of a connection.
	 * @param deadConnectionDurationPeriodCount indicates the keep alive
	 *            delay.
	 */
	public HeartBeat(final String threadName, final int pollingPeriodMs, final int maxConnectionInactivityPeriodCount, final int deadConnectionDurationPeriodCount) {
		this.threadName = threadName;
		// add and remove hold the monitor, the checks the lock: the map takes both at once.
		clients = new ConcurrentHashMap<ISonar, InternalResponseHandler>();
		this.pollingPeriodNanos = TimeUnit.NANOSECONDS.convert(pollingPeriodMs, TimeUnit.MILLISECONDS);
		// Durations are period counts times the period, so a count of 3 with a 5000 ms period
		// gives 15 000 000 000 ns.
		maxConnectionInactivityDurationNanos = (maxConnectionInactivityPeriodCount) * pollingPeriodNanos;
		deadConnectionDurationNanos = (deadConnectionDurationPeriodCount) * pollingPeriodNanos;
	}

	/**
	 * @param pollingPeriodMs polling period in millisecond.
	 * @param maxConnectionInactivityPeriodCount indicates the maximum
	 *            inactivity duration of a connection.
	 * @param deadConnectionDurationPeriodCount indicates the keep alive
	 *            delay.
	 */
	public synchronized void resetConfiguration(final int pollingPeriodMs, final int maxConnectionInactivityPeriodCount, final int deadConnectionDurationPeriodCount) {
		// Taking the lock as well as the monitor keeps these fields from changing during a wait, a
		// client check or a scheduling step of the internal thread, which hold only the lock.
		lock.lock();
		try {
			this.pollingPeriodNanos = TimeUnit.NANOSECONDS.convert(pollingPeriodMs, TimeUnit.MILLISECONDS);
			maxConnectionInactivityDurationNanos = (maxConnectionInactivityPeriodCount) * pollingPeriodNanos;
			deadConnectionDurationNanos = (deadConnectionDurationPeriodCount) * pollingPeriodNanos;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * @param listener
	 */
	public void setListener(final IHeartBeatListener listener) {
		this.listener = listener;
	}

	/**
	 * Adding the same client again replaces its handler, which resets its state and forces a fresh
	 * first check.
	 */
	public synchronized void add(final ISonar client, final String clientName) {
		assert clientName != null : "The client name cannot be null";
		clients.put(client, new InternalResponseHandler(client, clientName));
	}

	/**
	 * @param client
	 */
	public synchronized boolean remove(final ISonar client) {
		return clients.remove(client) != null;
	}

	/**
	 * Force an immediate verification of the connection state.
	 * 
	 * @param client
	 */
	public synchronized void checkNow(final ISonar client) {
		// Runs the check on the calling thread, under the lock the internal thread holds for its own
		// checks, so both never check a client at once; a client that is not registered is skipped.
		lock.lock();
		try {
			final InternalResponseHandler h = getInternalResponseHandler(client);
			if (h != null) {
				watchOn(h);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Ask the heat beat thread performing immediate verification of the connection state
	 * from his internal loop. <p>Doesn't block : ends immediately</p>
	 * 
	 * @param client
	 */
	public void watchOn(final ISonar client) {
	    // tryLock means the request is dropped, not queued, while the internal thread holds the
	    // lock, for instance during a check or a wait; callers only get a best-effort check.
	    if (lock.tryLock()) {
	            try {
	                // The list keeps each client once, however many requests arrive before the
	                // next loop pass.
	                if (watchOnOps.contains(client) == false) {
	                    watchOnOps.add(client);
	                }
	                // Wakes the internal thread from its wait, so the check runs now.
	                lockCondition.signalAll();
	            } finally {
	                lock.unlock();
	            }
	    }
	}

	/**
	 * Start the internal thread.
	 */
	public synchronized void start() {
		// A second call is ignored while a thread exists; after shutdown a new thread can be
		// started.
		if (internalThread == null) {
			internalThread = new Thread(new Runnable() {
			    @Override
			    public void run() {
			        try {
			            _run();
			        } catch (final Exception e) {
			            e.printStackTrace();
			        }
			    }
			});
			internalThread.setName(threadName);
			internalThread.start();
		}
	}

	/**
	 * Stop the internal thread of heart beat.
	 * <p>
	 * Immediate effect : the internal thread is signalled and terminated as soon as
	 * possible. The method waits at most one polling period for the internal thread to end.
	 * </p>
	 */
	public synchronized void shutdown() {
		if (internalThread == null) {
			return;
		}
		// Clearing the field first makes the loop condition false, so the thread leaves on its
		// next test, and a thread not yet in _run returns at once.
		internalThread = null;

		try {
		  lock.lock();
		  lockCondition.signalAll();   // Signal the lock to end wait
		} finally {
		  lock.unlock();
		}
        // Wakes anything waiting on this monitor; the internal thread itself waits on
        // lockCondition, which was signalled just above.
        notifyAll(); // Signal the HeartBeat object to end wait
        // Wait for the end of the heart beat thread
        try {
            // Waits at most one polling period for the notifyAll sent by the ending thread;
            // shutdown may return before the thread has really finished.
            wait(TimeUnit.MILLISECONDS.convert(pollingPeriodNanos, TimeUnit.NANOSECONDS)); // Called by the heart beat thread just before ending
        } catch (final InterruptedException e) {
            // Set back interrupted flag
            Thread.currentThread().interrupt();
        }
	}

	/**
	 * If the check period is expired, queue a verification of all clients.
	 * 
	 * @return the next watch on date
	 */
	private final long checkWatchOn(long currentWatchOnDate) {
	    // Once the period has expired, the next date is reset to now plus one period, so a late loop
	    // pass does not trigger catch-up checks; a pass woken early by watchOn keeps the date.
	    long nextWatchOnDate = currentWatchOnDate;
	    // Performing all operation on connected clients with this lock
	    lock.lock();
	    try {
	        if (nextWatchOnDate <= System.nanoTime()) {
                if (location.isWritable(DEBUG)) {
                    debug(null, ">>> HEARTBEAT SERVICE CONNECTION CHECK FOR " + clients.size() + " CONNECTIONS ");
                }
                for (final ISonar client : clients.keySet()) {
                    // Called with the lock already held, so the reentrant tryLock in watchOn
                    // always succeeds here.
                    watchOn(client);
                }
                nextWatchOnDate = System.nanoTime() + pollingPeriodNanos;
            }
	    } finally {
            lock.unlock();
        }

	    return nextWatchOnDate;
	}

	/**
	 * The check at entry covers a shutdown that happened between start() and the thread running.
	 */
	private void _run() {
		synchronized (this) {
			if (internalThread == null) {
				return;
			}
			if (location.isWritable(INFO)) {
				location.getLegacyLocation().info("HEARTBEAT_PROCESS_STARTED", "HeartBeat process {0} started.", new Object[] { threadName });
			}
		}
		try {
			final Thread currentThread = Thread.currentThread();
			// Compute date of the next check
			long nextWatchOnDate = System.nanoTime() + pollingPeriodNanos;
			// Compares against the field, so either shutdown clearing it or a newer thread
			// replacing it stops this loop.
			while (currentThread == internalThread) {
				try {
					// Queue a check of all clients if the period is expired
					nextWatchOnDate = checkWatchOn(nextWatchOnDate);
					// Check if the client ask immediate watch on
					performWatchOnOps();
					// Wait that period check duration is expired
					long waitDuration = nextWatchOnDate - System.nanoTime();
					// A negative or zero wait means the next check is already due, so the loop
					// goes straight back without waiting.
					if (waitDuration > 0) {
				        lock.lock();
				        try {
				            if (location.isWritable(DEBUG)) {
				                debug(null, ">>> HEARTBEAT SERVICE NEXT CONNECTION CHECK AT " + new Date(System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(waitDuration, TimeUnit.NANOSECONDS)));
				            }
				            // Wait until timeout or other thread signal condition
				            lockCondition.await(waitDuration, TimeUnit.NANOSECONDS);
				        } catch (final InterruptedException e) {
				            // Interruption ends the thread; the finally block below still notifies
				            // a waiting shutdown.
				            return; // Interruption detected; stop
				        } finally {
				            lock.unlock();
				        }
					}
				} catch (final Exception e) {
                    // Any failure while checking is logged and the schedule is pushed one period
                    // later, so one bad client does not stop the thread or make it spin.
                    if (location.isWritable(PATH)) {
                        location.catching("_run()", e);
                    }
                    // Default
                    nextWatchOnDate = System.nanoTime() + pollingPeriodNanos;
                }
			}
		} finally {
			synchronized (this) {
				// Wakes shutdown(), which waits on this monitor for the thread to end.
				notifyAll();
			}
		}
	}

	/**
     * @param h
     */
    private void watchOn(final InternalResponseHandler h) {
        ConnectionState connectionState = h.watchOnClient();
        // On the first check every known state is turned into a transition so the listener always
        // receives an initial up or down event; a pending connection stays PENDING.
        if (h.isFirstCheck()) {
            if (connectionState == ConnectionState.DOWN) {
                connectionState = ConnectionState.NEW_DOWN;
            } else if (connectionState == ConnectionState.UP) {
                connectionState = ConnectionState.NEW_UP;
            } else if (connectionState == ConnectionState.USED) {
                connectionState = ConnectionState.NEW_UP;
            }
        }
        switch (connectionState) {
        case DOWN:
        	if (location.isWritable(INFO)) {
                location.info("Connection ''{0}'' down.", new Object[] { h.getClientAddress() });
            }
        	fireDownConnection(h.getClient());
            break;
        case PENDING:
            if (location.isWritable(INFO)) {
            	location.info("Connection ''{0}'' is pending.", new Object[] { h.getClientAddress() });
            }
            break;
        case NEW_DOWN:
            fireNewDownConnection(h.getClient(), h.getClientAddress());
            // Try to reconnect client immediately
            final ConnectionState secondConnectionState = h.connect();
            if (secondConnectionState == ConnectionState.NEW_UP) {
                fireNewUpConnection(h.getClient(), h.getClientAddress());
            } else if (location.isWritable(INFO)) {
                location.info("Connection ''{0}'' down.", new Object[] { h.getClientAddress() });
            }
            break;
        case NEW_UP:
            fireNewUpConnection(h.getClient(), h.getClientAddress());
            break;
        case USED:
            if (location.isWritable(INFO)) {
                location.info("Connection ''{0}'' has traffic.", new Object[] { h.getClientAddress() });
            }
            fireUpConnection(h.getClient());
            break;
        case UP:
            if (location.isWritable(INFO)) {
                location.info("Connection ''{0}'' up.", new Object[] { h.getClientAddress() });
            }
            fireUpConnection(h.getClient());
            break;
        }
        // Cleared after every check, including PENDING, so a client that was pending at first
        // never gets a NEW event from the first-check rule.
        h.setFirstCheck(false);
    }

	private void performWatchOnOps() {
		// Execute watch on
		if (watchOnOps.size() != 0) {
			if (location.isWritable(DEBUG)) {
				debug(null, ">>> HEARTBEAT SERVICE SPECIFIC CONNECTION CHECK FOR " + watchOnOps.size() + " CONNECTIONS ");
			}
		} else {
			if (location.isWritable(DEBUG)) {
				debug(null, ">>> HEARTBEAT SERVICE NO SPECIFIC CONNECTION CHECK.");
			}
		}
		// Holding the lock while iterating keeps watchOn(ISonar) callers from changing the list
		// underneath; they just get their requests dropped by tryLock.
		lock.lock();
		try {
			InternalResponseHandler h = null;
			for (final ISonar client : watchOnOps) {
				h = getInternalResponseHandler(client);
				if (h != null) {
					watchOn(h);
				}
			}
			// The queue is cleared even for clients that have since been removed, so requests
			// never carry over to a later pass.
			watchOnOps.clear();
		} finally {
			lock.unlock();
		}
	}

	private InternalResponseHandler getInternalResponseHandler(final IConnectable client) {
		return clients.get(client);
	}

	private void fireNewUpConnection(final ISonar client, final String clientAddress) {
		if (location.isWritable(ILocation.LocationSeverity.INFO)) {
			location.info("Connection ''{0}'' up.", new Object[] { clientAddress });
		}
		if (this.listener != null) {
			listener.handleNewUpConnection(client);
		}
	}

	private void fireNewDownConnection(final ISonar client, final String clientAddress) {
		if (location.isWritable(ILocation.LocationSeverity.INFO)) {
			location.info("Connection ''{0}'' down.", new Object[] { clientAddress });
		}
		if (this.listener != null) {
			listener.handleNewDownConnection(client);
		}
	}
	
    private void fireDownConnection(final ISonar client) {
        if (this.listener != null) {
            listener.handleDownConnection(client);
        }
    }
	
    private void fireUpConnection(final ISonar client) {
        if (this.listener != null) {
            listener.handleUpConnection(client);
        }
    }

	/**
	 * Per-client check state; it is also the response handler that asyncPing reports back to,
	 * which sets ackReceived.
	 */
	private class InternalResponseHandler implements IResponseHandler {

		private final ISonar client;

		private final String clientAddress;

		// Latest date (in nanoseconds) for which an acknowledge
		// is awaited. Value -1 means that there was no request
		// send before.
		private long expectedAckTimeNanos;

		private boolean ackReceived;

		// This boolean indicates that the client hasn't been
		// closed by a close method. If it's true the client has
		// been closed else it is possible that this client has
		// been automatically closed by the communication layer.
		private boolean isClosed;

		// This boolean indicates that there is already a
		// request, this means that the latest expectedAckTime
		// is valid.
		private boolean ackExpectedFlag;

		private boolean isConnectionPending;

		private boolean firstCheck;

		/**
		 * @param client
		 * @see ISonar#asyncPing(int, IResponseHandler)
		 */
		private InternalResponseHandler(final ISonar client, final String clientName) {
			super();
			this.client = client;
			// Built once, so getAddress() must not return null when the client is added.
			clientAddress = clientName + "[" + client.getAddress().toString() + "]";
			setFirstCheck(true);
			init(false);
		}

		/**
         * @param isAlreadyClosed 
         */
        private void init(boolean isAlreadyClosed) {
            ackReceived(false);
            isClosed = isAlreadyClosed;
            ackExpectedFlag = false;
            isConnectionPending = false;
            expectedAckTimeNanos = -1;
        }

        /**
         * @param b
         */
        private void setFirstCheck(boolean b) {
            firstCheck = b;
        }

        private boolean isFirstCheck() {
            return firstCheck;
        }

        /**
		 * @return the client
		 */
		private ISonar getClient() {
			return client;
		}

		/**
		 * @return the connection state of the client.
		 */
		private ConnectionState watchOnClient() {
            // While the client is still connecting, no ping and no close are attempted.
            if (client.isConnectionPending()) {
                return ConnectionState.PENDING;
            }
            // Set by connect() when a connect did not complete at once; the handshake is finished
            // here on a later check.
            if (isConnectionPending) {
                try {
                    client.finishConnect(9972);
                    
                    init(false);
                    
                    return ConnectionState.NEW_UP;
                } catch (final IOException ioe) {
                    return closeClient();
                }
            }
            final long lastUseTime = client.getLastResponseTime();
            // Any response within the inactivity window counts as proof of life, so no ping is
            // sent and any pending ack expectation is dropped.
            if (lastUseTime + maxConnectionInactivityDurationNanos > System.nanoTime()) {
                if (location.isWritable(DEBUG)) {
                    debug(getClientAddress(), "Client is used (last received response = " + new Date(System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(System.nanoTime() - lastUseTime, TimeUnit.NANOSECONDS))
                            + ", maxInactivityDuration = " + TimeUnit.MILLISECONDS.convert(maxConnectionInactivityDurationNanos, TimeUnit.NANOSECONDS) + ").");
                }
                
                init(false);
                
                return ConnectionState.USED;
            } else if (location.isWritable(DEBUG)) {
                debug(getClientAddress(), "Client has not been used since " + new Date(System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(System.nanoTime() - lastUseTime, TimeUnit.NANOSECONDS))
                        + " (maxInactivityDuration = " + TimeUnit.MILLISECONDS.convert(maxConnectionInactivityDurationNanos, TimeUnit.NANOSECONDS) + ").");
            }

            // Determines if client is still alive
            if (ackExpectedFlag) {
                if (location.isWritable(DEBUG)) {
                    debug(getClientAddress(), "Ack expected at " + new Date(System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(expectedAckTimeNanos - System.nanoTime(), TimeUnit.NANOSECONDS)));
                }
                if (!ackReceived) {
                    // The deadline has passed without an ack or response, so the client is closed
                    // rather than pinged again.
                    if (expectedAckTimeNanos <= System.nanoTime()) {
                        if (location.isWritable(DEBUG)) {
                            debug(getClientAddress(), "Client is closed because a ack was expected but not received.");
                        }
                        return closeClient();
                    } else if (location.isWritable(DEBUG)) {
                        debug(getClientAddress(), "Ack expected but timeout is not expired yet.");
                    }
                } else {
                    if (location.isWritable(DEBUG)) {
                        debug(getClientAddress(), "Ack expected and received.");
                    }

                    init(false);
                }
            }

            if (client.isConnected()) {
                if (location.isWritable(DEBUG)) {
                    debug(getClientAddress(), "The client is connected.");
                }
                long adaptedTimeout;
                if (ackExpectedFlag) {
                    // A ping already in flight is resent with only its remaining time, so the
                    // overall deadline stays where it was first set.
                    adaptedTimeout = expectedAckTimeNanos - System.nanoTime();
                    if (adaptedTimeout <= 0) {
                        return closeClient();
                    }
                } else {
                    ackReceived(false);
                    adaptedTimeout = deadConnectionDurationNanos;
                }
                if (location.isWritable(DEBUG)) {
                    debug(getClientAddress(), "Send Ping with adapted timeout = " + toSecond(TimeUnit.MILLISECONDS.convert(adaptedTimeout, TimeUnit.NANOSECONDS)));
                }
                // Cast to int milliseconds; a timeout over about 24.8 days would overflow.
                final int pingTimeout = (int) TimeUnit.MILLISECONDS.convert(adaptedTimeout, TimeUnit.NANOSECONDS);
                client.asyncPing(pingTimeout, this);
                if (location.isWritable(DEBUG)) {
                    debug(getClientAddress(), "Sent successful.");
                }
                // The deadline is set only for the first ping of a round; later pings reuse it.
                if (!ackExpectedFlag) {
                    expectedAckTimeNanos = System.nanoTime() + adaptedTimeout;
                    ackExpectedFlag = true;
                }
                // Despite the name, isClosed true here means the next not-connected check tries to
                // reconnect instead of closing first.
                isClosed = true;
                return ConnectionState.UP;
            } else if (location.isWritable(DEBUG)) {
                debug(getClientAddress(), "The client is not connected.");
            }
            // A client that is disconnected and not yet marked closes first and returns DOWN; the
            // reconnect happens on the following check.
            if (!isClosed) {
                if (location.isWritable(DEBUG)) {
                    debug(getClientAddress(), "The client is closed.");
                }
                return closeClient();
            } else {
                return connect();
            }
        }

		/**
	 	* @param acknowledgmentReceived the ackReceived to set
		 */
		private final void ackReceived(final boolean acknowledgmentReceived) {
			this.ackReceived = acknowledgmentReceived;
		}

		private ConnectionState closeClient() {
	        // A client whose pending connect failed was down already; any other was up until this
	        // check, so it is newly down. init(true) marks the client so the next check goes to
	        // connect().
	        final ConnectionState state = isConnectionPending ? ConnectionState.DOWN : ConnectionState.NEW_DOWN;
	        init(true);
	        client.closeNow();
			return state;
		}

		/**
		 * @return the client address
		 */
		private String getClientAddress() {
		    if (clientAddress != null) {
		        return clientAddress;
		    } else {
		        return client.getAddress().toString();
		    }
		}

		/**
		 * Try to establish the connection 
		 * 
		 * @return the connection state after trying to establish the connection to network
		 */
        private ConnectionState connect() {
            if (location.isWritable(DEBUG)) {
                debug(getClientAddress(), "Try to connect client ...");
            }
            try {
                client.connect();
                if (client.isConnected()) {
                    isConnectionPending = false;
                    client.finishConnect(9972);
                    
                    init(false);
                    
                    if (location.isWritable(DEBUG)) {
                        debug(getClientAddress(), "The client is connected.");
                    }
                    return ConnectionState.NEW_UP;
                } else {
                    // Connection is pending
                    isConnectionPending = true;
                    return ConnectionState.PENDING;
                }
            } catch (final IOException e) {
                if (location.isWritable(PATH)) {
                    location.catching("connect()", e);
                }
                if (location.isWritable(DEBUG)) {
                    debug(getClientAddress(), "Client connection failure.");
                }
                client.closeNow();
                if (location.isWritable(DEBUG)) {
                    debug(getClientAddress(), "Client connection closed.");
                }

                return ConnectionState.DOWN;
            } catch (final IllegalStateException e) {
                if (location.isWritable(PATH)) {
                    location.catching("connect()", e);
                }
                if (location.isWritable(DEBUG)) {
                    debug(getClientAddress(), "Client connection failure. Is already connected.");
                }
                client.closeNow();
                if (location.isWritable(DEBUG)) {
                    debug(getClientAddress(), "Client connection closed.");
                }

                return ConnectionState.DOWN;
            }
        }

		@Override
		public void handleResponse(final IConnection source, final IDataBuffer buf) {
			if (location.isWritable(DEBUG)) {
				debug(getClientAddress(), "Response received.");
			}
			ackReceived(true);
		}

		@Override
		public synchronized void handleAck(final IConnection source) {
			if (location.isWritable(DEBUG)) {
				debug(getClientAddress(), "ACKnowledgment received.");
			}
			ackReceived(true);
		}

		@Override
		public void handleMsgKey(final Object msgKey) {
			return;
		}

		@Override
		public void handleException(final IConnection source, HMIInvalidMessageException e) {
			if (location.isWritable(DEBUG)) {
				debug(getClientAddress(), "An exception is received from remote : " + e);
			}
			// Let say it is ok
			ackReceived(true);
		}

		@Override
		public void handleException(IConnection source, HMICommunicationException e) {
			if (location.isWritable(DEBUG)) {
				debug(getClientAddress(), "An exception is received from remote : " + e);
            }
            switch (e.getReason()) {
                // Reason 3 is taken as a sign the remote is alive; every other reason counts as no
                // ack.
                case HMICommunicationException.CONNECTION_QUEUE_FULL:
                    // Let say client is alive
                    ackReceived(true);
                    break;
			default:
                ackReceived(false);
                break;
            }
        }

        @Override
        public void handleException(IConnection source, HMIInterruptedMessageException e) {
            if (location.isWritable(DEBUG)) {
                debug(getClientAddress(), "An exception is received from remote : " + e);
            }
			switch (e.getReason()) {
				// Reasons 0 to 3 count as no ack; any other reason counts as alive.
				case HMIInterruptedMessageException.EXPIRED_ACK_TIMEOUT:
				case HMIInterruptedMessageException.EXPIRED_RESPONSE_TIMEOUT:
				case HMIInterruptedMessageException.INTERRUPTED_THREAD:
				case HMIInterruptedMessageException.CLOSED_CHANNEL:
					ackReceived(false);
					break;
                default:
                    ackReceived(true);
                    break;
            }
        }

	} // End of inner class InternalResponseHandler

	/**
	 * @param timeout
	 * @return
	 */
	private static final String toSecond(final long timeout) {
		// Divides by 1000 and writes the remainder on three digits, so 1005 becomes "1.005"; it is
		// called with milliseconds here.
		int integerPart = (int) (timeout / 1000l);
		final int decimalPart = (int) (timeout % 1000l);
		return String.format("%d.%03d", integerPart, decimalPart);
	}

	/**
	 * @param string
	 */
	private final void debug(final String clientName, final String string) {
		if (clientName != null) {
			location.debug("check {0} - {1}", new Object[] { clientName, string });
		} else {
			location.debug(string, new Object[0]);
		}
	}
	
	private static final ILocation location = Logger.getLogger().getLocation(CoreTracingDomain.HB, HeartBeat.class);

} // End of class HeartBeat
