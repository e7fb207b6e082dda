package com.fenvetix.amber.util.task;

import java.util.concurrent.Executor;

/**
 * Marks executors usable by this package's adapters; adds no methods beyond execute.
 */
public abstract interface TaskExecutor extends Executor {
    @Override
    public abstract void execute(Runnable task);
}
