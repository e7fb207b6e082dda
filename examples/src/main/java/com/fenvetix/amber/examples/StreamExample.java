/*
 * Plays one exchange on a stream channel by hand. It frames a JSON body with a four-digit length
 * and reads it back through a LengthPayloadResolver, a LengthDecoder and a JsonDecoder into a map.
 * It adds a status field, then writes the map back through a JsonEncoder and a LengthEncoder into
 * an in-memory response. The channel context is bound to the thread while this runs and unbound
 * before the response is printed.
 */
package com.fenvetix.amber.examples;

import com.fenvetix.amber.channel.ChannelContext;
import com.fenvetix.amber.channel.ChannelContexts;
import com.fenvetix.amber.channel.Request;
import com.fenvetix.amber.channel.Response;
import com.fenvetix.amber.channel.Transform;
import com.fenvetix.amber.channel.stream.JsonDecoder;
import com.fenvetix.amber.channel.stream.JsonEncoder;
import com.fenvetix.amber.channel.stream.LengthDecoder;
import com.fenvetix.amber.channel.stream.LengthEncoder;
import com.fenvetix.amber.channel.stream.LengthPayloadResolver;
import com.fenvetix.amber.channel.stream.StreamPayloadInterceptor;
import com.fenvetix.amber.core.impl.DefaultContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * Plays a channel of the engine: reads a length-framed JSON request, answers it and writes the
 * framed response, which it prints.
 */
public class StreamExample {

    public static void main(String[] args) throws Exception {
        String body = "{\"code\":\"T1\",\"amount\":12}";
        // The body is 25 characters, all single-byte in UTF-8, so the header is "0025".
        String framed = String.format("%04d", body.length()) + body;
        System.out.println("request:  " + framed);

        ByteArrayOutputStream response = new ByteArrayOutputStream();
        DefaultContext context = new DefaultContext();
        // Text after the frame stands for a following request on the same stream.
        Request request = new Request(new ByteArrayInputStream((framed + "next request...").getBytes(StandardCharsets.UTF_8)));
        ChannelContext channel = new ChannelContext(context, request, new Response(response));
        ChannelContexts.setContext(channel);

        LengthPayloadResolver resolver = new LengthPayloadResolver();
        // Both the resolver and the decoder use four as the header size, matching the "%04d"
        // header written above.
        resolver.setLengthSize(4);
        LengthDecoder unframe = new LengthDecoder();
        unframe.setHeadLength(4);
        byte[] payload = resolver.resolve(channel.getRequest());
        // JsonDecoder returns Object, so the map cast is unchecked.
        @SuppressWarnings("unchecked")
        Map<String, Object> message = (Map<String, Object>) new JsonDecoder().transform(unframe.transform(payload, context), context);

        message.put("status", "done");

        LengthEncoder frame = new LengthEncoder();
        frame.setHeadLength(4);
        StreamPayloadInterceptor<Map<String, Object>> writer = new StreamPayloadInterceptor<Map<String, Object>>();
        // The JSON encoder must run before the length encoder so that the length header is put in
        // front of the encoded body.
        writer.setTransforms(Arrays.<Transform> asList(new JsonEncoder(), frame));
        writer.intercept(message, channel);
        ChannelContexts.setContext(null);
        // Reads back the bytes the writer put into the ByteArrayOutputStream given to the
        // Response.
        System.out.println("response: " + response.toString("UTF-8"));
    }
}
