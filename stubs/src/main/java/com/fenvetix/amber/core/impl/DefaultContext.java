/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.core.impl;

import com.fenvetix.amber.core.ContextEx;
import com.fenvetix.amber.core.Process;
import com.fenvetix.amber.core.User;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * A plain context that holds user, attributes, model, session attributes, variables and process,
 * for whoever plays the engine.
 */
public class DefaultContext implements ContextEx {

    private User user;
    private Process process;
    private Locale locale = Locale.getDefault();
    private final String requestId = UUID.randomUUID().toString();
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private final Map<String, Object> models = new HashMap<String, Object>();
    private final Map<String, Object> session = new HashMap<String, Object>();
    private final Map<String, Object> variables = new HashMap<String, Object>();

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public Object getModel(String name) {
        return models.get(name);
    }

    public void setModel(String name, Object value) {
        models.put(name, value);
    }

    public void setModels(Map<String, Object> models) {
        this.models.putAll(models);
    }

    public Object getSessionAttribute(String name) {
        return session.get(name);
    }

    public void setSessionAttribute(String name, Object value) {
        session.put(name, value);
    }

    public Object getVariable(String name) {
        return variables.get(name);
    }

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    public Locale getLocale() {
        return locale;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getProcessId() {
        return process == null ? null : process.getId();
    }

    public Process getProcess() {
        return process;
    }

    public void setProcess(Process process) {
        this.process = process;
    }
}
