/*
 * Reads an XML message from a request's InputStream line by line, up to and including the first
 * line that matches the closing root tag pattern, and returns those lines as bytes. setRootTagName
 * must be called before resolve.
 */
package com.fenvetix.amber.channel.stream;

import com.fenvetix.amber.AmberRuntimeException;
import com.fenvetix.amber.channel.PayloadResolver;
import com.fenvetix.amber.channel.Request;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RootTagPayloadResolver implements PayloadResolver<byte[]> {
	
	private Pattern pattern;
	

	public void setRootTagName(String rootTagName) {
		 // Only the closing root tag matches.
		 pattern = Pattern.compile("</" + rootTagName + "*>");
	}

	private byte[] getBytesByRootTag(InputStream input) {
		// 读取xml直到第一个含根结束标签的行
		// 将xml内容转化为字节流
		try {
			// ISO-8859-1 maps each byte to one char and back, so the bytes of each line come out
			// unchanged.
			BufferedReader lineReader = new BufferedReader(
					new InputStreamReader(input, "8859_1"));
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			String line;
			
			while ((line = lineReader.readLine()) != null) {
				
				buf.write(line.getBytes("8859_1"));
				
				// readLine strips the line terminator, so every line in the result ends with CRLF,
				// whatever the input used.
				buf.write("\r\n".getBytes());

				Matcher m = pattern.matcher(line);
				if (m.find()) {
					break;
				}
			}
			
			// If the stream ends with no match, every line read is returned; an empty stream gives
			// an empty array.
			return buf.toByteArray();
		} catch (IOException e) {
			throw new AmberRuntimeException("socket_read_error", e);
		}
		

	}
	
	

	public boolean support(Request req) {
		if (req.getInput() == null) {
			return false;
		} else if (req.getInput() instanceof InputStream) {
			return true;
		} else {
			return false;
		}
	}

	public byte[] resolve(Request request) {
		InputStream in = (InputStream) request.getInput();
		return getBytesByRootTag(in);
	}
}
