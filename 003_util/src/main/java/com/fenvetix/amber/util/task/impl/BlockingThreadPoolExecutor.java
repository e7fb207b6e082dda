/*
 * Limits how many tasks may be submitted but not yet finished to bound. execute takes a semaphore
 * permit before passing the task to a fixed pool of poolSize threads, and afterExecute gives the
 * permit back once the task has run. The work queue itself is unbounded, so the semaphore is what
 * limits the backlog.
 */
package com.fenvetix.amber.util.task.impl;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BlockingThreadPoolExecutor extends ThreadPoolExecutor {

	private Semaphore semaphore;
	private long timeout;

	public BlockingThreadPoolExecutor(int poolSize, long keepAliveMillis,
			int bound, long timeoutMillis, ThreadFactory threadFactory,
			RejectedExecutionHandler rejectedExecutionHandler) {
		super(poolSize, poolSize, keepAliveMillis, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), threadFactory, rejectedExecutionHandler);
		this.semaphore = new Semaphore(bound);
		this.timeout = timeoutMillis;
	}

	public void execute(final Runnable task) {
		boolean acquired = false;
		try {
			do {
				// Waits up to timeout ms for a permit. On timeout the caller gets an
				// IllegalStateException wrapping a TimeoutException, so the loop body runs at most
				// once.
				if (acquired = semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
					break;
				}
				throw new IllegalStateException(new TimeoutException());
			} while (!acquired);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}

		try {
			super.execute(task);
		} catch (RuntimeException e) {
			semaphore.release();
			throw e;
		} catch (Error e) {
			semaphore.release();
			throw e;
		}
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		semaphore.release();
	}

}
