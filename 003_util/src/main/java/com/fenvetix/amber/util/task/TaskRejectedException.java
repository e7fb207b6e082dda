/*
 * Extends RejectedExecutionException, so code that catches that JDK type also catches this one,
 * and the cause carries the underlying failure.
 */
package com.fenvetix.amber.util.task;

import java.util.concurrent.RejectedExecutionException;

/**
 * Thrown when an executor refuses a task.
 */
public class TaskRejectedException extends RejectedExecutionException {

    private static final long serialVersionUID = -4536487233546781385L;

    public TaskRejectedException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
