/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.core;

public interface User {

    String getUserId();

    String getCifId();

    /**
     * The key the registries keep the user under.
     */
    String getUniqueId();

    /**
     * The id of the login that created this user.
     */
    String getUUID();

    boolean isLogined();

    Object getAttribute(String name);
}
