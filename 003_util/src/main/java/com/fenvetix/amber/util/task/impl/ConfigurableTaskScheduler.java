/*
 * initializeExecutor builds the executor through the createExecutor hook and wraps that same
 * executor in the adapter that schedule forwards to, so both work on one executor.
 */
package com.fenvetix.amber.util.task.impl;

import com.fenvetix.amber.util.task.TaskScheduler;
import com.fenvetix.amber.util.task.Trigger;
import com.fenvetix.amber.util.task.adapter.TaskSchedulerAdapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;

/**
 * A task scheduler whose subclasses choose the ScheduledExecutorService; tasks are scheduled on
 * it through {@link TaskSchedulerAdapter} once initialize has run.
 */
public abstract class ConfigurableTaskScheduler extends ExecutorServiceSupport implements TaskScheduler {

	/**
	 * Null until initializeExecutor runs, so schedule must come after initialization. It is
	 * volatile so other threads see the adapter once it is set.
	 */
	private volatile TaskSchedulerAdapter adapter;

	@Override
	protected ExecutorService initializeExecutor(ThreadFactory threadFactory,
			RejectedExecutionHandler rejectedExecutionHandler) {
		ScheduledExecutorService executor = createExecutor(threadFactory, rejectedExecutionHandler);
		this.adapter = new TaskSchedulerAdapter(executor);
		return executor;
	}

	/**
	 * Called once per initializeExecutor, with the thread factory and rejection handler to use.
	 */
	protected abstract ScheduledExecutorService createExecutor(ThreadFactory threadFactory,
			RejectedExecutionHandler rejectedExecutionHandler);

	@Override
	public ScheduledFuture<?> schedule(Runnable task, Trigger trigger) {
		return adapter.schedule(task, trigger);
	}
}
