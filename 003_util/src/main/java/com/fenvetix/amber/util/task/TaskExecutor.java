/*
 * Redeclares Executor's execute method unchanged and adds no further operations.
 */
package com.fenvetix.amber.util.task;

import java.util.concurrent.Executor;

public interface TaskExecutor extends Executor {
    @Override
    public void execute(Runnable task);
}
