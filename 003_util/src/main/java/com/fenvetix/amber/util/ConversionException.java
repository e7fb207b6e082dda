/*
 * Unchecked error that wraps a conversion's cause with a message; DefaultConversion throws it for
 * parse and conversion failures.
 */
package com.fenvetix.amber.util;

/**
 * 数据转换失败.
 */
public class ConversionException extends RuntimeException {

	private static final long serialVersionUID = -2453193745628432167L;

	public ConversionException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
