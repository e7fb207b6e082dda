package com.fenvetix.amber.util.task;

import java.util.concurrent.ScheduledFuture;

/**
 * Trigger-driven scheduling; each trigger result determines the next run of the task.
 */
public interface TaskScheduler {

    /**
     * Schedule the given {@link Runnable}, invoking it whenever the trigger
     * indicates a next execution time. Execution will end once the returned
     * {@link ScheduledFuture} is cancelled.
     */
    public ScheduledFuture<?> schedule(Runnable task, Trigger trigger);
}
