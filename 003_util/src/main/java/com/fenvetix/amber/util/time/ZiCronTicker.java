/*
 * Parses a six-field cron expression (second, minute, hour, day of month, month, day of week) into
 * bitmasks once, in the constructor, and then finds the next matching time after a given date in
 * one time zone. next() starts a Clock one second past the input, and doNext walks second, minute,
 * hour, day and month in that order, restarting whenever a field has to move so that lower fields
 * are checked again. A day matches only when both the day-of-month and the day-of-week masks hit;
 * the week masks also cover nth and nth-last weekdays and week periods counted from the start
 * date. When the found day is a holiday on a day marked F or B, the HolidayPolicy shifts it, and
 * the shifted time is passed to DateFactory with the unshifted one. Optional start and end dates
 * bound the results.
 */
package com.fenvetix.amber.util.time;

import com.fenvetix.amber.util.Strings;

import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

class ZiCronTicker implements Ticker {
    /**
     * A name's position here is the digit that ordinals() puts in its place, so SUN becomes 0 and
     * SAT becomes 6.
     */
    private final static String[] WEEK_DAY_NAMES = new String[] {
            "SUN","MON","TUE","WED","THU","FRI","SAT"};
    /**
     * Index 0 is filler so that JAN becomes 1 and DEC becomes 12, which fits the 1-12 range that
     * setMonths parses.
     */
    private final static String[] MONTH_NAMES = new String[] {
            "FOO","JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC"};

    /**
     * Largest gap allowed between the year a search starts in and the clock's year; beyond it
     * doNext throws an IllegalStateException.
     */
    private static final int   OVERFLOW_YEAR  = 4;

    private static final int   SECONDS        = 60;
    private static final int   MINUTES        = 60;
    private static final int   HOURS          = 24;
    private static final int   WEEK_DAYS      = 7;
    private static final int   MONTH_DAYS     = 31;
    private static final int   MONTHS         = 12;
    /**
     * A month covers at most six Sunday-based week rows, so '#' counts run 1-6 and the nth-last
     * weekdays need six blocks of seven bits.
     */
    private static final int   MONTH_WEEKS    = 6;
    /**
     * Used only for the 4*366-day step limit in findNextDay.
     */
    private static final int   YEAR_DAYS      = 366;

    // days[62] = {1,2,...31,-31,-30,...,-1}
    private static final int   DAYS_SIZE      = 2*MONTH_DAYS;
    // weeks[13] = {0,1,2,3,4,5,6,-6,-5,-4,-3,-2,-1}
    private static final int   WEEKS_SIZE     = WEEK_DAYS + MONTH_WEEKS;

    /**
     * Second s is stored at bit s; the minutes mask uses the same layout.
     */
    private final long         seconds;
    private final long         minutes;
    /**
     * 24 bits fit in an int, so the mask is narrowed after parsing.
     */
    private final int          hours;

    /**
     * Bits for every allowed day; the forward and backward masks are subsets that mark days
     * written with an F or B step.
     */
    private final long         daysOfMonth;
    private final long         daysOfMonthForward;
    private final long         daysOfMonthBackward;

    /**
     * Month m is stored at bit m-1, so 12 bits fit in an int.
     */
    private final int          months;

    private final long[]       daysOfWeek     = new long[3];

    /**
     * Kept only for error messages and toString.
     */
    private final byte[]       expression;
    /**
     * Only the zone id is kept; next() rebuilds the TimeZone from it on each call.
     */
    private final char[]       timeZone;
    private final long         start;
    private final long         end;
    /**
     * Week index of the start date in the given zone; '%' periods count weeks from it, and it is 0
     * when there is no start.
     */
    private final int          startWeekIndex;

    private final HolidayPolicy holidayPolicy;

    public ZiCronTicker(String expression, TimeZone timeZone, HolidayPolicy holidayPolicy, Date start, Date end){
        this.expression = expression.getBytes();
        this.timeZone = timeZone.getID().toCharArray();
        // start has to be set before setDaysOfWeek runs, because that parse rejects '%' periods
        // while this.start is 0.
        this.start = start == null ? 0 : start.getTime();
        this.startWeekIndex = start == null ? 0 : Clock.forTimeInMillis(this.start, timeZone).getWeekIndex();
        this.end = end == null ? 0 : end.getTime();
        this.holidayPolicy = holidayPolicy;

        // Fields are split on spaces and exactly six are required, so the expression has no year
        // field.
        String[] fields = Strings.tokenizeToStringArray(expression, " ");
        if(fields.length != 6)
            err(String.format("cron must has 6 fields (found %d in %s)",
                    fields.length, expression));

        this.seconds = setNumberHits(fields[0], 0, 59);
        this.minutes = setNumberHits(fields[1], 0, 59);
        this.hours = (int) setNumberHits(fields[2], 0, 23);
        // One parse fills three masks: all days, forward days and backward days.
        long[] days = setDaysOfMonth(fields[3]);
        this.daysOfMonth = days[0];
        this.daysOfMonthForward = days[1];
        this.daysOfMonthBackward = days[2];
        this.months = (int) setMonths(fields[4]);
        setDaysOfWeek(daysOfWeek, fields[5]);
    }

    @Override
    public Date next(Date date) {
        // start and end of 0 mean unbounded. No time after end is given.
        if(end > 0 && date.getTime() > end)
            return null;
        // Before the start date, the start instant itself is returned with -1 as the second
        // argument, without matching it against the expression.
        if(start > 0 && date.getTime() < start)
            return DateFactory.DEFAULT.create(start,-1l);
        TimeZone tz = TimeZone.getTimeZone(new String(timeZone));
        Clock now = Clock.forTimeInMillis(date.getTime(), tz);
        // The search starts one whole second after the input, so an input that already matches is
        // not returned again; zeroing nanoseconds keeps results on whole seconds.
        Clock clock = now.copy().addSecond(1).setNanosecond(0);
        // doNext moves this clock in place; now is kept unchanged for the holiday shift.
        doNext(clock, clock.getYear());
        long defined = clock.getTimeInMillis();
        // Checked again because the search can run past the end even when the input was before it.
        if(end > 0 && defined > end)
            return null;
        Date ret = DateFactory.DEFAULT.create(defined);
        if(holidayPolicy.isHoliday(clock)) {
            ret = transform(clock, now, defined);
        }
        return ret;
    }
    
    /**
     * Asks the policy to shift a holiday result when its day is in the forward or backward mask,
     * and passes the shifted time as scheduled unless the expression already hits the shifted day
     * on its own. defined, the unshifted time, is always passed through. scheduled stays -1 when
     * the day is in neither mask, when the shift does not land strictly after now, or when the
     * shifted day matches all the day checks.
     */
    protected Date transform(Clock clock, Clock now, long defined) {
        long scheduled = -1;
        boolean transformed = false;
        
        // The day is tested both by its number and by its from-the-end bit, so a day marked 'L' is
        // found as well as one marked by number.
        int dayOfMonth = clock.getDay() - 1;
        int lastDayOfMonth = getLastDayOfMonth(dayOfMonth, clock.getDaysInMonth());
        // Forward wins when a day sits in both masks.
        if(isInMonthDays(this.daysOfMonthForward, dayOfMonth, lastDayOfMonth)) {
            holidayPolicy.forward(clock);
            transformed = true;
        } else if(isInMonthDays(this.daysOfMonthBackward, dayOfMonth, lastDayOfMonth)) {
            holidayPolicy.backward(clock);
            transformed = true;
        }
        // The policy has moved clock, so every value below is worked out again, since the shift
        // may have crossed into another month.
        if(transformed && clock.after(now)) {
            scheduled = clock.getTimeInMillis();
            int maxDayOfMonth = clock.getDaysInMonth();
            int weekDayOfFirst = Clocks.dayOfWeek(clock.getYear(), clock.getMonth(), 1);
            int weekDayOfLast = Clocks.dayOfWeek(clock.getYear(), clock.getMonth(), maxDayOfMonth);
            int maxWeekOfMonth = 1 + (maxDayOfMonth + weekDayOfFirst - 1) / WEEK_DAYS;
            dayOfMonth = clock.getDay() - 1;
            lastDayOfMonth = getLastDayOfMonth(dayOfMonth, maxDayOfMonth);
            int weekDay = clock.getDayOfWeek();
            int weekOfMonth = clock.getWeekOfMonth();
            int nthWeekDay = getNthWeekDay(weekDay, weekOfMonth, weekDayOfFirst);
            int lastNthWeekDay = getLastNthWeekDay(weekDay, weekOfMonth, weekDayOfLast, maxWeekOfMonth);
            int weekdiff = clock.getWeekIndex() - startWeekIndex;
            // Example: 1%2 with a holiday on the 15th marked F, which the policy shifts to Monday
            // the 16th. If the 16th is an allowed day and falls in an even week after the start
            // week, the expression fires there anyway, so scheduled goes back to -1.
            if(isInMonthDays(this.daysOfMonth, dayOfMonth, lastDayOfMonth)
                    && isInWeekDays(this.daysOfWeek, weekDay, nthWeekDay, lastNthWeekDay)
                    && isInWeekPeriods(this.daysOfWeek[2], weekDay, weekdiff)) {
                scheduled = -1;
            }
        } 
        return DateFactory.DEFAULT.create(defined, scheduled);
    }
    
    /**
     * Fixes fields from lowest to highest. resets gathers flags (1 second, 2 minute, 4 hour, 8
     * day) for fields that already matched; findNext and findNextDay set those back to their
     * lowest value when a higher field moves. Whenever minute, hour, day or month has to move, the
     * search restarts on the updated clock, and the checks that follow the restart then see a
     * clock that already matches. startYear stays fixed through the recursion for the overflow
     * check.
     */
    private void doNext(Clock clock, int startYear) {
        int resets = 0;

        // first bit is second, set 1 -> 0b0001 = 1
        int second = clock.getSecond();
        // A second that runs past its last allowed value carries one minute (flag 2); no restart
        // is needed because the minute check comes next.
        int updateSecond = findNext(this.seconds, second, clock, 1, 2, resets);
        if (second == updateSecond) {
            resets |= 1;
        }

        // second bit is minute. set 2 -> 0b0010 = 2.
        int minute = clock.getMinute();
        int updateMinute = findNext(this.minutes, minute, clock, 2, 4, resets);
        if (minute == updateMinute) {
            resets |= 2;
        } else {
            doNext(clock, startYear);
        }

        // thrid bit is hour. set 4 -> 0b0100 = 4.
        int hour = clock.getHour();
        int updateHour = findNext(this.hours, hour, clock, 4, 8, resets);
        if (hour == updateHour) {
            resets |= 4;
        } else {
            doNext(clock, startYear);
        }

        // The walk may end on the same day number in a later month, so the time tells a move.
        long time = clock.getTimeInMillis();
        int dayOfMonth = clock.getDay() - 1;
        // findNextDay walks forward day by day until the day-of-month and day-of-week checks both
        // pass.
        int updateDayOfMonth = findNextDay(clock, dayOfMonth, this.daysOfMonth, this.daysOfWeek, resets);
        if (dayOfMonth == updateDayOfMonth && time == clock.getTimeInMillis()) {
            resets |= 8;
        } else {
            doNext(clock, startYear);
        }

        int month = clock.getMonth() - 1;
        // The 0-based month lines up with the months mask; past the last allowed month, findNext
        // adds a year.
        int updateMonth = findNext(this.months, month, clock, 16, 32, resets);
        if (month != updateMonth) {
            // Example: 0 0 0 30 FEB * can never match. The day walk reaches March 30, the month
            // step jumps to February of the next year, and this repeats until the year gap passes
            // 4 and an exception is thrown.
            if (clock.getYear() - startYear > OVERFLOW_YEAR) {
                throw new IllegalStateException("year-diff > " + OVERFLOW_YEAR + " for expression: "
                                                + new String(this.expression));
            }
            doNext(clock, startYear);
        }
    }
    
    /**
     * Example: in a 30-day month, day 30 (dayOfMonth 29) checks bit 29 and bit 61, which is where
     * 'L' is stored.
     */
    private static boolean isInMonthDays(long daysOfMonth, int dayOfMonth, int lastDayOfMonth) {
        if(!Bits.get(dayOfMonth, daysOfMonth) && !Bits.get(lastDayOfMonth, daysOfMonth))
            return false;
        return true;
    }
    
    /**
     * A weekday hits through any of its three positions: plain weekday, nth weekday, or nth-last
     * weekday.
     */
    private static boolean isInWeekDays(long[] daysOfWeek, int weekDay, int nthWeekDay, int nthLastWeekDay) {
        if(!Bits.get(weekDay, daysOfWeek) && !Bits.get(nthWeekDay, daysOfWeek) && !Bits.get(nthLastWeekDay, daysOfWeek))
            return false;
        return true;
    }
    
    /**
     * Maps a 0-based day to its from-the-end bit. Example: in a 30-day month, day 30 gives
     * 62-30+29 = 61, the bit for L, and day 1 gives 32, the bit for 30L.
     */
    private static int getLastDayOfMonth(int dayOfMonth, int maxDayOfMonth) {
       return DAYS_SIZE - maxDayOfMonth + dayOfMonth;
    }
    
    /**
     * Week rows start on Sunday, so a weekday that comes before the month's first weekday appears
     * first in row 2. Example: a month starting on Wednesday; Monday in row 2 gives 1*7+1 = 8, the
     * bit for 1#1.
     */
    private static int getNthWeekDay(int weekDay, int weekOfMonth, int weekDayOfFirst) {
        return (weekDay < weekDayOfFirst ? weekOfMonth - 1 : weekOfMonth) * WEEK_DAYS + weekDay;
    }
    
    /**
     * Example: a 31-day month starting on Saturday has 6 rows and ends on a Monday. Friday in row
     * 5 is after Monday, so it counts as row 6, giving (13-1)*7+5 = 89, the bit for 5#1L.
     */
    private static int getLastNthWeekDay(int weekDay, int weekOfMonth, int weekDayOfLast, int maxWeekOfMonth) {
        return (WEEKS_SIZE - (maxWeekOfMonth - (weekDay > weekDayOfLast ? weekOfMonth + 1 : weekOfMonth) + 1)) * WEEK_DAYS + weekDay;
    }
    
    /**
     * Each weekday's period sits in its own byte, and 0 means no period. Example: 1%2 lets Mondays
     * hit in weeks 0, 2 and 4 after the start week, but not in week 3.
     */
    private static boolean isInWeekPeriods(long periods, int weekDay, int weekdiff) {
        int period = ((int)(periods >> 8 * weekDay)) & 0xff;
        if(period == 0) return true;
        if((weekdiff)%period == 0)  return true;
        return false;
    }
    
    /**
     * Serves as the loop condition in findNextDay: true as soon as any one of the three checks
     * fails.
     */
    private boolean isNotInDays(Clock clock, int dayOfMonth, int lastDayOfMonth, int weekDay,
        int nthWeekDay, int lastNthWeekDay, long daysOfMonth, long[] daysOfWeek, int weekdiff) {
        if(!isInMonthDays(daysOfMonth, dayOfMonth, lastDayOfMonth))
            return true;
        if(!isInWeekDays(daysOfWeek, weekDay, nthWeekDay, lastNthWeekDay))
            return true;
        if(!isInWeekPeriods(daysOfWeek[2], weekDay, weekdiff))
            return true;
        return false;
    }

    // bits 0-6: weekdays, 7-48: nth weekday (day + 7*n), 49-90: nth-last weekday;
    // bits[2] holds an 8-bit period per weekday
    private void setDaysOfWeek(long[] bits, String value) {
        // '?' means the same as '*'.
        if (value.contains("?")) {
            value = value.replace('?', '*');
        }

        //[0,1-6]:do not allowed "L"
        value = ordinals(value, WEEK_DAY_NAMES);
        String[] fields = Strings.delimitedListToStringArray(value, ",");
        for (String field : fields) {
            // Bounds for '#' fields: 0#6L gives 0-42 = -42 and 6#6 gives 6+42 = 48.
            int min = -MONTH_WEEKS * WEEK_DAYS;
            int max = MONTH_WEEKS * WEEK_DAYS + WEEK_DAYS - 1;
            // Each field takes its own bounds: 0-6 when it lacks '#'.
            if (!field.contains("#")) {
                min = 0 * WEEK_DAYS;
                max = WEEK_DAYS - 1;
            }

            if(field.contains("/")) {
                if(field.contains("%"))
                    err("day_of_week field cannot contain both '/' and '%': " + field);
                if(field.contains("#"))
                    err("day_of_week field cannot contain both '/' and '#': " + field);
                String[] split = Strings.delimitedListToStringArray(field, "/");
                if (split.length > 2) {
                    err("Incrementer has more than two fields: " + field);
                }
                int[] range = getRange(split[0], min, max);
                checkWeeks(range, field);
                // Example: 1-5/2 sets Monday, Wednesday and Friday.
                int delta = Integer.valueOf(split[1]);
                int base = range[0] < 0 ? WEEKS_SIZE*WEEK_DAYS+1-1 : 0;
                for (int i = base+range[0]; i <= base+range[1]; i+=delta) {
                    Bits.set(i, bits);
                }
            } else {
                if(field.contains("%")) {
                    if(field.contains("#"))
                        err("day_of_week field cannot contain both '#' and '%': " + field);
                    String[] split = Strings.delimitedListToStringArray(field, "%");
                    if(split.length > 2)
                        err("Period has more than two fields: " + field);
                    int[] range = getRange(split[0], min, max);
                    // Example: 1%2 sets bit 1 and writes 2 into byte 1 (bits 8-15) of bits[2]; a
                    // weekday can carry only one period.
                    int period = Integer.valueOf(split[1]);
                    if(period < 2 || period > 255)
                        err("day_of_week period must be 2-255: " + field);
                    for (int i = range[0]; i <= range[1]; i++) {
                        Bits.set(i, bits);
                        int old = (int) (bits[2] >> 8 * i) & 0xff;
                        if (old > 0) {
                            err("day_of_week cannot redefined for same weekday: " + field);
                        }
                        bits[2] |= (long) (period & 0xff) << i * 8;
                    }
                } else {
                    int[] range = getRange(field, min, max);
                    checkWeeks(range, field);
                    // Negative values are nth-last weekdays; adding 91 maps w#nL to 91+w-7n.
                    // Example: 1#2L parses to -13 and lands at bit 78.
                    int base = range[0] < 0 ? WEEKS_SIZE*WEEK_DAYS+1-1 : 0;
                    Bits.set(base+range[0], base+range[1]+1, bits);
                }
            }
        }
        // Periods are counted from startWeekIndex, so they need a start date.
        if(bits[2] != 0 && this.start == 0)
            err("day_of_week '%' must defined start-date: " + value);
    }
    
    // do not support range[0] != range[1] with # 
    private void checkWeeks(int[] range, String field) {
        // Ranges are allowed only between plain weekdays 0-6: 1-5 passes, a single 1#2 passes, and
        // 1#1-1#2 is rejected.
        boolean startInWeek = range[0] >= 0 && range[0] < WEEK_DAYS;
        boolean endInWeek = range[1] >= 0 && range[1] < WEEK_DAYS;
        if((!startInWeek || !endInWeek) && range[0] != range[1])
            err("Range not support '#': " + field);
    }

    // month m (1-12) is stored at bit m-1
    private long setMonths(String value) {
        // Example: MAR becomes "3", which sets bit 3 of hits, and that moves to bit 2 of the
        // result.
        int max = MONTHS;
        value = ordinals(value, MONTH_NAMES);
        long hits = setNumberHits(value, 1, max);
        long months = 0;
        for (int i = 1; i <= max; i++) {
            if (Bits.get(i, hits)) {
                months = Bits.set(i-1, months);
            }
        }
        return months;
    }

    private long setNumberHits(String value, int min, int max) {
        String[] fields = Strings.delimitedListToStringArray(value, ",");
        long bits = 0;
        for (String field : fields) {
            if (!field.contains("/")) {
                int[] range = getRange(field, min, max);
                bits = Bits.set(range[0], range[1]+1, bits);
            } else {
                String[] split = Strings.delimitedListToStringArray(field, "/");
                if (split.length > 2) {
                    err("Incrementer has more than two fields: " + field);
                }
                int[] range = getRange(split[0], min, max);
                int delta = Integer.valueOf(split[1]);
                for (int i = range[0]; i <= range[1]; i+=delta) {
                    bits = Bits.set(i, bits);
                }
            }
        }
        return bits;
    }
    
    // bits[0] all days, bits[1] forward days, bits[2] backward days;
    // day d is stored at bit d-1, nL at bit 62-n
    private long[] setDaysOfMonth(String value) {
        if (value.contains("?")) {
            value = value.replace('?', '*');
        }
        
        int max = MONTH_DAYS;
        long[] bits = new long[3];
        String[] fields = Strings.delimitedListToStringArray(value, ",");
        for (String field : fields) {
            // Fields with 'L' may go down to -31 (31L); all other fields start at 1, so a day of 0
            // is rejected.
            int min = -MONTH_DAYS;
            if (!field.contains("L")) {
                // ignore 0
                min = 1;
            }

            if(field.contains("/")) {
                String[] split = Strings.delimitedListToStringArray(field, "/");
                if (split.length > 2) {
                    err("Incrementer has more than two fields: " + field);
                }
                int[] range = getRange(split[0], min, max);
                // An F or B step also records the direction. Example: 15/1F sets day 15 (bit 14)
                // in both the all-days and forward masks, while a plain number leaves orient at 0.
                int delta = parseBF(split[1]);
                int orient = 0;
                if (delta == Integer.MIN_VALUE) {
                    delta = Integer.valueOf(split[1]);
                } else {
                    orient = (delta < 0) ? -1 : 1;
                    delta = Math.abs(delta);
                }
                // L values are shifted to 63+v, then stored one lower. Example: L (-1) goes to bit
                // 61 and 3L to bit 59.
                int base = range[0] < 0 ? DAYS_SIZE : 0;
                if(range[0] <= 0) base++;
                for (int i = base+range[0]; i <= base+range[1]; i+=delta) {
                    bits[0] = Bits.set(i-1, bits[0]);
                    if(orient > 0) {
                        bits[1] = Bits.set(i-1, bits[1]);
                    } else if(orient < 0){
                        bits[2] = Bits.set(i-1, bits[2]); 
                    }
                }
            } else {
                int[] range = getRange(field, min, max);

                int base = range[0] < 0 ? DAYS_SIZE : 0;
                if(range[0] <= 0) base++;
                // '*' covers days 1-31, bits 0-30, and sets none of the L bits.
                bits[0] = Bits.set(base+range[0]-1, base+range[1], bits[0]);
            }
        }

        return bits;
    }
    
    // 1F(forward) -> 1
    // 31B(backward) -> -31
    private int parseBF(String value) {
        if(value.endsWith("F")) {
            if(value.length() == 1)
                return 1;
            return Integer.valueOf(value.substring(0, value.length() - 1));
        } else if(value.endsWith("B")) {
            if(value.length() == 1)
                return -1;
            return -Integer.valueOf(value.substring(0, value.length() - 1));
        }
        // MIN_VALUE tells the caller that there is no F or B suffix and the step is a plain
        // number.
        return Integer.MIN_VALUE;
    }

    private int[] getRange(String field, int min, int max) {
        int[] result = new int[2];
        // A '*' anywhere in the field means the whole min-max range.
        if (field.contains("*")) {
            result[0] = min;
            result[1] = max;
            return result;
        }

        if (!field.contains("-")) {
            result[0] = result[1] = parseValue(field);
        } else {
            String[] split = Strings.delimitedListToStringArray(field, "-");
            if (split.length > 2) {
                err("Range has more than two fields: " + field);
            }
            result[0] = parseValue(split[0]);
            result[1] = parseValue(split[1]);
        }
        // A negative product means only one end is an L value, as in "1-L" (1 and -1); a value of
        // 0 gives 0 and passes this check.
        if(result[0] * result[1] < 0) {
            err("Range require 'L' in both or neither: " + field);
        }
        if (result[0] > max || result[1] > max) {
            err("Range exceeds maximum (" + max + "): " + field);
        }
        if (result[0] < min || result[1] < min) {
            err("Range less than minimum (" + min + "): " + field);
        }
        return result;
    }

    private void err(String msg) {
        throw new IllegalArgumentException(msg);
    }

    private int parseValue(String value) {
        // Example: 2#3 gives 2+7*3 = 23, and 2#1L gives 2-7 = -5.
        if(value.indexOf('#') != -1) {
            int i = value.indexOf('#');
            int dayOfWeek = Integer.valueOf(value.substring(0, i));
            if(dayOfWeek < 0)
                err("Range less than minimum (" + 0 + "): " + value);
            if(dayOfWeek > 6)
                err("Range exceeds maximum (" + 6 + "): " + value);
            String weekText = value.substring(i+1);
            int weekCount = parseL(weekText);
            if(weekCount == 0 || weekCount > 6 || weekCount < -6)
                err("weeks # must be 1-6: " + value);
            return dayOfWeek + WEEK_DAYS * weekCount;
        }
        return parseL(value);
    }
    
    // L -> -1
    // 3L -> -3
    private int parseL(String value) {
        if(value.endsWith("L")) {
            if(value.length() == 1)
                return -1;
            return -Integer.valueOf(value.substring(0, value.length() - 1));
        }
        return Integer.valueOf(value);
    }

    /**
     * Returns the first allowed value at or after value. If none is left in this unit, it adds one
     * to nextField, resets this field and takes the lowest allowed value. When the value changes,
     * the field is set and the matched lower fields in lowerOrders are reset. Example: minutes
     * {0,30} at minute 45 finds no bit, adds one hour and returns 0.
     */
    private int findNext(long bits, int value, Clock clock, int field, int nextField, int lowerOrders) {
        int nextValue = Bits.nextSetBit(value, bits);

        if (nextValue == -1) {
            add(clock, nextField, 1);
            reset(clock, field);
            nextValue = Bits.nextSetBit(0, bits);
        }
        if (nextValue != value) {
            set(clock, field, nextValue);
            reset(clock, lowerOrders);
        }
        return nextValue;
    }
    
    /**
     * Steps one day at a time. Month size, first and last weekdays and week counters are updated
     * locally rather than read from the clock each day, and are worked out again only when the
     * month changes. It throws after 4*366 failed steps and returns the 0-based day reached.
     */
    private int findNextDay(Clock clock, int dayOfMonth, long daysOfMonth, long[] daysOfWeek, int resets) {
        int count = 0;
        int max = 4 * YEAR_DAYS;

        int month = clock.getMonth();
        int maxDayOfMonth = clock.getDaysInMonth();
        int weekDayOfFirst = Clocks.dayOfWeek(clock.getYear(), clock.getMonth(), 1);
        int weekDayOfLast = Clocks.dayOfWeek(clock.getYear(), clock.getMonth(), maxDayOfMonth);
        int maxWeekOfMonth = 1 + (maxDayOfMonth + weekDayOfFirst - 1) / WEEK_DAYS;
        int weekOfMonth = clock.getWeekOfMonth();

        int weekdiff = clock.getWeekIndex() - this.startWeekIndex;
        
        int lastDayOfMonth = getLastDayOfMonth(dayOfMonth, maxDayOfMonth);
        
        int weekDay = clock.getDayOfWeek();
        int nthWeekDay = getNthWeekDay(weekDay, weekOfMonth, weekDayOfFirst);
        int lastNthWeekDay = getLastNthWeekDay(weekDay, weekOfMonth, weekDayOfLast, maxWeekOfMonth);
        while (isNotInDays(clock, dayOfMonth, lastDayOfMonth, weekDay, nthWeekDay, lastNthWeekDay,
                daysOfMonth, daysOfWeek, weekdiff) && count++ < max) {
            clock.addDay(1);
            // On each new day, the lower fields that had matched are set back to their lowest
            // values.
            reset(clock, resets);

            int nextMonth = clock.getMonth();
            // The weekday is advanced from the previous one; a new Sunday starts a new week row.
            int nextWeekDay = (weekDay + 1) % 7;
            if(nextMonth != month) {
                month = nextMonth;
                maxDayOfMonth = clock.getDaysInMonth();
                weekDayOfFirst = Clocks.dayOfWeek(clock.getYear(), clock.getMonth(), 1);
                weekDayOfLast = Clocks.dayOfWeek(clock.getYear(), clock.getMonth(), maxDayOfMonth);
                maxWeekOfMonth = 1 + (maxDayOfMonth + weekDayOfFirst - 1) / WEEK_DAYS;
                weekOfMonth = 1;
                weekdiff = clock.getWeekIndex() - startWeekIndex;
            } else if(nextWeekDay == 0) {
                weekOfMonth++;
                weekdiff++;
            }
            dayOfMonth = clock.getDay() - 1;
            lastDayOfMonth = getLastDayOfMonth(dayOfMonth, maxDayOfMonth);
            weekDay = nextWeekDay;
            nthWeekDay = getNthWeekDay(weekDay, weekOfMonth, weekDayOfFirst);
            lastNthWeekDay = getLastNthWeekDay(weekDay, weekOfMonth, weekDayOfLast, maxWeekOfMonth);
        }
        if (count >= max) {
            throw new IllegalStateException("Overflow in days(over 4*" + YEAR_DAYS
                    + " days) for expression: " + new String(this.expression));
        }
        return clock.getDay() - 1;
    }
    
    /**
     * Flags 1, 2, 4, 8, 16 and 32 stand for second, minute, hour, day, month and year, and any
     * combination can be given.
     */
    private void add(Clock clock, int fields, int value) {
        if ((fields & 1) == 1)
            clock.addSecond(value);
        if ((fields & 2) == 2)
            clock.addMinute(value);
        if ((fields & 4) == 4)
            clock.addHour(value);
        if ((fields & 8) == 8)
            clock.addDay(value);
        if ((fields & 16) == 16)
            clock.addMonth(value);
        if ((fields & 32) == 32)
            clock.addYear(value);
    }

    private void set(Clock clock, int fields, int value) {
        if ((fields & 1) == 1)
            clock.setSecond(value);
        if ((fields & 2) == 2)
            clock.setMinute(value);
        if ((fields & 4) == 4)
            clock.setHour(value);
        if ((fields & 8) == 8)
            clock.setDay(value);
        if ((fields & 16) == 16)
            clock.setMonth(value);
        if ((fields & 32) == 32)
            clock.setYear(value);
    }

    /**
     * Only second to day have a reset value (0, or day 1); month and year flags do nothing here,
     * so a month carry in findNext relies on set() to choose the month.
     */
    private void reset(Clock clock, int fields) {
        if ((fields & 1) == 1)
            clock.setSecond(0);
        if ((fields & 2) == 2)
            clock.setMinute(0);
        if ((fields & 4) == 4)
            clock.setHour(0);
        if ((fields & 8) == 8)
            clock.setDay(1);
    }

    /**
     * Each name is replaced by its index. The value is uppercased on every pass, so names match in
     * any case and the whole expression comes back uppercased.
     */
    private String ordinals(String value, String[] list) {
        for (int i = 0; i < list.length; i++) {
            String item = list[i].toUpperCase();
            value = Strings.replace(value.toUpperCase(), item, i+"");
        }
        return value;
    }

    /**
     * Compares only the parsed masks; expression text, zone, start, end and holiday policy are
     * left out. So "0 0 12 * * *" and "0 0 12 ? * ?" are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ZiCronTicker))
            return false;
        ZiCronTicker cron = (ZiCronTicker) obj;
        if (cron.months != this.months)
            return false;
        if (cron.daysOfMonth != this.daysOfMonth)
            return false;
        if (cron.daysOfMonthForward != this.daysOfMonthForward)
            return false;
        if (cron.daysOfMonthBackward != this.daysOfMonthBackward)
            return false;
        if (!Arrays.equals(cron.daysOfWeek, this.daysOfWeek))
            return false;
        if (cron.hours != this.hours)
            return false;
        if (cron.minutes != this.minutes)
            return false;
        if (cron.seconds != this.seconds)
            return false;
        return true;
    }

    /**
     * Uses the same fields as equals, so equal tickers hash alike.
     */
    @Override
    public int hashCode() {
        return (int)(37 + 17 * this.months + 29 * this.daysOfMonth + 29 * this.daysOfMonthForward
                + 29 * this.daysOfMonthBackward + 37 * Arrays.hashCode(daysOfWeek)
                + 41 * this.hours + 53 * this.minutes + 61 * this.seconds);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + new String(expression) + ") with " + this.holidayPolicy;
    }
    
}
