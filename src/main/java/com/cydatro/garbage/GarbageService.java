package com.cydatro.garbage;

import com.cydatro.logging.ILocation;
import com.cydatro.logging.Logger;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Calls {@link IExpirable#garbage()} on each registered item once its expiration date has passed,
 * from a thread of its own, then forgets the item.
 */
public class GarbageService {

    /**
     * @param threadName the name of the thread of the service
     */
    public GarbageService(final String threadName) {
        this.threadName = threadName;
    }

    /**
     * Starts the thread of the service. A call while the thread runs does nothing.
     */
    public void start() {
        // The lock makes the null check and the creation of the thread one step, so two concurrent
        // calls start one thread.
        lock.lock();
        try {
            if (thread != null) {
                return;
            }
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    GarbageService.this.run(Thread.currentThread());
                }
            }, threadName);
            // A daemon thread does not keep the JVM alive once the other threads end.
            thread.setDaemon(true);
            thread.start();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Stops the thread of the service. Items still registered are not called.
     */
    public void stop() {
        lock.lock();
        try {
            // Clearing the field is what ends the loop: run returns once the field no longer holds
            // its own thread. The signal wakes it from an unbounded wait.
            thread = null;
            changed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Registers an item until its expiration date.
     *
     * @param item the item
     */
    public void add(final IExpirable item) {
        lock.lock();
        try {
            // The date must not change while the item is queued, since the queue places an item
            // only when it is added.
            items.add(item);
            // Wakes the thread so it re-reads the earliest date, which the new item may precede.
            changed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Unregisters an item, which then is never called.
     *
     * @param item the item
     */
    public void remove(final IExpirable item) {
        lock.lock();
        try {
            items.remove(item);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Waits for the earliest expiration date and calls the expired items, outside the lock, until
     * the service is stopped or started anew by another thread.
     */
    private void run(final Thread current) {
        while (true) {
            IExpirable expired = null;
            lock.lock();
            try {
                // A thread replaced by stop or by a new start leaves here without calling anything
                // more.
                if (thread != current) {
                    return;
                }
                final IExpirable first = items.peek();
                if (first == null) {
                    changed.awaitUninterruptibly();
                } else {
                    // Example: an item due in 50 ms gives a wait of 50000000 ns. Any wake, early
                    // or signalled, loops back and recomputes the wait.
                    final long wait = first.getExpirationDateInNanos() - System.nanoTime();
                    if (wait > 0) {
                        changed.awaitNanos(wait);
                    } else {
                        // Only one item is taken per pass, so items due at once are called one by
                        // one, each outside the lock.
                        expired = items.poll();
                    }
                }
            } catch (final InterruptedException e) {
                return;
            } finally {
                lock.unlock();
            }
            if (expired != null) {
                try {
                    // Called after unlock, so a slow item does not hold up add, remove or stop.
                    expired.garbage();
                } catch (final RuntimeException e) {
                    if (location.isWritable(ILocation.LocationSeverity.PATH)) {
                        location.catching("run()", e);
                    }
                }
            }
        }
    }

    private final String threadName;
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition changed = lock.newCondition();
    private final PriorityQueue<IExpirable> items = new PriorityQueue<IExpirable>(11, new Comparator<IExpirable>() {
        @Override
        public int compare(final IExpirable first, final IExpirable second) {
            // Dates on the System.nanoTime scale are compared by their difference, which stays
            // right across a wrap of the counter while the dates are less than 2^63 ns apart.
            return Long.compare(first.getExpirationDateInNanos() - second.getExpirationDateInNanos(), 0L);
        }
    });
    private Thread thread;

    private static final ILocation location = Logger.getLogger().getLocation(GarbageService.class);
}
