/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.core;

import com.fenvetix.amber.AmberException;

public class CoreException extends AmberException {

    private static final long serialVersionUID = 1L;

    private final String code;
    private boolean wrapped;

    public CoreException(String code) {
        super(code);
        this.code = code;
    }

    public CoreException(String code, String message) {
        super(message);
        this.code = code;
    }

    public CoreException(String code, Throwable cause) {
        super(code, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setWrapped(boolean wrapped) {
        this.wrapped = wrapped;
    }
}
