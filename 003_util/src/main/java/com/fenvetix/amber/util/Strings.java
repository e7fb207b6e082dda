package com.fenvetix.amber.util;

import org.springframework.util.StringUtils;

/**
 * 字符串工具，由spring-core的StringUtils完成实际工作。
 */
public abstract class Strings extends StringUtils {

	/**
	 * 按完整的分隔符切分，保留空串，不做trim。
	 */
	public static String[] delimiteToStringArray(String str, String delimiter) {
		return delimitedListToStringArray(str, delimiter);
	}
}
