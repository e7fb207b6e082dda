package com.fenvetix.amber.util.task;

import com.fenvetix.amber.util.time.DateFactory;
import com.fenvetix.amber.util.time.Scheduled;

import java.util.Date;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs the delegate, asks the trigger for the next time and schedules itself again. Future methods
 * act on the latest scheduled run.
 */
public class ReschedulingRunnable implements Runnable, ScheduledFuture<Object> {
    
    private final Runnable runnable;
    
    private final Trigger trigger;
    
    private final ScheduledExecutorService executor;
    
    private volatile ScheduledFuture<?> currentFuture;
    
    private volatile Date scheduledExecutionTime;
    
    /**
     * Zero until the first run completes; schedule treats zero as no previous run.
     */
    private volatile long lastCompletionTime;
    
    /**
     * Constructs new {@link ReschedulingRunnable}
     * 
     * @param delegate Runnable to delay
     * @param trigger {@link Trigger} controlling delay
     * @param executor {@link ScheduledExecutorService} used to schedule
     *            delayed {@link Runnable}
     */
    public ReschedulingRunnable(final Runnable delegate, final Trigger trigger,
            final ScheduledExecutorService executor) {
        super();
        this.runnable = delegate;
        this.trigger = trigger;
        this.executor = executor;
    }
    
    /**
     * Returns last scheduled execution time
     * 
     * @return last scheduled execution time, or 0 if none
     */
    public long lastScheduledExecutionTime() {
        return this.scheduledExecutionTime == null ? 0L
            : this.scheduledExecutionTime.getTime();
    }
    
    /**
     * Returns last completion time
     * 
     * @return last completion time
     */
    public long lastCompletionTime() {
        return this.lastCompletionTime;
    }
    
    /**
     * Schedules the runnable for execution according to trigger
     * 
     * @return this, or null if the trigger gives no next execution time
     */
    public synchronized ScheduledFuture<?> schedule() {
        Date last = null;
        long lastTime = this.lastCompletionTime;
        Date scheduled = this.scheduledExecutionTime;
        
        // Before any completed run, the next time is computed from now.
        if (lastTime > 0L) {
            // Finished before the scheduled time: base the next run on the schedule.
            if (scheduled != null && lastTime < scheduled.getTime()) {
                last = scheduled;
            }
            else {
                last = DateFactory.DEFAULT.create(lastTime);
            }
            
        }
        else {
            last = DateFactory.DEFAULT.create();
        }
        
        scheduled = this.trigger.nextExecutionTime(last);
        this.scheduledExecutionTime = scheduled;
        // A null time ends the chain and leaves lastScheduledExecutionTime returning zero.
        if (scheduled == null) {
            return null;
        }
        
        if (scheduled instanceof Scheduled) {
            Scheduled date = (Scheduled) scheduled;
            // A positive getScheduled value overrides getTime. A past time gives a negative delay,
            // which the executor runs without waiting. Example: a time 5000 ms ahead gives delay
            // 5000.
            long delay = (date.getScheduled() > 0L ? date.getScheduled()
                : scheduled.getTime()) - System.currentTimeMillis();
            this.currentFuture = this.executor.schedule(this, delay,
                TimeUnit.MILLISECONDS);
        }
        else {
            long delay = scheduled.getTime() - System.currentTimeMillis();
            this.currentFuture = this.executor.schedule(this, delay,
                TimeUnit.MILLISECONDS);
        }
        return this;
    }
    
    @Override
    public void run() {
        Date scheduled = this.scheduledExecutionTime;
        
        if (scheduled instanceof Scheduled) {
            Scheduled date = (Scheduled) scheduled;
            // With no positive scheduled value the delegate is skipped, but completion is still
            // recorded and the chain continues.
            if (date.getScheduled() > 0L) {
                this.runnable.run();
            }
        }
        else {
            this.runnable.run();
        }
        
        // If the delegate throws, this is not reached and nothing is rescheduled.
        this.lastCompletionTime = System.currentTimeMillis();
        // Cancelling the current future is what stops the chain; it is checked after each run,
        // once the schedule() that started this run has set it.
        synchronized (this) {
            if (!this.currentFuture.isCancelled()) {
                schedule();
            }
        }
    }
    
    @Override
    public synchronized boolean cancel(final boolean mayInterruptIfRunning) {
        // Only the pending run is cancelled; a run already executing sees the cancel here and
        // stops rescheduling.
        return this.currentFuture.cancel(mayInterruptIfRunning);
    }
    
    @Override
    public boolean isCancelled() {
        return this.currentFuture.isCancelled();
    }
    
    @Override
    public boolean isDone() {
        return this.currentFuture.isDone();
    }
    
    @Override
    public Object get() throws InterruptedException, ExecutionException {
        return this.currentFuture.get();
    }
    
    @Override
    public Object get(final long timeout, final TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return this.currentFuture.get(timeout, unit);
    }
    
    @Override
    public long getDelay(final TimeUnit unit) {
        return this.currentFuture.getDelay(unit);
    }
    
    @Override
    public int compareTo(final Delayed other) {
        if (this == other) {
            return 0;
        }
        long d1 = getDelay(TimeUnit.MILLISECONDS);
        long d2 = other.getDelay(TimeUnit.MILLISECONDS);
        long diff = d1 - d2;
        // Orders by remaining delay, reduced to -1, 0 or 1.
        return diff == 0 ? 0 : diff < 0 ? -1 : 1;
    }
}
