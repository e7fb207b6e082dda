/*
 * Runs tasks on a trigger-driven schedule over a ScheduledExecutorService. schedule wraps the task
 * with the current error handler and hands it to a ReschedulingRunnable. That runnable asks the
 * trigger for each next time and reschedules itself after every run, until it is cancelled or the
 * trigger returns null. A RejectedExecutionException raised while scheduling becomes a
 * TaskRejectedException.
 */
package com.fenvetix.amber.util.task.adapter;

import com.fenvetix.amber.util.task.ErrorHandler;
import com.fenvetix.amber.util.task.ReschedulingRunnable;
import com.fenvetix.amber.util.task.TaskRejectedException;
import com.fenvetix.amber.util.task.TaskScheduler;
import com.fenvetix.amber.util.task.TaskUtils;
import com.fenvetix.amber.util.task.Trigger;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public class TaskSchedulerAdapter implements TaskScheduler {
    
    private volatile ScheduledExecutorService scheduledExecutor;
    
    private volatile ErrorHandler errorHandler;
    
    public TaskSchedulerAdapter(final ScheduledExecutorService scheduledExecutor) {
        super();
        setScheduledExecutor(scheduledExecutor);
    }
    
    public final void setScheduledExecutor(
            final ScheduledExecutorService scheduledExecutor) {
        // A null argument installs a new single-thread scheduled executor, so the field is never
        // left null.
        this.scheduledExecutor = scheduledExecutor != null ? scheduledExecutor
            : Executors.newSingleThreadScheduledExecutor();
    }
    
    public void setErrorHandler(final ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }
    
    @Override
    public ScheduledFuture<?> schedule(final Runnable task, final Trigger trigger) {
        try {
            // Returns null rather than a future when the trigger gives no first execution time.
            return new ReschedulingRunnable(errorHandlingTask(task, true),
                trigger, this.scheduledExecutor).schedule();
        }
        catch (RejectedExecutionException ex) {
            throw new TaskRejectedException("Executor ["
                + this.scheduledExecutor + "] did not accept task: " + task, ex);
        }
    }
    
    private Runnable errorHandlingTask(final Runnable task,
            final boolean isRepeatingTask) {
        // Passes true because ReschedulingRunnable runs the same wrapped runnable again at every
        // trigger time.
        return TaskUtils.decorateTaskWithErrorHandler(task, this.errorHandler,
            isRepeatingTask);
    }
}
