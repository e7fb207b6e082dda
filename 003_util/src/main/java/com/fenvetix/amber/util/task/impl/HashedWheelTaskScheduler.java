/*
 * Supplies ConfigurableTaskScheduler with a ScheduledHashedWheelExecutor built on a fixed pool of
 * poolSize threads with an unbounded queue. poolSize, buckets and tickDuration are read only when
 * createExecutor runs, so setter calls made afterwards do not change an executor already built.
 */
package com.fenvetix.amber.util.task.impl;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HashedWheelTaskScheduler extends ConfigurableTaskScheduler {

	private volatile int poolSize = 1;

	private int buckets = 512;

	private long tickDuration = 100L;

	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	public void setBuckets(int buckets) {
		this.buckets = buckets;
	}

	public void setTickDuration(long millis) {
		this.tickDuration = millis;
	}

	@Override
	protected ScheduledExecutorService createExecutor(ThreadFactory threadFactory,
			RejectedExecutionHandler rejectedExecutionHandler) {
		// Core and maximum size are both poolSize, so the 60 s keep-alive does not shrink the pool
		// unless core threads are allowed to time out, which is not set here.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(poolSize, poolSize, 60, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), threadFactory, rejectedExecutionHandler);
		// tickDuration is always passed in milliseconds; by default there are 512 buckets and a
		// 100 ms tick.
		return new ScheduledHashedWheelExecutor(buckets, tickDuration, TimeUnit.MILLISECONDS).withExecutor(executor);
	}

}
