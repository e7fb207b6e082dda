/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.support;

import com.fenvetix.amber.channel.ChannelContext;
import com.fenvetix.amber.core.Process;
import com.fenvetix.amber.core.impl.DefaultContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The processes the engine knows by id.
 */
public final class Utils {

    private static final Map<String, Process> PROCESSES = new ConcurrentHashMap<String, Process>();

    private Utils() {
    }

    public static void registerProcess(Process process) {
        PROCESSES.put(process.getId(), process);
    }

    /**
     * Sets the process registered under id on the channel's context.
     */
    public static void setProcess(ChannelContext context, String id) {
        Process process = PROCESSES.get(id);
        if (process == null) {
            throw new IllegalArgumentException("no process: " + id);
        }
        ((DefaultContext) context.getContext()).setProcess(process);
    }
}
