/*
 * Accepts only Map input and encodes it with the inherited element, which must implement Encoder.
 */
package com.fenvetix.amber.channel.stream;

import com.fenvetix.amber.transform.Encoder;
import com.fenvetix.amber.transform.TransformException;
import com.fenvetix.amber.transform.api.TransformContext;

import java.util.Map;

public class TransformEncoder extends AbstractTransform{

	public TransformEncoder(String elementId) {
		super(elementId);
	}

	public boolean support(Object in) {
		if (in == null) {
			return false;
		} else if (in instanceof Map) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected Object doTransform(Object in, TransformContext ctx)
			throws TransformException {
		// A ClassCastException is thrown here if the element bound to the id is not an Encoder.
		return ((Encoder)this.element).encode(in, ctx);	
	}
}
