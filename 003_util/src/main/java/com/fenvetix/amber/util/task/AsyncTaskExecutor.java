/*
 * Adds to plain execution two submit methods that return a Future.
 */
package com.fenvetix.amber.util.task;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface AsyncTaskExecutor extends TaskExecutor {
    
    Future<?> submit(Runnable task);
    
    <T> Future<T> submit(Callable<T> task);
}
