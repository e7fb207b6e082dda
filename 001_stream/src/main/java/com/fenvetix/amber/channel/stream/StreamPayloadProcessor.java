/*
 * Writes a byte array payload to the channel response output, which must be an OutputStream.
 */
package com.fenvetix.amber.channel.stream;

import com.fenvetix.amber.channel.ChannelContext;
import com.fenvetix.amber.channel.PayloadProcessor;
import com.fenvetix.amber.support.TRACER;

import java.io.IOException;
import java.io.OutputStream;

public class StreamPayloadProcessor implements PayloadProcessor {

	public boolean support(Object payload) {
		if (payload == null) {
			return false;
		} else if (payload instanceof byte[]) {
			return true;
		} else {
			return false;
		}
	}

	public void process(Object payload, ChannelContext ctx) {
		if (payload == null) {
			return;
		}
		byte[] bytes = (byte[]) payload;
		OutputStream out = (OutputStream) ctx.getResponse().getOutput();
		try {
			// The stream is neither flushed nor closed here, and a write failure is only traced,
			// so the caller never sees it.
			out.write(bytes);
		} catch (IOException e) {
			TRACER.trace("write stream error", e);
		}
	}
}
