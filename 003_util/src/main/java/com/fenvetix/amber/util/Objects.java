package com.fenvetix.amber.util;

import org.springframework.util.ObjectUtils;

/**
 * 对象工具，由spring-core的ObjectUtils完成实际工作。
 */
public abstract class Objects extends ObjectUtils {
}
