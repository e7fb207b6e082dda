package com.fenvetix.amber.util;

/**
 * 断言工具，由spring-core的Assert完成实际工作。
 */
public abstract class Assert extends org.springframework.util.Assert {
}
