/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.core;

import java.util.Locale;
import java.util.Map;

public interface UserEx extends User {

    void setUserId(String userId);

    void setCifId(String cifId);

    void setUUID(String uuid);

    void setLocale(Locale locale);

    void setLogined(boolean logined);

    void setAttribute(String name, Object value);

    /**
     * The attributes themselves, not a copy.
     */
    Map<String, Object> getAttributes();
}
