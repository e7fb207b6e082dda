/*
 * Drops a fixed-size header from a byte message and returns the remaining bytes as a new array.
 */
package com.fenvetix.amber.channel.stream;

import com.fenvetix.amber.AmberException;
import com.fenvetix.amber.channel.Transform;
import com.fenvetix.amber.core.Context;

public class LengthDecoder implements Transform {

	private int headLength;

	public void setHeadLength(int headLength) {
		this.headLength = headLength;
	}

	@Override
	public boolean support(Object in) {
		if (in == null) {
			return false;
		}
		if (in instanceof byte[]) {
			return true;
		}
		return false;
	}

	@Override
	public Object transform(Object in, Context ctx) throws AmberException {
		byte[] totalBytes = (byte[]) in;
		// With headLength 4, a 30-byte message yields 26 body bytes; a message shorter than
		// headLength gives a negative size and array creation throws.
		int bodyLen = totalBytes.length - this.headLength;
		byte[] msgBytes = new byte[bodyLen];
		System.arraycopy(totalBytes, this.headLength, msgBytes, 0, bodyLen);
		return msgBytes;
	}
}
