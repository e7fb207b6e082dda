package com.fenvetix.amber.util.time;

public class Clocks {

	private Clocks() {

	}

	/**
	 * Per-month offsets used by dayOfWeek, indexed by m - 1.
	 */
	static int[] dayOfWeekQuick = { 0, 3, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4 };
	/**
	 * Julian day number of 1970-01-01, the zero point of epoch days.
	 */
	static final int EPOCH_JULIAN_DAY = 2440588;
	/**
	 * Three days after the epoch day, which is a Sunday by dayOfWeek, so epoch weeks run Sunday to
	 * Saturday.
	 */
	static final int EPOCH_WEEK_INDEX_JULIAN_DAY = 2440591;
	/* 一分钟的毫秒数值 */
	static final int MINUTE_MILLIS = 60000;
	static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
	static final int DAY_MILLIS = 24 * HOUR_MILLIS;

	public static int daysInMonth(int aYear, int aMonth) {
		if (aMonth == 2) {
			return (isLeapYear(aYear)) ? 29 : 28;
		}
		// For months other than February, (m & 1) ^ (m >> 3) is 1 for 31-day months. 1 gives 31, 4
		// gives 30, 8 gives 31 and 9 gives 30. Valid only for 1..12.
		return 30 + ((aMonth & 1) ^ (aMonth >> 3));
	}

	public static boolean isLeapYear(int aYear) {
		boolean result = false;
		if (aYear % 100 == 0) {
			if (aYear % 400 == 0) {
				result = true;
			}
		} else if (aYear % 4 == 0) {
			result = true;
		}
		return result;
	}

	public static int dayOfYear(int aYear, int aMonth, int aDay) {
		int k = isLeapYear(aYear) ? 1 : 2;
		// k is 1 in leap years and 2 otherwise. March 1 in a common year gives 91 - 2 + 1 - 30 =
		// 60.
		int result = (275 * aMonth / 9) - k * ((aMonth + 9) / 12) + aDay - 30;
		return result;
	}

	/**
	 * @param y
	 *            指年份，一般为四位
	 * @param m
	 *            月份，从1到12
	 * @param day
	 *            天
	 * @return 星期几 0为星期天，其它类推。
	 */
	public static int dayOfWeek(int y, int m, int day) {
		// January and February count as months of the previous year, so a is 1 for them and 0
		// otherwise.
		int a = (14 - m) / 12;
		int y1 = y - a;
		int result = (day + y1 + y1 / 4 - y1 / 100 + y1 / 400 + dayOfWeekQuick[m - 1]) % 7;
		return result;
	}

	/**
	 * 计算某日期是一个月中的第几个星期。
	 * 
	 * @param year
	 *            年份，如1989。
	 * @param month
	 *            months from 1 to 12
	 * @param day
	 *            days from 1 to 31, etc. 28,29,30,31
	 */
	public static int weekOfMonth(int year, int month, int day) {
		/* 该月1号星期几。星期天 0，其它类推。 */
		int dayOfWeek = dayOfWeek(year, month, 1);
		/* 1号所在的星期为第1个星期 */
		int week = 1 + (day + dayOfWeek - 1) / 7;
		return week;
	}

	/**
	 * @param year
	 *            指年份，一般为四位
	 * @param month
	 *            月份，从1到12
	 * @return 该月有几个星期，4或5或6个星期
	 */
	public static int weeksInMonth(int year, int month) {
		int daysInMonth = daysInMonth(year, month);
		int result = weekOfMonth(year, month, daysInMonth);
		return result;
	}

	/**
	 * @param y
	 *            年
	 * @param m
	 *            月
	 * @param nth
	 *            第x个星期x
	 * @param weekday
	 *            注意是0~6周日到周六
	 * @return 月内天数；不存在第x个星期x时抛出IllegalArgumentException
	 */
	public static int nthWeekdayOfMonth(int y, int m, int nth, int weekday) {
		if (nth <= 0 || nth > 6)
			throw new IllegalArgumentException("nth not in 1-6");
		/* 第nth个七天区间之前的一天 */
		int index = (nth - 1) * 7;
		/* 该区间内第一个为weekday的日子 */
		int day = index + 1 + (6 + weekday - dayOfWeek(y, m, index)) % 7;
		int days = daysInMonth(y, m);
		if (day > days)
			throw new IllegalArgumentException("over days in month: " + days);
		return day;
	}

	/**
	 * 计算与1970-01-01 相差多少天
	 * 
	 */
	public static int date2EpochDays(int y, int m, int d) {
		int julianDays = date2JulianDayNumber(y, m, d);
		return julianDays - EPOCH_JULIAN_DAY;
	}

	public static int[] epochDays2Date(int epochDays) {
		int days = epochDays + EPOCH_JULIAN_DAY;
		return julianDayNumber2Date(days);
	}

	public static int epochWeekIndex(int y, int m, int d) {
		int days = date2JulianDayNumber(y, m, d) - EPOCH_WEEK_INDEX_JULIAN_DAY;
		// Dates 1970-01-04 through 1970-01-10 give 1.
		return Math.floorDiv(days, 7) + 1;
	}

	/**
	 * @param nano
	 *            nanosecond值
	 */
	public static long clock2millis(int y, int m, int d, int h, int M, int s, int nano) {
		// The cast makes the multiplication long. Days times 86400000 exceeds int range after
		// about 24 days.
		long t0 = date2EpochDays(y, m, d) * (long) DAY_MILLIS;
		long t1 = h * HOUR_MILLIS + M * MINUTE_MILLIS + s * 1000;
		// Nanoseconds below a millisecond are truncated.
		return t0 + t1 + nano / 1000000;
	}

	/**
	 * @param millis
	 *            自1970-01-01起的毫秒数
	 * @return y,m,d,h,m,s,nanosecond
	 */
	public static int[] millis2Clock(long millis) {
		int n = (int) Math.floorMod(millis, 1000L) * 1000000;
		int days = (int) Math.floorDiv(millis, (long) DAY_MILLIS);
		int times = (int) Math.floorMod(millis, (long) DAY_MILLIS);
		int[] date = epochDays2Date(days);
		int h = times / HOUR_MILLIS;
		int hh = times % HOUR_MILLIS;
		int m = hh / MINUTE_MILLIS;
		int s = hh % MINUTE_MILLIS / 1000;
		return new int[] { date[0], date[1], date[2], h, m, s, n };
	}

	/**
	 * @param y
	 *            指年份，一般为四位
	 * @param m
	 *            月份，从1到12
	 * @param d
	 *            天
	 * @return 将其转换为儒略日
	 */
	public static int date2JulianDayNumber(int y, int m, int d) {
		// Integer-only Gregorian date to Julian day number. (m - 14) / 12 is -1 for January and
		// February and 0 otherwise, using Java's truncation toward zero. 1970-01-01 gives 2440588.
		int result = (1461 * (y + 4800 + (m - 14) / 12)) / 4 + (367 * (m - 2 - 12 * ((m - 14) / 12))) / 12
				- (3 * ((y + 4900 + (m - 14) / 12) / 100)) / 4 + d - 32075;
		return result;
	}

	public static int[] julianDayNumber2Date(int julianDayNumber) {
		// Inverse of date2JulianDayNumber, returning {year, month, day}.
		int l = julianDayNumber + 68569;
		int n = (4 * l) / 146097;
		l = l - (146097 * n + 3) / 4;
		int i = (4000 * (l + 1)) / 1461001;
		l = l - (1461 * i) / 4 + 31;
		int j = (80 * l) / 2447;
		int d = l - (2447 * j) / 80;
		l = j / 11;
		int m = j + 2 - (12 * l);
		int y = 100 * (n - 49) + i + l;
		return new int[] { y, m, d };
	}

	/**
	 * @param y
	 *            指年份，一般为四位
	 * @param m
	 *            月份，从1到12
	 * @param d
	 *            天
	 * @param y1
	 *            指年份，一般为四位
	 * @param m1
	 *            月份，从1到12
	 * @param d1
	 *            天
	 * @return 即y1m1d1相差y m d多少周
	 */
	public static int weekIndex(int y, int m, int d, int y1, int m1, int d1) {
		int twoSum = date2JulianDayNumber(y, m, d) - date2JulianDayNumber(y1, m1, d1);
		// twoSum is the first date minus the second, and / 7 truncates toward zero.
		return twoSum / 7 + 1;
	}

}
