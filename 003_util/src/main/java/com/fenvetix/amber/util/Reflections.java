package com.fenvetix.amber.util;

import org.springframework.util.ReflectionUtils;

/**
 * 反射工具，由spring-core的ReflectionUtils完成实际工作，MethodCallback与MethodFilter亦来自它。
 */
public abstract class Reflections extends ReflectionUtils {
}
