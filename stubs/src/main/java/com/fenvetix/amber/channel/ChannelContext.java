/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.channel;

import com.fenvetix.amber.core.ContextEx;

/**
 * One exchange on a channel: the engine context, the request and the response.
 */
public class ChannelContext {

    private final ContextEx context;
    private final Request request;
    private final Response response;

    public ChannelContext(ContextEx context, Request request, Response response) {
        this.context = context;
        this.request = request;
        this.response = response;
    }

    public ContextEx getContext() {
        return context;
    }

    public Request getRequest() {
        return request;
    }

    public Response getResponse() {
        return response;
    }
}
