/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber;

public class AmberException extends Exception {

    private static final long serialVersionUID = 1L;

    public AmberException(String message) {
        super(message);
    }

    public AmberException(String message, Throwable cause) {
        super(message, cause);
    }
}
