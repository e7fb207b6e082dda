/*
 * Converts values between types through one shared instance. Plain conversions go to Spring's
 * shared DefaultConversionService. A non-null format first parses a String into a Date with
 * ClockFormatter or into a Number with DecimalFormat, or turns a Date or Number into a String. The
 * two shorter convert overloads both funnel into the four-argument one.
 */
package com.fenvetix.amber.util;

import com.fenvetix.amber.util.time.Clock;
import com.fenvetix.amber.util.time.ClockFormatter;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;

import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;

/**
 * 默认数据转换器：类型转换由spring-core的DefaultConversionService完成；
 * 给出格式时，日期按ClockFormatter、数字按DecimalFormat格式化或解析。
 */
public class DefaultConversion implements Conversion {

	private static final DefaultConversion INSTANCE = new DefaultConversion();

	private final ConversionService service = DefaultConversionService.getSharedInstance();

	public static DefaultConversion getInstance() {
		return INSTANCE;
	}

	@Override
	public <To> To convert(Object o, Class<To> to) throws ConversionException {
		return convert(o, to, null);
	}

	@Override
	public <To> To convert(Object o, Class<To> to, String format) throws ConversionException {
		// A null value has no class, so null is passed as the source type.
		return convert(o, o == null ? null : o.getClass(), to, format);
	}

	@Override
	public <From, To> To convert(Object o, Class<From> from, Class<To> to, String format) throws ConversionException {
		try {
			Object val = o;
			// A parsed value still goes through the service. For example, 1,234 with format #,##0
			// parses to Long 1234, which the service then turns into an Integer when the target is
			// Integer.
			if (format != null && val instanceof String) {
				if (Date.class.isAssignableFrom(to)) {
					val = ClockFormatter.getFormatter(format).parse((String) val).toDate();
				} else if (Number.class.isAssignableFrom(Classes.resolvePrimitiveIfNecessary(to))) {
					val = new DecimalFormat(format).parse((String) val);
				}
			} else if (format != null && to == String.class) {
				if (val instanceof Date) {
					return to.cast(ClockFormatter.getFormatter(format).format(Clock.forDateTime((Date) val)));
				} else if (val instanceof Number) {
					// Formatting returns directly. A Date or Number with format 0.00 gives a
					// String such as 12.50 without passing through the service.
					return to.cast(new DecimalFormat(format).format(val));
				}
			}
			// Any other case, including a format paired with a value it does not handle, is left
			// to the service alone.
			return service.convert(val, to);
		} catch (ParseException e) {
			throw new ConversionException("Cannot parse [" + o + "] with format " + format, e);
		} catch (RuntimeException e) {
			throw new ConversionException("Cannot convert [" + o + "] to " + to.getName(), e);
		}
	}

	@Override
	public boolean canConvert(Class<?> type, Class<?> to) {
		return service.canConvert(type, to);
	}
}
