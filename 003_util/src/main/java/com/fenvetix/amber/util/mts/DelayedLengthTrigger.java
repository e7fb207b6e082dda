/*
 * Gathers offered elements into batches and hands each batch to a Trigger. A batch goes out as
 * soon as it reaches the configured length. Otherwise a timer polling every 100 ms sends it once
 * delay has passed since the last flush, provided it holds something. One lock guards the queue,
 * and the Trigger is always called after that lock is released. Length-based flushes and poll work
 * without start.
 */
package com.fenvetix.amber.util.mts;

import com.fenvetix.amber.util.task.TaskUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DelayedLengthTrigger<E> {

    public interface Trigger<E> {
        void fire(List<E> hits);
    }

    private final int length;
    private final long delay;
    private final List<E> queue;
    private final Trigger<E> trigger;
    private ScheduledThreadPoolExecutor _timer;
    private boolean started;
    /**
     * Set only when the timer was supplied by the caller, so stop removes just this job. Null
     * means start created the timer, and stop shuts it down.
     */
    private Runnable task;

    /**
     * Time of the last flush, not the last offer. Example: with delay 500, a flush at t=0 and
     * offers at t=100 and t=200, the timer flushes at its first check at or after t=500.
     */
    private volatile long lastAccess = System.currentTimeMillis();

    private Lock lock = new ReentrantLock();

    public DelayedLengthTrigger(int size, long delay, final Trigger<E> listener) {
        this.length = size;
        this.delay = delay;
        queue = new ArrayList<E>(size);
        trigger = listener;
    }
    public DelayedLengthTrigger(int size, long delay, final Trigger<E> listener, ScheduledThreadPoolExecutor timer) {
        this(size, delay, listener);
        this._timer = timer;
    }
    public synchronized void start() {
        if (started) {
            return;
        }
        boolean inner = false;
        // The timer built here has one daemon thread, so it never keeps the JVM alive.
        if (_timer == null) {
            this._timer = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {

                @Override
                public Thread newThread(final Runnable r) {
                    Thread t = new Thread(r);
                    t.setName(DelayedLengthTrigger.class.getSimpleName() + "-"
                            + System.identityHashCode(DelayedLengthTrigger.this));
                    t.setDaemon(true);
                    t.setPriority(3);
                    return t;
                }
            });
            inner = true;
        }

        // The returned future is the queued task itself, which is why stop() can pass it to
        // remove(). An error of the trigger is logged and the timer goes on.
        Runnable task = (Runnable) _timer.scheduleWithFixedDelay(TaskUtils.decorateTaskWithErrorHandler(new Runnable() {

            @Override
            public void run() {
                List<E> l = null;
                lock.lock();

                try {
                    long diff = System.currentTimeMillis() - lastAccess;
                    if (diff >= delay && queue.size() > 0) {
                        l = poll0();
                    }
                } finally {
                    lock.unlock();
                }

                if (l != null) {
                    trigger.fire(l);
                }

            }
        }, null, true), 100, 100, TimeUnit.MILLISECONDS);

        if (!inner) {
            this.task = task;
        }
        started = true;
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }
        if (task == null) {
            _timer.shutdown();
            _timer = null;

        } else {
            // Only this job leaves the shared timer, which keeps running for its other users.
            _timer.remove(task);
        }

        started = false;
    }

    public void offer(final E e) {
        List<E> l = null;
        lock.lock();

        try {
            queue.add(e);
            // The test is equality, so the queue is flushed exactly at the length and never grows
            // past it. A length of zero or less never matches, leaving flushing to the timer and
            // poll.
            if (queue.size() == length) {
                l = poll0();
            }
        } finally {
            lock.unlock();
        }

        if (l != null) {
            trigger.fire(l);
        }

    }

    /**
     * Callers must hold lock. It copies and empties the queue and restarts the delay by resetting
     * lastAccess.
     */
    List<E> poll0() {
        lastAccess = System.currentTimeMillis();

        List<E> l = new ArrayList<E>();
        l.addAll(queue);
        queue.clear();

        return l;
    }

    /**
     * Takes the pending elements without calling the Trigger; the list may be empty.
     */
    public List<E> poll() {
        lock.lock();
        try {
            return poll0();
        } finally {
            lock.unlock();
        }
    }

    public int size() {
        lock.lock();
        try {
            return queue.size();
        } finally {
            lock.unlock();
        }
    }

}
