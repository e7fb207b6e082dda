/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.core;

import com.fenvetix.amber.Module;

/**
 * A process (a transaction) of a module, known by its id.
 */
public class Process {

    private final String id;
    private final Module module;

    public Process(String id, Module module) {
        this.id = id;
        this.module = module;
    }

    public String getId() {
        return id;
    }

    public Module getModule() {
        return module;
    }
}
