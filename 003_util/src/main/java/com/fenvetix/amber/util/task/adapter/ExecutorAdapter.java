/*
 * Exposes a TaskExecutor as a plain Executor by forwarding each command to it unchanged.
 */
package com.fenvetix.amber.util.task.adapter;

import com.fenvetix.amber.util.task.TaskExecutor;

import java.util.concurrent.Executor;

public class ExecutorAdapter implements Executor {
    
    private final TaskExecutor taskExecutor;
    
    public ExecutorAdapter(final TaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }
    
    @Override
    public void execute(final Runnable command) {
        // No catch here, so any exception from the wrapped executor reaches the caller as thrown.
        this.taskExecutor.execute(command);
    }
}
