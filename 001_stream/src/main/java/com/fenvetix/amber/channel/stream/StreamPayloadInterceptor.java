/*
 * A transform payload interceptor whose payload processor is preset to write byte array payloads
 * to the response stream.
 */
package com.fenvetix.amber.channel.stream;

import com.fenvetix.amber.channel.interceptors.TransformPayloadInterceptor;

public class StreamPayloadInterceptor<T> extends TransformPayloadInterceptor<T> {

	public StreamPayloadInterceptor (){
		this.setPayloadProcessor(new StreamPayloadProcessor());
	}
	

}
