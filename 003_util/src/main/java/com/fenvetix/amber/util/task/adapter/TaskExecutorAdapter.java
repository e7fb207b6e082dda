/*
 * Wraps any Executor as an AsyncTaskExecutor. execute forwards directly. Each submit method uses
 * the executor's own submit when it is an ExecutorService. Otherwise it wraps the task in a
 * FutureTask, runs that through execute and returns it as the future. Every path turns a
 * RejectedExecutionException into a TaskRejectedException that names the executor and the task and
 * keeps the original as its cause.
 */
package com.fenvetix.amber.util.task.adapter;

import com.fenvetix.amber.util.task.AsyncTaskExecutor;
import com.fenvetix.amber.util.task.TaskRejectedException;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;

public class TaskExecutorAdapter implements AsyncTaskExecutor {
    
    private Executor concurrentExecutor;
    
    public TaskExecutorAdapter(final Executor concurrentExecutor) {
        super();
        this.concurrentExecutor = concurrentExecutor;
    }
    
    @Override
    public void execute(final Runnable task) {
        try {
            this.concurrentExecutor.execute(task);
        }
        catch (RejectedExecutionException ex) {
            throw new TaskRejectedException("Executor ["
                + this.concurrentExecutor + "] did not accept task: " + task,
                ex);
        }
    }
    
    @Override
    public Future<?> submit(final Runnable task) {
        try {
            if (this.concurrentExecutor instanceof ExecutorService) {
                ExecutorService executorService = (ExecutorService) this.concurrentExecutor;
                return executorService.submit(task);
            }
            else {
                // A Runnable yields no value, so the FutureTask is given null as its result and
                // get returns null once the task has run.
                FutureTask<Object> future = new FutureTask<Object>(task, null);
                // If the executor runs the task on the calling thread, the future is already done
                // when returned. A failure inside the task is kept by the FutureTask and surfaces
                // from get as an ExecutionException.
                this.concurrentExecutor.execute(future);
                return future;
            }
        }
        catch (RejectedExecutionException ex) {
            throw new TaskRejectedException("Executor ["
                + this.concurrentExecutor + "] did not accept task: " + task,
                ex);
        }
    }
    
    @Override
    public <T> Future<T> submit(final Callable<T> task) {
        try {
            if (this.concurrentExecutor instanceof ExecutorService) {
                ExecutorService executorService = (ExecutorService) this.concurrentExecutor;
                return executorService.submit(task);
            }
            else {
                // Same fallback as for Runnable, but get returns the Callable's own result.
                FutureTask<T> future = new FutureTask<T>(task);
                this.concurrentExecutor.execute(future);
                return future;
            }
        }
        catch (RejectedExecutionException ex) {
            throw new TaskRejectedException("Executor ["
                + this.concurrentExecutor + "] did not accept task: " + task,
                ex);
        }
    }
}
