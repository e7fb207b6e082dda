/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.core;

/**
 * A security check refused; getCode tells which.
 */
public class SecurityException extends CoreException {

    private static final long serialVersionUID = 1L;

    public SecurityException(String code) {
        super(code);
    }
}
