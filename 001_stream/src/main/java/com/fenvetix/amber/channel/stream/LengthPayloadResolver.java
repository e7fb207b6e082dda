/*
 * Reads one length-prefixed frame from a request's InputStream. The first lengthOffset bytes are a
 * prefix, and the next lengthSize bytes hold the body length, decoded by numberConverter, ASCII
 * decimal by default. lengthAddtive is added to that length before that many more bytes are read.
 */
package com.fenvetix.amber.channel.stream;

import com.fenvetix.amber.AmberRuntimeException;
import com.fenvetix.amber.channel.PayloadResolver;
import com.fenvetix.amber.channel.Request;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LengthPayloadResolver implements PayloadResolver<byte[]> {

	private int lengthOffset;
	private int lengthSize;
	/**
	 * Added to the decoded value; a total below zero is rejected in getBytesByLength.
	 */
	private int lengthAddtive;

	// default: length field written as ASCII decimal digits
	private NumberConverter numberConverter = new NumberConverter() {

		@Override
		public int toInt(byte[] bytes, int off, int length) {
			int ret = 0;
			for (int i = 0; i < length; i++) {
				// Each byte is taken as a digit: "0012" gives 12.
				ret = (ret * 10) + ((bytes[off + i] & 0xff) - '0');
			}
			return ret;
		}

	};

	public LengthPayloadResolver() {
		super();
	}

	public void setLengthOffset(int lengthOffset) {
		this.lengthOffset = lengthOffset;
	}

	public void setLengthSize(int lengthSize) {
		this.lengthSize = lengthSize;
	}

	public void setLengthAddtive(int lengthAddtive) {
		this.lengthAddtive = lengthAddtive;
	}

	public void setNumberConverter(NumberConverter numberConverter) {
		this.numberConverter = numberConverter;
	}

	/**
	 * Returns prefix, length field and body together: with off 2, len 4, input "AB0010" and
	 * additive 0, ten more bytes are read and 16 bytes returned. An early end of stream makes
	 * readFully throw, reported as AmberRuntimeException.
	 */
	static byte[] getBytesByLength(InputStream input, int off, int len,
			NumberConverter converter, int addtive) {
		try {
			DataInputStream dataIn = new DataInputStream(input);
			byte[] lengthBytes = new byte[off + len];
			dataIn.readFully(lengthBytes);
			int length = converter.toInt(lengthBytes, off, len);
			length += addtive;
			if (length < 0) {
				throw new AmberRuntimeException("socket_read_error",
						"invalid length: " + length);
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream(64);
			buf.write(lengthBytes);
			// Chunks of at most 8192 bytes keep the temporary array small for large declared
			// lengths; a length of zero skips the loop.
			byte[] chunk = new byte[Math.min(length, 8192)];
			int remaining = length;
			while (remaining > 0) {
				int n = Math.min(remaining, chunk.length);
				dataIn.readFully(chunk, 0, n);
				buf.write(chunk, 0, n);
				remaining -= n;
			}
			return buf.toByteArray();
		} catch (IOException e) {
			throw new AmberRuntimeException("socket_read_error", e);
		}
	}

	public boolean support(Request req) {
		if (req.getInput() != null
				&& req.getInput() instanceof InputStream)
			return true;
		return false;
	}

	@Override
	public byte[] resolve(Request request) {
		InputStream in = (InputStream)request.getInput();
		// A zero or negative lengthSize, including the unset default, is rejected.
		if (this.lengthSize > 0) {
			return getBytesByLength(in, lengthOffset,
					lengthSize,
					numberConverter, lengthAddtive);
		} else {
			throw new IllegalStateException("length size must > 0");
		}
	}

}
