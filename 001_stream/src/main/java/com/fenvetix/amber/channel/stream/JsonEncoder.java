/*
 * Serializes a Map to JSON through JsonUtils, passing the configured charset, UTF-8 by default;
 * support() accepts only Map inputs.
 */
package com.fenvetix.amber.channel.stream;

import com.fenvetix.amber.AmberException;
import com.fenvetix.amber.channel.Transform;
import com.fenvetix.amber.core.Context;

import java.util.Map;

public class JsonEncoder implements Transform {

	private String encoding = "UTF-8";

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	@Override
	public boolean support(Object in) {
		if (in == null) {
			return false;
		}
		if (in instanceof Map) {
			return true;
		}
		return false;
	}

	@Override
	public Object transform(Object in, Context ctx) throws AmberException {
		return JsonUtils.jsonFromObject(in, encoding);
	}
}
