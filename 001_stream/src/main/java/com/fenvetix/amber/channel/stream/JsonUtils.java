/*
 * Converts between JSON and objects with one shared Jackson ObjectMapper, and turns every
 * IOException into an AmberRuntimeException with a code.
 */
package com.fenvetix.amber.channel.stream;

import com.fenvetix.amber.AmberRuntimeException;

import java.io.IOException;
import java.io.InputStream;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON与对象互转，由Jackson完成。
 */
public class JsonUtils {

	/**
	 * Both the parse and the write methods share this single mapper. Jackson allows an
	 * ObjectMapper to be shared across threads once it is configured, and this one is never
	 * reconfigured.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static <T> T objectFromJson(InputStream in, Class<T> type) {
		try {
			// The type decides how Jackson builds the object. Map.class yields nested maps and
			// lists, and a JSON number like 12 becomes an Integer.
			return MAPPER.readValue(in, type);
		} catch (IOException e) {
			// Jackson's own parse errors are IOExceptions, so malformed JSON also ends here with
			// the code json_parse_error.
			throw new AmberRuntimeException("json_parse_error", e);
		}
	}

	public static <T> T objectFromJson(String json, Class<T> type) {
		try {
			return MAPPER.readValue(json, type);
		} catch (IOException e) {
			throw new AmberRuntimeException("json_parse_error", e);
		}
	}

	/**
	 * @return 按encoding编码的JSON字节
	 */
	public static byte[] jsonFromObject(Object obj, String encoding) {
		try {
			// An unknown encoding name throws UnsupportedEncodingException, which is an
			// IOException, so it is reported as json_write_error just like a serialization
			// failure.
			return MAPPER.writeValueAsString(obj).getBytes(encoding);
		} catch (IOException e) {
			throw new AmberRuntimeException("json_write_error", e);
		}
	}
}
