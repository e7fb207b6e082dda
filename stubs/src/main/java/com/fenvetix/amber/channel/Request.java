/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.channel;

/**
 * A request on a channel; its input is what the channel reads, such as an InputStream.
 */
public class Request {

    private final Object input;

    public Request(Object input) {
        this.input = input;
    }

    public Object getInput() {
        return input;
    }
}
