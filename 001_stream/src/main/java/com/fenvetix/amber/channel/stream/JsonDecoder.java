/*
 * Parses JSON from a byte array, String or InputStream into a Map through JsonUtils.
 */
package com.fenvetix.amber.channel.stream;

import com.fenvetix.amber.AmberException;
import com.fenvetix.amber.channel.Transform;
import com.fenvetix.amber.core.Context;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * 简单的JSON decoder
 */
public class JsonDecoder implements Transform {

	private String encoding = "UTF-8";
	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	@Override
	public boolean support(Object in) {
		if (in == null) {
			return false;
		}
		if (in instanceof byte[] || in instanceof String || in instanceof InputStream) {
			return true;
		}
		return false;
	}

	@Override
	public Object transform(Object in, Context ctx) throws AmberException {
		// Streams go straight to the parser, so the encoding setting does not apply to them.
		if(in instanceof InputStream)
			return JsonUtils.objectFromJson((InputStream)in, Map.class);
		
		String str = null;
		if (in instanceof byte[]) {
			try {
				// A null encoding falls back to the platform default charset; an unknown charset
				// name becomes AmberException.
				str = encoding == null ? new String(((byte[]) in))
						: new String(((byte[]) in), encoding);
			} catch (UnsupportedEncodingException e) {
				throw new AmberException("unsupport_encoding", e);
			}
		}else {
			// Anything other than a stream or byte array is cast to String; support() accepts only
			// these three types.
			str = (String)in;
		}
		return JsonUtils.objectFromJson(str, Map.class);
	}
}
