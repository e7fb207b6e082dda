/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.channel;

/**
 * Does the channel's work with a payload, such as writing the response.
 */
public interface PayloadProcessor {

    boolean support(Object payload);

    void process(Object payload, ChannelContext context);
}
