/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.channel;

/**
 * Reads the payload of a request.
 */
public interface PayloadResolver<T> {

    boolean support(Request request);

    T resolve(Request request);
}
