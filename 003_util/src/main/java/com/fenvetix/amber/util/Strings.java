package com.fenvetix.amber.util;

import org.springframework.util.StringUtils;

/**
 * 字符串工具，由spring-core的StringUtils完成实际工作。
 */
public abstract class Strings extends StringUtils {
}
