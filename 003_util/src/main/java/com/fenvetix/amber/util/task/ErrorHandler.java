package com.fenvetix.amber.util.task;

/**
 * Receives a throwable raised by a task; the handler decides whether to rethrow it.
 */
public interface ErrorHandler {
    
    /**
     * Handle the given error.
     */
    void handleError(Throwable t);
    
}
