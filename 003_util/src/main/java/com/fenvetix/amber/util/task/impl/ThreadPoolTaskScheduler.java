/*
 * Supplies ConfigurableTaskScheduler with a JDK ScheduledThreadPoolExecutor whose core size is
 * poolSize, one by default. poolSize is read only when createExecutor runs, so later setPoolSize
 * calls do not resize an executor already built.
 */
package com.fenvetix.amber.util.task.impl;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

public class ThreadPoolTaskScheduler extends ConfigurableTaskScheduler {

	private volatile int poolSize = 1;

	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	@Override
	protected ScheduledExecutorService createExecutor(ThreadFactory threadFactory,
			RejectedExecutionHandler rejectedExecutionHandler) {
		return new ScheduledThreadPoolExecutor(poolSize, threadFactory, rejectedExecutionHandler);
	}

}
