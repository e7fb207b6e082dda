/*
 * Runs a rough timing and memory check of both schedulers. For each scheduler type it does two
 * rounds: initialize, schedule 500000 one-shot tasks, print the elapsed time and heap growth, then
 * shutdown. The thread pool rounds also schedule one task with a single 1000 ms period before the
 * load.
 */
package com.fenvetix.amber.util.task.impl;

import com.fenvetix.amber.util.task.TaskScheduler;

import java.sql.Timestamp;
import java.util.Random;

/**
 * Task scheduler test.
 */
public class TestScheduler {

	static class Task implements Runnable {

		String name;

		Task(String name){
			this.name = name;
		}
		
		@Override
		public void run() {
			System.out.println("task@" + name + " executed at "
					+ new Timestamp(System.currentTimeMillis()));
		}

	}

	public static void main(String[] args) {

		for (int i = 0; i < 2; i++) {
			ConfigurableTaskScheduler manager = new ThreadPoolTaskScheduler();
			manager.initialize();
			manager.schedule(new Task("retry"), new RangeTrigger(new long[] { 1000 }, null));
			test(manager);
			manager.shutdown();
		}
		for (int i = 0; i < 2; i++) {
			ConfigurableTaskScheduler manager = new HashedWheelTaskScheduler();
			manager.initialize();
			test(manager);
			manager.shutdown();
		}

	}

	static void test(TaskScheduler scheduler) {
		System.out.println("start at " + new Timestamp(System.currentTimeMillis()));
		Random rand = new Random();
		long mem0 = mem();
		long tim0 = System.currentTimeMillis();
		for (int i = 0; i < 500000; i++) {
			// Each delay is 1000000 ms plus 0 to 102399 ms, about 16.7 to 18.4 minutes, so every
			// task is still far in the future while the measurement runs.
			scheduler.schedule(new Task("retry"), new RangeTrigger(new long[] { 1000000 + rand.nextInt(1024 * 100) },
					null));
		}
		long tim1 = System.currentTimeMillis();
		long mem1 = mem();
		System.out.println("elapse time: " + (tim1 - tim0));
		System.out.println("spent mem: " + (mem1 - mem0));
	}

	static long mem() {
		// Repeated collections with short sleeps let heap use settle before totalMemory minus
		// freeMemory is read. The figure is still only approximate.
		collectGarbage(15);
		return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
	}

	private static void collectGarbage(int times) {
		for (int i = 0; i < times; i++) {
			System.gc();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and stops collecting early.
				Thread.currentThread().interrupt();
				break;
			}
		}
	}
}
