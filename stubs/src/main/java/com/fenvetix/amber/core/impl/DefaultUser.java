/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.core.impl;

import com.fenvetix.amber.core.UserEx;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The user the engine creates: logged in until it is marked logged out; its unique id is its
 * user id.
 */
public class DefaultUser implements UserEx {

    private String userId;
    private String cifId;
    private String uuid;
    private Locale locale;
    private boolean logined = true;
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCifId() {
        return cifId;
    }

    public void setCifId(String cifId) {
        this.cifId = cifId;
    }

    public String getUniqueId() {
        return userId;
    }

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public boolean isLogined() {
        return logined;
    }

    public void setLogined(boolean logined) {
        this.logined = logined;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
