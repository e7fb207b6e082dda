package com.fenvetix.amber.util;

import org.springframework.core.annotation.AnnotationUtils;

/**
 * 注解工具，由spring-core的AnnotationUtils完成实际工作。
 */
public abstract class Annotations extends AnnotationUtils {
}
