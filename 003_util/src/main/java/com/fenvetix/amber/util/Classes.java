package com.fenvetix.amber.util;

import org.springframework.util.ClassUtils;

/**
 * 类工具，由spring-core的ClassUtils完成实际工作。
 */
public abstract class Classes extends ClassUtils {
}
