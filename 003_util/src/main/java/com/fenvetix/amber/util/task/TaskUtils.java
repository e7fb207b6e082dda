package com.fenvetix.amber.util.task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps tasks so that their errors reach an {@link ErrorHandler}.
 */
public abstract class TaskUtils {

    private static final Logger log = LoggerFactory.getLogger(TaskUtils.class);

    /**
     * Errors of the task go to the handler. Without a handler they are logged, and a one-shot
     * task rethrows them; a repeating task goes on to its next run.
     */
    public static Runnable decorateTaskWithErrorHandler(final Runnable task,
            final ErrorHandler errorHandler, final boolean isRepeatingTask) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    if (errorHandler != null) {
                        errorHandler.handleError(t);
                    } else {
                        log.error("Unexpected error occurred in scheduled task.", t);
                        if (!isRepeatingTask) {
                            throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
                        }
                    }
                }
            }
        };
    }
}
