/*
 * Converts objects to target types, optionally with a format string and explicit source type;
 * DEFAULT comes from DefaultConversion.getInstance().
 */
package com.fenvetix.amber.util;

/**
 * 数据转换器.
 * 
 */
public interface Conversion {
	Conversion DEFAULT = DefaultConversion.getInstance();
	<To> To convert(Object o, Class<To> to) throws ConversionException;

	<To> To convert(Object o, Class<To> to, String format) throws ConversionException;

	<From, To> To convert(Object o, Class<From> from, Class<To> to, String format) throws ConversionException;
	
	boolean canConvert(Class<?> type, Class<?> to);
}
