/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.core;

import java.util.Map;

public interface ContextEx extends Context {

    Object getVariable(String name);

    void setVariable(String name, Object value);

    void setModels(Map<String, Object> models);

    Process getProcess();
}
