/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.channel.interceptors;

import com.fenvetix.amber.AmberException;
import com.fenvetix.amber.channel.ChannelContext;
import com.fenvetix.amber.channel.PayloadProcessor;
import com.fenvetix.amber.channel.Transform;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a payload through each transform that supports it, in order, and hands the result to the
 * payload processor when that supports it.
 */
public class TransformPayloadInterceptor<T> {

    private List<Transform> transforms = new ArrayList<Transform>();
    private PayloadProcessor payloadProcessor;

    public void setTransforms(List<Transform> transforms) {
        this.transforms = transforms;
    }

    public void setPayloadProcessor(PayloadProcessor payloadProcessor) {
        this.payloadProcessor = payloadProcessor;
    }

    public void intercept(T payload, ChannelContext context) throws AmberException {
        Object out = payload;
        for (Transform transform : transforms) {
            if (transform.support(out)) {
                out = transform.transform(out, context.getContext());
            }
        }
        if (payloadProcessor != null && payloadProcessor.support(out)) {
            payloadProcessor.process(out, context);
        }
    }
}
