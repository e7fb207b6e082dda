/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.support;

/**
 * The engine's trace: messages with their error go to standard error.
 */
public final class TRACER {

    private TRACER() {
    }

    public static void trace(String message, Throwable error) {
        System.err.println(message);
        if (error != null) {
            error.printStackTrace();
        }
    }
}
