/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber;

public class AmberRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AmberRuntimeException(String code) {
        super(code);
    }

    public AmberRuntimeException(String code, Throwable cause) {
        super(code, cause);
    }

    public AmberRuntimeException(String code, String message) {
        super(code + ": " + message);
    }
}
