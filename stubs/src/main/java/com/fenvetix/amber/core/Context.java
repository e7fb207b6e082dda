/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.core;

import java.util.Locale;

/**
 * What one request carries through the engine.
 */
public interface Context {

    User getUser();

    void setUser(User user);

    /**
     * A request attribute, such as x-source or x-principal.
     */
    Object getAttribute(String name);

    /**
     * A value of the request's data model.
     */
    Object getModel(String name);

    void setModel(String name, Object value);

    Object getSessionAttribute(String name);

    Locale getLocale();

    String getRequestId();

    String getProcessId();
}
