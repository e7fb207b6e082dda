package com.fenvetix.amber.util.task.impl;

import com.fenvetix.amber.util.task.TaskExecutor;

import java.io.Serializable;

/**
 * Simple task executor, which runs the given task directly.
 */
public class SimpleTaskExecutor implements TaskExecutor, Serializable {

	private static final long serialVersionUID = -72707167439905333L;

	public void execute(Runnable task) {
		// Runs on the caller's thread, and anything the task throws reaches the caller.
		task.run();
	}
}
