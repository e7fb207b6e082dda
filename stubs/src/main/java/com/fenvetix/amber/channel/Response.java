/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.channel;

/**
 * A response on a channel; its output is where the channel writes, such as an OutputStream.
 */
public class Response {

    private final Object output;

    public Response(Object output) {
        this.output = output;
    }

    public Object getOutput() {
        return output;
    }
}
