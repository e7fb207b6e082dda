/*
 * Accepts only byte array input and decodes it with the inherited element, which must implement
 * Decoder.
 */
package com.fenvetix.amber.channel.stream;

import com.fenvetix.amber.transform.Decoder;
import com.fenvetix.amber.transform.TransformException;
import com.fenvetix.amber.transform.api.TransformContext;

public class TransformDecoder extends AbstractTransform{

	public TransformDecoder(String elementId) {
		super(elementId);
	}

	public boolean support(Object in) {
		if (in == null) {
			return false;
		} else if (in instanceof byte[]) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected Object doTransform(Object in, TransformContext ctx)
			throws TransformException {
		// A ClassCastException is thrown here if the element bound to the id is not a Decoder.
		return ((Decoder)this.element).decode(in, ctx);	
	}
}
