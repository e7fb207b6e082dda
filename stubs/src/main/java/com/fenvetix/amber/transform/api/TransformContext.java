/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.transform.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Variables and output of one transform; get() gives the context of the decode under way on
 * this thread.
 */
public class TransformContext {

    private static final ThreadLocal<TransformContext> CURRENT = new ThreadLocal<TransformContext>();

    private final Map<String, Object> variables = new HashMap<String, Object>();
    private Object output;

    public static TransformContext get() {
        return CURRENT.get();
    }

    public static void set(TransformContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    public void addVariable(String name, Object value) {
        variables.put(name, value);
    }

    public Object getVariable(String name) {
        return variables.get(name);
    }

    public Object getOutput() {
        return output;
    }

    public void setOutput(Object output) {
        this.output = output;
    }
}
