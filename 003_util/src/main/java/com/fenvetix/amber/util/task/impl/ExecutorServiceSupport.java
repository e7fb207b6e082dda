package com.fenvetix.amber.util.task.impl;

import com.fenvetix.amber.util.mts.ThreadMaker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds executor settings; subclasses build the ExecutorService in initializeExecutor, so setters
 * only affect executors built after they are called.
 */
abstract class ExecutorServiceSupport {

	protected Logger log = LoggerFactory.getLogger(getClass());

	private ThreadFactory threadFactory = new ThreadMaker();

	private RejectedExecutionHandler rejectedExecutionHandler = new ThreadPoolExecutor.AbortPolicy();

	private boolean waitForTasksToCompleteOnShutdown = false;

	private ExecutorService executor;

	private String name;


	/**
	 * 设置线程名称前缀
	 */
	public void setName(String name) {
		this.name = name;
		// A null name leaves the current prefix as it is, and a factory that is not a ThreadMaker
		// never receives the prefix.
		if (name != null && threadFactory instanceof ThreadMaker) {
			((ThreadMaker) threadFactory).setThreadNamePrefix(name);
		}
	}

	/**
	 * 设置线程创建工厂
	 */
	public void setThreadFactory(ThreadFactory threadFactory) {
		if (threadFactory != null) {
			this.threadFactory = threadFactory;
			// Null keeps the previous factory. A name already set is reapplied, so setName and
			// setThreadFactory can be called in either order.
			if (name != null && threadFactory instanceof ThreadMaker) {
				((ThreadMaker) threadFactory).setThreadNamePrefix(name);
			}
		}
	}

	/**
	 * 设置任务拒绝策略
	 */
	public void setRejectedExecutionHandler(RejectedExecutionHandler rejectedExecutionHandler) {
		// Null falls back to AbortPolicy, so refused submissions throw RejectedExecutionException.
		this.rejectedExecutionHandler = (rejectedExecutionHandler != null ? rejectedExecutionHandler
				: new ThreadPoolExecutor.AbortPolicy());
	}

	/**
	 * 设置线程池关闭时等待所有任务完成
	 */
	public void setWaitForTasksToCompleteOnShutdown(boolean waitForJobsToCompleteOnShutdown) {
		this.waitForTasksToCompleteOnShutdown = waitForJobsToCompleteOnShutdown;
	}

	/**
	 * Calls {@code initializeExecutor} on subclass
	 */
	public void initialize() {
		if (log.isInfoEnabled()) {
			log.info("Initializing ExecutorService " + (name != null ? " '" + name + "'" : ""));
		}
		// Must run before shutdown, which dereferences executor and throws NullPointerException if
		// it is still unset.
		this.executor = initializeExecutor(this.threadFactory, this.rejectedExecutionHandler);
	}

	/**
	 * Template method for the actual creation of the target
	 * {@link ExecutorService} instance.
	 * 
	 * @param threadFactory
	 *            the ThreadFactory to use
	 * @param rejectedExecutionHandler
	 *            the RejectedExecutionHandler to use
	 * @return a new {@link ExecutorService} instance
	 */
	protected abstract ExecutorService initializeExecutor(ThreadFactory threadFactory,
			RejectedExecutionHandler rejectedExecutionHandler);

	/**
	 * Calls {@code shutdown}.
	 */
	public void destroy() {
		shutdown();
	}

	/**
	 * Shuts down the {@link ExecutorService}, either waiting for submitted
	 * tasks or stopping them immediately.
	 */
	public void shutdown() {
		if (log.isInfoEnabled()) {
			log.info("Shutting down ExecutorService" + (name != null ? " '" + name + "'" : ""));
		}
		// shutdown lets queued tasks finish; shutdownNow interrupts running ones and drops the
		// queue. Neither waits for termination.
		if (this.waitForTasksToCompleteOnShutdown) {
			executor.shutdown();
		} else {
			executor.shutdownNow();
		}
	}
}
