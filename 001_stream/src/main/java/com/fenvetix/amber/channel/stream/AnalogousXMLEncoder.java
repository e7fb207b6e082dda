/*
 * Strips an outer rootTag element when present. It then prefixes the body with its byte length as
 * decimal digits, left-padded with filling to headLength characters, and returns the result
 * encoded in the configured charset.
 */
package com.fenvetix.amber.channel.stream;

import com.fenvetix.amber.AmberException;
import com.fenvetix.amber.channel.Transform;
import com.fenvetix.amber.core.Context;

import java.io.UnsupportedEncodingException;

public class AnalogousXMLEncoder implements Transform {

	private String rootTag;
	private String filling = "0";
	private int headLength;
	private boolean headInclude = false;
	private String encoding = "UTF-8";

	public void setRootTag(String rootTag) {
		this.rootTag = rootTag;
	}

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
		try {
			String outStr = new String((byte[]) out, encoding);
			String startTag = "<" + rootTag + ">";
			String endTag = "</" + rootTag + ">";
			int endIndex = outStr.indexOf(endTag);
			// Tags are removed only when the text starts with the start tag and the end tag is
			// found after position zero; otherwise the whole text is the body.
			if (outStr.startsWith(startTag, 0) && endIndex > 0) {
				outStr = outStr.substring(startTag.length(), endIndex);
			}
			int bodyLength = outStr.getBytes(encoding).length;
			int length = bodyLength;
			// With headInclude the count covers the header too: a 120-byte body with headLength 6
			// gives "000126", without it "000120".
			if (this.headInclude) {
				length = this.headLength + bodyLength;
			}
			String headStr = String.valueOf(length);
			// A number with more digits than headLength is kept whole, so the header then comes
			// out longer than headLength.
			while (headStr.length() < this.headLength) {
				headStr = filling + headStr;
			}
			outStr = headStr + outStr;
			return outStr.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			throw new AmberException("xml encoder not support");
		}
	}
}
