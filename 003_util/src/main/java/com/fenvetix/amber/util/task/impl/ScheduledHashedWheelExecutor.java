/*
 * Each schedule call wraps the task in a WheelFuture with an absolute nanoTime deadline and arms
 * it on the wheel. When the slot fires, the wheel thread passes the future to the executor, which
 * runs it and re-arms a periodic task with its next deadline. withExecutor has to be called before
 * a task fires or execute is used.
 */
package com.fenvetix.amber.util.task.impl;

import io.netty.util.HashedWheelTimer;
import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps delays on a hashed wheel (netty's HashedWheelTimer) of buckets slots that advances every
 * tick; due tasks run on the executor given by withExecutor. Shutdown stops wheel and executor.
 */
public class ScheduledHashedWheelExecutor extends AbstractExecutorService implements ScheduledExecutorService {

	private final HashedWheelTimer timer;

	private ExecutorService executor;

	public ScheduledHashedWheelExecutor(int buckets, long tick, TimeUnit unit) {
		// buckets becomes the wheel's slot count and tick its slot width, so deadlines are only as
		// precise as one tick.
		this.timer = new HashedWheelTimer(Executors.defaultThreadFactory(), tick, unit, buckets);
	}

	public ScheduledHashedWheelExecutor withExecutor(ExecutorService executor) {
		this.executor = executor;
		return this;
	}

	/**
	 * A task on the wheel. period is 0 for a one-shot task, positive for a fixed rate and negative
	 * for a fixed delay.
	 */
	private class WheelFuture<V> extends FutureTask<V> implements ScheduledFuture<V>, TimerTask {
		/**
		 * Absolute deadline on System.nanoTime. It is volatile because the executor thread moves
		 * it forward while getDelay may read it from other threads.
		 */
		private volatile long time;
		private final long period;
		private volatile Timeout timeout;

		WheelFuture(Callable<V> callable, long delay, long period) {
			super(callable);
			this.time = System.nanoTime() + delay;
			this.period = period;
		}

		WheelFuture<V> arm() {
			try {
				// The delay is floored at 0, so an overdue deadline, such as a fixed-rate run that
				// outlasted its period, fires on the next tick.
				timeout = timer.newTimeout(this, Math.max(0L, time - System.nanoTime()), TimeUnit.NANOSECONDS);
			} catch (IllegalStateException e) {
				// The wheel is stopped after shutdown: refuse as a shut-down executor does.
				throw new RejectedExecutionException(e.getMessage(), e);
			}
			return this;
		}

		@Override
		public void run(Timeout timeout) {
			// Only hands the future off, so a long task does not hold up the wheel thread.
			executor.execute(this);
		}

		@Override
		public void run() {
			if (period == 0) {
				super.run();
			} else if (runAndReset()) {
				// With a period of 1 s, fixed rate sets the deadline to the previous deadline plus
				// 1 s. Fixed delay stores -1 s and sets the deadline to now plus 1 s, counted from
				// the end of this run.
				time = period > 0 ? time + period : System.nanoTime() - period;
				arm();
			}
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			boolean cancelled = super.cancel(mayInterruptIfRunning);
			if (cancelled && timeout != null) {
				timeout.cancel();
			}
			return cancelled;
		}

		@Override
		public long getDelay(TimeUnit unit) {
			return unit.convert(time - System.nanoTime(), TimeUnit.NANOSECONDS);
		}

		@Override
		public int compareTo(Delayed other) {
			return Long.compare(getDelay(TimeUnit.NANOSECONDS), other.getDelay(TimeUnit.NANOSECONDS));
		}
	}

	@Override
	public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
		return schedule(Executors.callable(command), delay, unit);
	}

	@Override
	public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
		return new WheelFuture<V>(callable, unit.toNanos(delay), 0L).arm();
	}

	@Override
	public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
		return new WheelFuture<Object>(Executors.callable(command), unit.toNanos(initialDelay), unit.toNanos(period)).arm();
	}

	@Override
	public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
		return new WheelFuture<Object>(Executors.callable(command), unit.toNanos(initialDelay), -unit.toNanos(delay)).arm();
	}

	@Override
	public void execute(Runnable command) {
		executor.execute(command);
	}

	@Override
	public void shutdown() {
		// The unfired timeouts that stop returns are dropped, so tasks still waiting on the wheel
		// never run.
		timer.stop();
		executor.shutdown();
	}

	@Override
	public List<Runnable> shutdownNow() {
		timer.stop();
		return executor.shutdownNow();
	}

	@Override
	public boolean isShutdown() {
		return executor.isShutdown();
	}

	@Override
	public boolean isTerminated() {
		return executor.isTerminated();
	}

	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		return executor.awaitTermination(timeout, unit);
	}
}
