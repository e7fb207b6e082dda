/*
 * Reads an int from length bytes of buffer, starting at offset.
 */
package com.fenvetix.amber.channel.stream;

public interface NumberConverter {
	
	public int toInt(byte[] buffer, int offset, int length);
}
