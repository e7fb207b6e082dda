/*
 * Reads length bytes from offset as a big-endian unsigned number; {0x01, 0x02} gives 258.
 */
package com.fenvetix.amber.channel.stream;

public class ByteLengthConvert implements NumberConverter {

	@Override
	public int toInt(byte[] bytes, int offset, int length) {
		int bits = 0;
		for (int i = offset; i < length + offset; i++) {
			bits = (bits << 8) | (bytes[i] & 0xFF);
		}
		return bits;
	}

}
