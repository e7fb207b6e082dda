package com.fenvetix.amber.util.time;

import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 按模式格式化与解析Clock，如 yyyy-MM-dd HH:mm:ss.fff Z。
 * 两个'|'之间的文字原样输出。
 */
public final class ClockFormatter {

	/**
	 * A span [Start, End) of the pattern. Escaped marks a |...| literal whose Start and End
	 * include both bars. compareTo orders spans by Start.
	 */
	private static final class Range implements Comparable<Range> {
		int Start;
		int End;
		boolean Escaped;

		public int compareTo(Range o) {
			return Start - o.Start;
		}
	}

	private final char[] fFormat;
	private final Range[] fRanges;
	private final CustomLocalization fCustomLocalization;
	/**
	 * Cache of formatters keyed by pattern string. Formatters taken from it never carry custom
	 * names.
	 */
	private static Map<String, ClockFormatter> formatters = new ConcurrentHashMap<String, ClockFormatter>();

	public static ClockFormatter getFormatter(String fmt) {
		ClockFormatter cf = formatters.get(fmt);
		if (cf == null) {
			cf = new ClockFormatter(fmt);
			formatters.put(fmt, cf);
		}
		return cf;
	}

	private ClockFormatter(String aFormat) {
		this(aFormat, null, null, null);
	}

	/**
	 * @param aMonths
	 *            自定义月份名称，January到December，长度必须为12；为null时使用默认名称。
	 * @param aWeekdays
	 *            自定义星期名称，Sunday到Saturday，长度必须为7。
	 * @param aAmPmIndicators
	 *            自定义上午/下午标识，长度必须为2。
	 */
	public ClockFormatter(String aFormat, String[] aMonths, String[] aWeekdays, String[] aAmPmIndicators) {
		super();
		if (aFormat == null || aFormat.length() == 0) {
			throw new IllegalArgumentException("Clock format has no content.");
		}
		fFormat = aFormat.toCharArray();
		// Custom names are used only when aMonths is non-null. aWeekdays and aAmPmIndicators are
		// then required too, with sizes 7 and 2.
		if (aMonths != null) {
			fCustomLocalization = new CustomLocalization(aMonths, aWeekdays, aAmPmIndicators);
		} else {
			fCustomLocalization = null;
		}
		/* 按格式中的起始位置存放，假定格式长度小于64。 */
		fRanges = new Range[64];
		// Fills fRanges indexed by each span's start offset, so format and parse can look a span
		// up at the current position.
		findRanges(aFormat);
	}

	public String format(Clock aClock) {
		StringBuilder result = new StringBuilder();
		int idx = 0;
		while (idx < fFormat.length) {
			char letter = fFormat[idx];

			// A span starting here is consumed whole by jumping idx to its End, so positions
			// inside a span never reach this lookup.
			Range range = fRanges[idx];
			if (range != null) {
				if (range.Escaped) {
					result.append(fFormat, range.Start + 1, range.End - range.Start - 2);
				} else {
					char token = fFormat[range.Start];
					// The run length picks the output form, e.g. "MM" gives len 2 and a
					// zero-padded month.
					formatThe(token, range.End - range.Start, aClock, result);
				}
				idx = range.End;
				continue;
			}
			/* 不属于任何范围的字符，除转义符外原样放入。 */
			if (ESCAPE_CHAR != letter) {
				result.append(letter);
			}
			++idx;
		}
		return result.toString();
	}

	/**
	 * 与format()函数的格式是一一对应的关系。
	 */
	public Clock parse(String value) {
		// -1 marks a field the pattern does not contain and is passed to Clock unchanged.
		int year = -1;
		int month = -1;
		int day = -1;
		int hour = -1;
		int minute = -1;
		int second = -1;
		int nano = -1;
		int idx = 0;
		// Counts pattern characters with no counterpart in value (the two bars of each escaped
		// span) less the value characters with no counterpart in the pattern (the 4 extra of Z),
		// so pattern offset minus diff is the value offset. With "|T|HH" and "T12", HH at
		// pattern 3..5 reads value 1..3, which is "12".
		int diff = 0;
		TimeZone tz = null;
		while (idx < fFormat.length) {
			char letter = fFormat[idx];

			Range range = fRanges[idx];
			if (range != null) {
				int additive = 0;
				if (range.Escaped) {
					/* |两个字符 */
					diff += 2;
				} else {
					char token = fFormat[range.Start];
					int len = range.End - range.Start;
					// Z takes one pattern character but five value characters such as "+0800", so
					// the slice is widened by 4. Z at pattern 20 with diff 0 reads value 20..25.
					if ('Z' == token) {
						/* "+0800", "-1400"比Z多占了4宽度 */
						additive += 4;
					}
					String val = value.substring(range.Start - diff, range.End - diff + additive);
					int[] parts = parseThe(token, len, val);
					switch (parts[0]) {
					case 0:
						year = parts[1];
						break;
					case 1:
						month = parts[1];
						break;
					case 2:
						day = parts[1];
						break;
					case 3:
						hour = parts[1];
						break;
					case 4:
						minute = parts[1];
						break;
					case 5:
						second = parts[1];
						break;
					case 6:
						nano = parts[1];
						break;
					case 7:
						// The AM/PM index (PM is 1) sets the half of an hour already parsed, 12 counting
						// as 0, so a must follow hh in the pattern to have any effect.
						if (hour != -1)
							hour = hour % 12 + 12 * parts[1];
						break;
					case 8:
						// val is the raw offset text, so "+0800" becomes the zone ID "GMT+0800".
						tz = TimeZone.getTimeZone("GMT" + val);
						break;
					}
				}
				idx = range.End;
				diff -= additive;
				continue;
			}
			// Characters outside spans must match the value exactly. A shorter value makes charAt
			// throw StringIndexOutOfBoundsException.
			char other = value.charAt(idx - diff);
			if (letter != other) {
				throw new IllegalArgumentException(
						"format not match: " + letter + "!=" + other);
			}
			++idx;
		}
		// Without a Z token the Clock gets no explicit zone.
		return tz == null ? new Clock(year, month, day, hour, minute, second, nano)
				: new Clock(year, month, day, hour, minute, second, nano, tz);
	}

	/** January ~ December */
	private static final String[] fMonths = { "January", "February", "March", "April", "May", "June", "July", "August",
			"September", "October", "November", "December" };
	/** Sunday ~ Saturday */
	private static final String[] fWeekdays = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday",
			"Saturday" };
	private static final String[] fAmPm = { "AM", "PM" };
	private static final char ESCAPE_CHAR = '|';

	private final class CustomLocalization {

		CustomLocalization(String[] aMonths, String[] aWeekdays, String[] aAmPm) {
			if (aMonths.length != 12)
				throw new IllegalArgumentException(
						"Your List of custom months must have size 12, but its size is " + aMonths.length);
			if (aWeekdays.length != 7)
				throw new IllegalArgumentException(
						"Your List of custom weekdays must have size 7, but its size is " + aWeekdays.length);
			if (aAmPm.length != 2)
				throw new IllegalArgumentException(
						"Your List of custom a.m./p.m. indicators must have size 2, but its size is " + aAmPm.length);
			Months = aMonths;
			Weekdays = aWeekdays;
			AmPmIndicators = aAmPm;
		}

		String[] Months;
		String[] Weekdays;
		String[] AmPmIndicators;
	}

	/**
	 * A bar, any run of non-bar characters, then a bar. "||" also matches, as an empty literal.
	 */
	private static final Pattern ESCAPED_RANGE = Pattern.compile("\\|[^\\|]*\\|");
	private static final int AM = 0;
	private static final int PM = 1;
	private static final String EMPTY_STRING = "";
	/**
	 * Each letter's longer runs come before its shorter ones, so "yyyy" is claimed before "yy"
	 * could match inside it. Z comes first.
	 */
	private static final String[] TOKENS = { "Z", "yyyy", "yy", "MMMM", "MMM", "MM", "M", "dd", "d", "wwww", "www",
			"hh", "h", "HH", "H", "mm", "m", "ss", "s", "a", "fffffffff", "ffffffff", "fffffff", "ffffff", "fffff",
			"ffff", "fff", "ff", "f" };

	/**
	 * Escaped spans are recorded first so that letters inside them are rejected by isInRange and
	 * stay literal.
	 */
	private void findRanges(String aFormat) {
		Matcher escaped = ESCAPED_RANGE.matcher(aFormat);
		while (escaped.find()) {
			Range range = new Range();
			range.Start = escaped.start();
			range.End = escaped.end();
			range.Escaped = true;
			fRanges[range.Start] = range;
		}
		String format = aFormat;
		for (String token : TOKENS) {
			Pattern pattern = Pattern.compile(token);
			Matcher matcher = pattern.matcher(format);
			while (matcher.find()) {
				Range range = new Range();
				range.Start = matcher.start();
				range.End = matcher.end();
				/* 只记录不在已有范围（转义范围等）内的range */
				if (!isInRange(range)) {
					fRanges[range.Start] = range;
				}
			}
			// Masking matched text with '@' of equal length keeps offsets unchanged. "yyyy-MM"
			// becomes "@@@@-MM" before "yy" is searched, so a shorter token cannot match inside a
			// longer one.
			format = format.replace(token, withCharDenotingAlreadyInterpreted(token));
		}
	}

	private String withCharDenotingAlreadyInterpreted(String aToken) {
		char[] chars = new char[aToken.length()];
		Arrays.fill(chars, '@');
		return new String(chars);
	}

	/**
	 * True when some recorded span fully contains range. Scans all 64 slots.
	 */
	private boolean isInRange(Range range) {
		boolean result = false;
		for (Range r : fRanges) {
			if ((r != null) && ((r.Start <= range.Start) && (range.End <= r.End))) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * @param values
	 *            值数组。
	 * @param value
	 *            匹配的值，只需是数组元素的前缀即可。
	 * @param add
	 *            最终要加上的值。
	 * @return 第一个匹配元素的下标加上add；没有找到，则抛出IllegalArgumentException。
	 */
	private int indexOf(String[] values, String value, int add) {
		int i = 0;
		boolean found = false;
		for (; i < values.length; i++) {
			if (values[i].startsWith(value)) {
				found = true;
				i += add;
				break;
			}
		}
		if (!found)
			throw new IllegalArgumentException("Unknown name in clock value: " + value);
		return i;
	}

	/**
	 * @return result[0]为字段代码：0年，1月，2日，3时，4分，5秒，6纳秒，7上午/下午，8时区，9星期；
	 *         result[1]为解析出的值。
	 */
	private int[] parseThe(char aCurrentToken, int len, String aClock) {
		int[] result = new int[2];
		switch (aCurrentToken) {
		case 'y': {
			// yy and yyyy both take the digits as they are, so "24" under yy gives year 24.
			if (len == 4) {
				/*
				 * yyyy pattern produces 4-digit representation for the year
				 * item.
				 */
				result[0] = 0;
				result[1] = Integer.parseInt(aClock);
				break;
			}
			result[0] = 0;
			result[1] = Integer.parseInt(aClock);
			break;
		}
		case 'M': {
			if (len == 4)
				throw new IllegalArgumentException("parser not support MMMM currently");
			if (len == 3) {
				result[0] = 1;
				String[] mm = (fCustomLocalization == null) ? fMonths : fCustomLocalization.Months;
				// Month 1..12 from a name prefix; no matching name throws.
				result[1] = indexOf(mm, aClock, 1);
				break;
			}
			if (len == 2) {
				/*
				 * MM pattern produces two-digit month representations: 01-12.
				 */
				result[0] = 1;
				result[1] = Integer.parseInt(aClock);
				break;
			}
			throw new IllegalArgumentException("parser not support M, please use MM");
		}
		case 'd': {
			if (len == 2) {
				/*
				 * dd represents two-digit day with leading zeros: 01, 02, 10,
				 * 11.
				 */
				result[0] = 2;
				result[1] = Integer.parseInt(aClock);
				break;
			}
			throw new IllegalArgumentException("parser not support d, please use dd");
		}
		case 'w': {
			if (len == 4)
				throw new IllegalArgumentException("parser not support wwww currently");
			if (len == 3) {
				/* 星期名称只被跳过，不解析出具体值 */
				result[0] = 9;
				result[1] = -1;
			}
			break;
		}
		case 'H':
			if (len == 2) {
				/*
				 * HH represents two-digit 24-hour hour-of-day with leading
				 * zeros: 00, 01, 02, 22, 23.
				 */
				result[0] = 3;
				result[1] = Integer.parseInt(aClock);
				break;
			}
			throw new IllegalArgumentException("parser not support H, please use HH");
		case 'h': {
			if (len == 1) {
				throw new IllegalArgumentException("parser not support h, please use hh");
			}
			// hh is stored as the hour as read. A later a adds 12 for PM.
			result[0] = 3;
			result[1] = Integer.parseInt(aClock);
			break;
		}
		case 'm': {
			if (len == 2) {
				/* mm produces two-digit minute representations: 00-59. */
				result[0] = 4;
				result[1] = Integer.parseInt(aClock);
				break;
			}
			throw new IllegalArgumentException("parser not support m, please use mm");
		}
		case 's': {
			if (len == 2) {
				/* ss produces two-digit second representations: 00-59. */
				result[0] = 5;
				result[1] = Integer.parseInt(aClock);
				break;
			}
			throw new IllegalArgumentException("parser not support s, please use ss");
		}
		case 'a': {
			/*
			 * a is AM (index 0) or PM (index 1), taken from the default or the
			 * custom indicators.
			 */
			result[0] = 7;
			String[] ampm = (fCustomLocalization == null) ? fAmPm : fCustomLocalization.AmPmIndicators;
			result[1] = indexOf(ampm, aClock, 0);
			break;
		}
		case 'f': {
			/*
			 * f is the second fraction, scaled to nanoseconds by the number
			 * of digits.
			 */
			if (len >= 1 && len <= 9) {
				result[0] = 6;
				// The digits are scaled to nanoseconds by the missing places: "123" under fff
				// gives 123 * 10^6 = 123000000.
				result[1] = Integer.parseInt(aClock) * (int) Math.pow(10, 9 - len);
			} else {
				throw new IllegalArgumentException(
						"Unknown token in date formatting pattern: " + aCurrentToken);
			}
			break;
		}
		case 'Z': {
			result[0] = 8;
			break;
		}
		default:
			throw new IllegalArgumentException(
					"Unknown token in date formatting pattern: " + aCurrentToken);
		}
		return result;
	}

	/**
	 * Writes a raw offset in ms as a sign plus HHmm. 28800000 is 480 minutes, giving "+0800";
	 * -34200000 is -570 minutes, giving "-0930". The sign comes from the total, so -30 minutes
	 * still prints "-0030".
	 */
	private void formatZone(long raw, StringBuilder text) {
		int minute = (int) (raw / Clocks.MINUTE_MILLIS);
		int h = Math.abs(minute / 60);
		int m = Math.abs(minute % 60);
		if (minute >= 0) {
			text.append("+");
		} else {
			text.append("-");
		}
		addLeadingZero(String.valueOf(h), text);
		addLeadingZero(String.valueOf(m), text);
	}

	private void formatThe(char aCurrentToken, int len, Clock aClock, StringBuilder text) {
		switch (aCurrentToken) {
		// "yyyy" produces 4-digit representation for the year item.
		case 'y': {
			if (len == 4) {
				text.append(valueStr(aClock.getYear()));
			} else if (len == 2) {
				// "2024" gives "24". Years of two or fewer digits print nothing.
				text.append(noCentury(valueStr(aClock.getYear())));
			}
			break;
		}
		// "MMMM" produces: January - December
		// "MMM" produces: Jan - Dec
		// "MM" produces two-digit month representations: 01-12.
		case 'M': {
			if (len == 4) {
				int month = aClock.getMonth();
				text.append(fullMonth(month));
			} else if (len == 3) {
				int month = aClock.getMonth();
				text.append(firstThreeChars(fullMonth(month)));
			} else if (len == 2) {
				addLeadingZero(valueStr(aClock.getMonth()), text);
			} else if (len == 1) {
				text.append(valueStr(aClock.getMonth()));
			}
			break;
		}
		// "dd" produces two-digit day representations with leading
		// zeros: 01, 02, 10, 11.
		case 'd': {
			if (len == 2) {
				addLeadingZero(valueStr(aClock.getDay()), text);
			} else if (len == 1) {
				text.append(valueStr(aClock.getDay()));
			}
			break;
		}
		// "wwww" Sunday-Saturday. "www" Sun-Sat
		case 'w': {
			if (len == 4) {
				int weekday = aClock.getDayOfWeek();
				text.append(fullWeekday(weekday));
			} else if (len == 3) {
				int weekday = aClock.getDayOfWeek();
				text.append(firstThreeChars(fullWeekday(weekday)));
			}
			break;
		}
		// "HH" 24-hour hour-of-day with leading zeros: 00, 01, 02, 22, 23.
		// "H" 24-hour hour-of-day without leading zero.
		case 'H':
			if (len == 2) {
				addLeadingZero(valueStr(aClock.getHour()), text);
			} else if (len == 1) {
				text.append(valueStr(aClock.getHour()));
			}
			break;
		// "hh" 12-hour hour-of-day with leading zeros.
		// "h" 12-hour hour-of-day without leading zero.
		case 'h':
			if (len == 1) {
				text.append(valueStr(twelveHourStyle(aClock.getHour())));
			} else if (len == 2) {
				addLeadingZero(valueStr(twelveHourStyle(aClock.getHour())), text);
			}
			break;
		// "mm" produces two-digit minute representations: 00-59.
		case 'm':
			if (len == 2) {
				addLeadingZero(valueStr(aClock.getMinute()), text);
			} else if (len == 1) {
				text.append(valueStr(aClock.getMinute()));
			}
			break;
		// "ss" produces two-digit second representations: 00-59.
		case 's':
			if (len == 2) {
				addLeadingZero(valueStr(aClock.getSecond()), text);
			} else if (len == 1) {
				text.append(valueStr(aClock.getSecond()));
			}
			break;
		// "a" produces:
		// AM - when clock time is before 12:00 PM
		// PM - when clock time is after 12:00 PM (including 12:00 PM)
		// By default uses AM and PM, or the custom indicators if given.
		case 'a':
			text.append(amPmIndicator(aClock.getHour()));
			break;
		// Produces the second fraction, up to nanoseconds.
		// This is very similar to S in the SimpleDateFormat.
		case 'f':
			if (len >= 1 && len <= 9) {
				StringBuilder nanos = new StringBuilder();
				nanosWithLeadingZeroes(aClock.getNanosecond(), nanos);
				/*
				 * keep only the first len digits
				 */
				if (nanos.length() >= len) {
					text.append(nanos.substring(0, len));
				} else {
					text.append(nanos);
				}
			} else {
				throw new IllegalArgumentException(
						"Unknown token in date formatting pattern: " + aCurrentToken);
			}
			break;
		case 'Z':
			TimeZone tz = aClock.getTimeZone();
			// The offset in force at the clock's instant, daylight saving included.
			formatZone(tz.getOffset(aClock.getTimeInMillis()), text);
			break;
		default:
			throw new IllegalArgumentException(
					"Unknown token in date formatting pattern: " + aCurrentToken);
		}
	}

	/**
	 * -1 marks an absent field and prints as empty.
	 */
	private String valueStr(int aItem) {
		String result = EMPTY_STRING;
		if (aItem != -1) {
			result = String.valueOf(aItem);
		}
		return result;
	}

	private String noCentury(String aItem) {
		String result = EMPTY_STRING;
		if (aItem != null && aItem.length() > 2) {
			result = aItem.substring(2);
		}
		return result;
	}

	/**
	 * Left-pads to nine digits, e.g. 1500 becomes "000001500".
	 */
	private void nanosWithLeadingZeroes(int aNanos, StringBuilder text) {
		String result = valueStr(aNanos);
		int len = result.length();
		while (len < 9) {
			++len;
			text.append('0');
		}
		text.append(result);
	}

	/**
	 * Only a one-character value gets a leading zero. An empty value stays empty.
	 */
	private void addLeadingZero(String aTimePart, StringBuilder text) {
		/* see if it's needed to add a leading zero. */
		if (aTimePart != null) {
			if (aTimePart.length() == 1) {
				text.append('0');
			}
		}
		text.append(aTimePart);
	}

	private String firstThreeChars(String aText) {
		String result = aText;
		if (aText != null && aText.length() >= 3) {
			result = aText.substring(0, 3);
		}
		return result;
	}

	private String fullMonth(int aMonth) {
		String result = EMPTY_STRING;
		if (aMonth != -1) {
			/*
			 * January = 1, February = 2,... - the one clock API convention.
			 */
			if (fCustomLocalization != null) {
				// Months are 1..12, hence the index aMonth - 1.
				result = fCustomLocalization.Months[aMonth - 1];
			} else {
				result = fMonths[aMonth - 1];
			}
		}
		return result;
	}

	private String fullWeekday(int aWeekday) {
		String result = EMPTY_STRING;
		if (aWeekday != -1) {
			// Sunday = 0, Monday = 1, Tuesday = 2,... - the one clock API
			// convention.
			if (fCustomLocalization != null) {
				result = fCustomLocalization.Weekdays[aWeekday];
			} else {
				result = fWeekdays[aWeekday];
			}
		}
		return result;
	}

	/**
	 * Hours 13..23 map to 1..11 and 0 maps to 12. Other values are returned as given.
	 */
	private int twelveHourStyle(int aHour) {
		int result = aHour;
		if (aHour == 0) {
			result = 12;
		} else if (aHour > 12) {
			result = aHour - 12;
		}
		return result;
	}

	private String amPmIndicator(int aHour) {
		String result = EMPTY_STRING;
		if (aHour != -1) {
			if (fCustomLocalization != null) {
				result = lookupAmPmFor(fCustomLocalization.AmPmIndicators, aHour);
			} else {
				result = lookupAmPmFor(fAmPm, aHour);
			}
		}
		return result;
	}

	private String lookupAmPmFor(String[] names, int aHour) {
		String result = EMPTY_STRING;
		int idx = AM;
		// Hour 12 and later select PM.
		if (aHour >= 12) {
			idx = PM;
		}
		result = names[idx];
		return result;
	}
}
