/*
 * Prepends a fixed-width length header to a byte body. The length is written as ASCII decimal
 * digits, right-aligned in headLength bytes, and the bytes before it are set to the filling
 * character encoded in the configured charset.
 */
package com.fenvetix.amber.channel.stream;

import com.fenvetix.amber.AmberException;
import com.fenvetix.amber.channel.Transform;
import com.fenvetix.amber.core.Context;
import com.fenvetix.amber.core.CoreRuntimeException;

import java.io.UnsupportedEncodingException;

public class LengthEncoder implements Transform {

	private int headLength;
	private boolean headInclude = false;
	private String encoding = "UTF-8";
	private String filling = "0";
	private byte fillingByte;

	public void setHeadLength(int headLength) {
		this.headLength = headLength;
	}

	public boolean isHeadInclude() {
		return headInclude;
	}

	public void setHeadInclude(boolean headInclude) {
		this.headInclude = headInclude;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setFilling(String filling) {
		this.filling = filling;
	}

	@Override
	public boolean support(Object out) {
		if (out == null) {
			return false;
		}
		if (out instanceof byte[]) {
			return true;
		}
		return false;
	}

	@Override
	public Object transform(Object out, Context ctx) throws AmberException {
		byte[] bodyBytes = (byte[]) out;
		int bodyLength = bodyBytes.length;
		int totalLength = bodyLength;
		// With headInclude the header counts itself: a 25-byte body and headLength 4 give "0029",
		// otherwise "0025".
		if (this.headInclude) {
			totalLength = this.headLength + bodyLength;
		}
		// Digits use the platform default charset; a number wider than headLength makes the
		// arraycopy below throw.
		byte[] realHead = String.valueOf(totalLength).getBytes();
		byte[] headBytes = new byte[this.headLength];
		byte[] msgBytes = new byte[this.headLength + bodyLength];
		fillBytes(headBytes);
		System.arraycopy(realHead, 0, headBytes, this.headLength
				- realHead.length, realHead.length);

		System.arraycopy(headBytes, 0, msgBytes, 0, this.headLength);
		System.arraycopy(bodyBytes, 0, msgBytes, this.headLength, bodyLength);
		return msgBytes;
	}

	/**
	 * fillingByte is refreshed only when filling is exactly one character; otherwise the value
	 * from an earlier call stays, which is zero on a new instance.
	 */
	private void fillBytes(byte[] bytes) {
		if (filling.length() == 1) {
			byte[] fillingBytes = null;
			try {
				fillingBytes = filling.getBytes(encoding);
			} catch (UnsupportedEncodingException e) {
				throw new CoreRuntimeException("syserr_transform_encod_error");
			}
			fillingByte = fillingBytes[0];
		}

		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = fillingByte;
		}
	}

}
