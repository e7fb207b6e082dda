/*
 * Runs a task under a given thread name, and the finally block restores the old name even when the
 * task throws, so a reused thread does not keep it.
 */
package com.fenvetix.amber.util;

/**
 * 以给定的线程名运行任务，结束后恢复原线程名。
 */
public class ThreadRenamingRunnable implements Runnable {

	private final Runnable runnable;
	private final String name;

	public ThreadRenamingRunnable(Runnable runnable, String name) {
		this.runnable = runnable;
		this.name = name;
	}

	@Override
	public void run() {
		Thread current = Thread.currentThread();
		String old = current.getName();
		current.setName(name);
		try {
			runnable.run();
		} finally {
			current.setName(old);
		}
	}
}
