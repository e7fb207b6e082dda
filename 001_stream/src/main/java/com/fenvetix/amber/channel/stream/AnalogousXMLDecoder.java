/*
 * Replaces a fixed-length header on a byte message with an XML root element: the bytes are
 * decoded, the first headLength characters are dropped, the rest is wrapped in rootTag start and
 * end tags, and the result is encoded again in the same charset.
 */
package com.fenvetix.amber.channel.stream;

import com.fenvetix.amber.AmberException;
import com.fenvetix.amber.channel.Transform;
import com.fenvetix.amber.core.Context;

import java.io.UnsupportedEncodingException;

public class AnalogousXMLDecoder implements Transform  {

	private String rootTag;

	private int headLength;

	private String encoding = "UTF-8";
	public void setRootTag(String rootTag) {
		this.rootTag = rootTag;
	}

	public void setHeadLength(int headLength) {
		this.headLength = headLength;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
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
		try {
			String startTag = "<" + rootTag + ">";

			String endTag = "</" + rootTag + ">";
			String s = new String((byte[]) in, encoding);
			// headLength counts decoded characters, not bytes; a message shorter than headLength
			// throws StringIndexOutOfBoundsException.
			s = startTag + s.substring(headLength, s.length()) + endTag;
			return s.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			throw new AmberException("xml decoder not support");
		}
	}
}
