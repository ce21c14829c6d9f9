/*
 * Tests GarbageService against real time. Item fixes its date at construction as now plus a delay
 * on the System.nanoTime() scale, counts its garbage() calls and opens a latch on the first one.
 * Since the service calls items in date order from one thread, each test waits on its latest item
 * and then checks the counts. threads() counts live threads by the service's thread name, and the
 * @After hook waits for that count to reach zero.
 */
package com.cydatro.garbage;

import static com.cydatro.hmi.TestSupport.WAIT;
import static com.cydatro.hmi.TestSupport.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

/**
 * Expiry of registered items, and the life of the service thread.
 */
public class GarbageServiceTest {

    private final GarbageService service = new GarbageService("test-garbage");

    @After
    public void stop() throws InterruptedException {
        service.stop();
        // The next test counts the service threads, so this test's thread must have ended first.
        eventually("thread ended", () -> threads() == 0);
    }

    /** An item expiring after the delay, counting its calls. */
    private static final class Item implements IExpirable {
        private final long date;
        private final AtomicInteger calls = new AtomicInteger();
        private final CountDownLatch called = new CountDownLatch(1);

        private Item(final long delayMillis) {
            // In expiredItemIsCalledOnce, first therefore expires about 100 ms before later, even
            // though later is added first.
            date = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delayMillis);
        }

        @Override
        public void garbage() {
            calls.incrementAndGet();
            called.countDown();
        }

        @Override
        public long getExpirationDateInNanos() {
            return date;
        }

        private void awaitCall() throws InterruptedException {
            assertTrue("not called", called.await(WAIT, TimeUnit.MILLISECONDS));
        }
    }

    private static long threads() {
        // The match is by name, so a thread left by an earlier test named test-garbage is counted
        // too.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("test-garbage")).count();
    }

    @Test
    public void expiredItemIsCalledOnce() throws Exception {
        service.start();
        final Item first = new Item(50);
        final Item later = new Item(150);
        service.add(later);
        service.add(first);
        // Waiting on later is enough: first's date is earlier, so the single service thread has
        // already called it.
        later.awaitCall();
        assertEquals(1, first.calls.get());
        assertEquals(1, later.calls.get());
    }

    @Test
    public void itemRemovedBeforeItsDateIsNotCalled() throws Exception {
        service.start();
        final Item removed = new Item(50);
        final Item later = new Item(150);
        service.add(removed);
        service.add(later);
        // The removal comes right away, well before the 50 ms date, so only later remains queued.
        service.remove(removed);
        later.awaitCall();
        assertEquals(0, removed.calls.get());
    }

    @Test
    public void startTwiceRunsOneThreadThatStopEnds() throws Exception {
        service.start();
        service.start();
        // The second start sees the thread already set and returns without making another.
        assertEquals(1, threads());
        service.stop();
        eventually("thread ended", () -> threads() == 0);
    }
}
