/*
 * Hands out request units from consecutive time slots, each holding maxRatePerPeriod units for
 * timePeriodMillis. throttling reserves units under a lock and opens the next slot once the
 * current one is used up. If the reserved slot starts in the future, the InactiveHandler is called
 * with that start time. RejectHandler throws Rejected instead of waiting, and stop wakes sleeping
 * callers through a shared latch.
 */
package com.fenvetix.amber.util.mts;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Throttles requests so they cannot exceed a certain frequency. This could be
 * used to limit requests for a batch application or by an agent to control
 * system utilization of resources.
 * <p>
 * When a request falls into a time slot that has not started yet, the
 * configured {@link InactiveHandler} is invoked; by default it sleeps until
 * the slot begins.
 */
public class Throttler {

    public static interface InactiveHandler {
        void onInactive(long time);
    }

    public static class RejectHandler implements InactiveHandler {

        @Override
        public void onInactive(long time) {
            throw new Rejected();
        }
    }

    static class SleepingHandler implements InactiveHandler {
        Throttler throttler;

        SleepingHandler(Throttler throttler) {
            this.throttler = throttler;
        }

        @Override
        public void onInactive(long time) {
            // Rechecks the clock after every wait, since a wait can end early. The loop exits only
            // once the start time has strictly passed.
            while (true) {
                long delay = time - throttler.currentSystemTime();
                if (delay < 0) {
                    break;
                }
                try {
                    sleep(delay);
                } catch (InterruptedException e) {
                    handleSleepInteruptedException(e);
                }
            }

        }

        protected void sleep(long delay) throws InterruptedException {
            if (delay <= 0) {
                return;
            }
            if (throttler.isFastStop()) {
                // Waiting on the latch with a timeout lets stop end the wait at once. The latch
                // stays at zero afterwards, so later waits return immediately.
                throttler.stoppedLatch.await(delay, TimeUnit.MILLISECONDS);
            } else {
                Thread.sleep(delay);
            }

        }

        /**
         * Called for each interrupt. Because it does nothing, the loop keeps waiting; subclasses
         * can override it.
         */
        protected void handleSleepInteruptedException(InterruptedException e) {

        }
    }

    private long maxRatePerPeriod;

    private long timePeriodMillis;

    private TimeSlot slot;

    private InactiveHandler inactiveHandler;

    /**
     * Starts at 1. Once stop counts it down, it cannot be reset.
     */
    private CountDownLatch stoppedLatch = new CountDownLatch(1);

    private boolean fastStop = true;

    public Throttler(long maxRatePerPeriod) {
        this(maxRatePerPeriod, 1000);
    }

    public Throttler(long maxRatePerPeriod, long timePeriodMillis) {
        this.maxRatePerPeriod = maxRatePerPeriod;
        this.timePeriodMillis = timePeriodMillis;
        this.inactiveHandler = new SleepingHandler(this);
    }

    public Throttler(InactiveHandler inactiveHandler, long maxRatePerPeriod) {
        this(inactiveHandler, maxRatePerPeriod, 1000);
    }

    public Throttler(InactiveHandler inactiveHandler, long maxRatePerPeriod, long timePeriodMillis) {
        this.maxRatePerPeriod = maxRatePerPeriod;
        this.timePeriodMillis = timePeriodMillis;
        this.inactiveHandler = inactiveHandler;
    }

    public boolean isFastStop() {
        return fastStop;
    }

    /**
     * Default true: the sleeping handler waits on the stop latch, so that
     * {@link #stop()} breaks the sleep. Otherwise a plain sleep is used.
     */
    public void setFastStop(boolean fastStop) {
        this.fastStop = fastStop;
    }

    /**
     * Break sleep lock.
     */
    public void stop() throws Exception {
        // With the initial count of 1 this is a single countDown, and a second stop does nothing.
        while (stoppedLatch.getCount() > 0) {
            stoppedLatch.countDown();
        }
    }

    @Override
    public String toString() {
        return "Throttler[requests: " + maxRatePerPeriod + " per: " + timePeriodMillis + " (ms)]";
    }

    /**
     * @return the maximum requests per period
     */
    public long getMaxRatePerPeriod() {
        return maxRatePerPeriod;
    }

    /**
     * The maximum number of requests allowed per time period.
     * 
     * @param maximumRequestsPerPeriod the maximum requests per period
     */
    public void setMaximumRequestsPerPeriod(long maximumRequestsPerPeriod) {
        this.maxRatePerPeriod = maximumRequestsPerPeriod;
    }

    /**
     * @return the timePeriod
     */
    public long getTimePeriodMillis() {
        return timePeriodMillis;
    }

    /**
     * The time period in milliseconds (default is 1 second).
     * 
     * @param timePeriodMillis the timePeriod to set
     */
    public void setTimePeriodMillis(long timePeriodMillis) {
        this.timePeriodMillis = timePeriodMillis;
    }

    public void throttling(int unit) {
        // The unit is taken from the slot before the check, so a rejected call still uses up
        // capacity in a future slot.
        TimeSlot slot = nextSlot(unit);
        if (!slot.isActive()) {
            // The handler runs outside the synchronized nextSlot, so a waiting caller does not
            // keep others from reserving later slots.
            inactiveHandler.onInactive(slot.startTime);
        }
    }

    protected long currentSystemTime() {
        return System.currentTimeMillis();
    }

    protected synchronized TimeSlot nextSlot(int unit) {
        if (slot == null) {
            slot = new TimeSlot();
        }

        // Fullness is checked before assigning. A unit larger than the remaining capacity is
        // therefore still accepted and drives it negative, and the next call opens a fresh slot
        // with full capacity.
        if (slot.isFull()) {
            slot = slot.next();
        }
        slot.assign(unit);

        return slot;
    }

    protected class TimeSlot {

        private long capacity;

        private final long duration;

        private final long startTime;

        protected TimeSlot() {
            this(System.currentTimeMillis());
        }

        protected TimeSlot(long timeStamp) {
            // Rate and period are copied when the slot is built, so the setters affect only slots
            // created afterwards.
            this.capacity = Throttler.this.maxRatePerPeriod;
            this.duration = Throttler.this.timePeriodMillis;
            this.startTime = timeStamp;
        }

        protected void assign(int unit) {
            capacity -= unit;
        }

        protected TimeSlot next() {
            // Example at 2 per 1000 ms: the slot starts at t=0, and two calls leave capacity 0. A
            // third call at t=10 opens a slot starting at max(10, 1000) = 1000, which is not
            // active yet, so the caller waits about 990 ms. After a long idle gap, the new slot
            // starts at the current time instead.
            return new TimeSlot(Math.max(System.currentTimeMillis(), startTime + duration));
        }

        protected boolean isActive() {
            if (startTime <= System.currentTimeMillis()) {
                return true;
            }
            return false;
        }

        protected boolean isFull() {
            if (capacity <= 0) {
                return true;
            }
            return false;
        }
    }

    public static class Rejected extends RuntimeException {

        private static final long serialVersionUID = 5786131526249890099L;

    }

    /**
     * Demo: 100 threads make 100 calls each at 2000 per second with the reject handler, pausing
     * 100 ms after each rejection. It then prints the elapsed time and the rejection count.
     */
    public static void main(String... args) throws Exception {
        final int threads = 100;
        final int times = 100;
        final Throttler throttler = new Throttler(new RejectHandler(), 2000);
        final AtomicInteger fail = new AtomicInteger();
        long start = System.currentTimeMillis();
        final CountDownLatch latch = new CountDownLatch(threads);
        for (int i = 0; i < threads; i++) {
            new Thread() {

                @Override
                public void run() {

                    for (int i = 0; i < times; i++) {
                        try {
                            throttler.throttling(1);
                        } catch (Exception e) {
                            try {
                                sleep(100);
                            } catch (Exception e1) {

                            }
                            fail.incrementAndGet();
                        }
                    }
                    latch.countDown();
                }
            }.start();
        }
        latch.await();
        System.out.println("finished: " + (System.currentTimeMillis() - start) + ", fail:" + fail);
    }

}
