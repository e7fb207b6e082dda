/*
 * Times a Callable under concurrent load. test starts the given number of threads; each one
 * optionally spins the task for the static warmup period, waits at a shared barrier, then calls
 * the task times times and records each call's milliseconds. The caller blocks on a latch until
 * every thread finishes. It then prints one line with the name, total calls over thread count,
 * elapsed time, calls per second, and the average, min and max per-call time. Warmup and priority
 * are static settings read when threads are created, so they apply to every later test call.
 */
package com.fenvetix.amber.util;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 辅助测试<br/>
 * 测试工具,用于测试各"重复调用方法的执行效率"(含中间结果分析).
 * 
 */
public abstract class Bench {
	/**
	 * 多线程模拟.
	 * 
	 * @param runnable
	 *            测试目标
	 * @param times
	 *            执行次数
	 * @param threads
	 *            测试线程数
	 */
	public static <V> V test(final Callable<V> runnable, long times,
			final int threads) {
		return test("bench", runnable, times, threads);
	}

	private static String padding(String s) {
		int size = 20;
		if (s.length() > size) {
			return s.substring(0, size);
		}
		// Names are cut or padded to 20 characters, e.g. "bench" gets 15 trailing spaces.
		return s + (("                    ").substring(0, size - s.length()));
	}

	public static <V> V test(String testName, final Callable<V> runnable,
			long times, final int threads) {
		// Total calls across all threads, e.g. times 1000 with 4 threads gives 4000.
		final long count = times * threads;
		System.out.print(padding(testName) + " " + count + "/" + threads);
		final AtomicLong start = new AtomicLong(now());
		// One-element arrays let the anonymous class update min and max; both are guarded by the
		// lock on min in record.
		final int[] min = { Integer.MAX_VALUE };
		final int[] max = { 0 };
		final AtomicLong sum = new AtomicLong();
		final CountDownLatch latch = new CountDownLatch(threads);
		final CyclicBarrier barrier = new CyclicBarrier(threads);
		// Holds whichever call finished last on any thread; that value is what test returns.
		final Object[] result = new Object[1];
		for (int j = 0; j < threads; j++) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						warmup();
						waitStart();
						for (int i = 0; i < times; i++) {
							long start = now();
							result[0] = runnable.call();
							record(start);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Counting down in finally means a thread that throws still releases the
						// waiting caller.
						latch.countDown();
					}
				}

				private void warmup() throws Exception {
					if (warmup <= 0)
						return;
					long warmupStart = now();
					// 在预热期内,跑不空.
					while (now() - warmupStart < warmup) {
						result[0] = runnable.call();
					}
				}

				private void waitStart() {
					try {
						barrier.await();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Each thread overwrites start after the barrier, so elapsed time runs from
					// the last thread to set it, after all warmups have ended.
					start.set(now());
				}

				private void record(long start) {
					// The clock has millisecond resolution, so calls shorter than 1 ms record 0.
					int diff = (int) (now() - start);
					sum.addAndGet(diff);
					synchronized (min) {
						if (diff < min[0]) {
							min[0] = diff;
						}
						if (diff > max[0]) {
							max[0] = diff;
						}
					}
				}
			});
			t.setPriority(priority);
			t.start();
		}
		try {
			latch.await();
		} catch (InterruptedException e) {
		}
		// Rate is count / elapse * 1000, e.g. 4000 calls in 2000 ms gives 2000/s; the average is
		// integer division of sum by count.
		double elapse = now() - start.get();
		System.out.println(", elapse:"
				+ elapse
				+ "ms"
				+ ", rate:"
				+ (elapse == 0 ? "NaN" : Math.round(count / elapse * 1000))
				+ "/s" + ", " + (sum.get() / count) + "(" + min[0] + "-"
				+ max[0] + ")ms");
		return (V) result[0];
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	private Bench() {
	}

	public static void setWarmupTime(long warmup) {
		Bench.warmup = warmup;
	}

	public static void setThreadPriority(int priority) {
		Bench.priority = priority;
	}

	static int priority = Thread.NORM_PRIORITY;
	static long warmup = 0;
}
