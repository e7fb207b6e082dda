/*
 * Computes, for a six-field cron expression (second, minute, hour, day of month, month, day of
 * week), the next firing time after a given date in one time zone, with optional start and end
 * bounds. The constructor parses the expression into bit sets, one per field. next() then walks a
 * Clock forward field by field through doNext, findNext and findNextDay until every field matches.
 * Day of month, day of week and the weekday period must all match together. When the HolidayPolicy
 * marks the result as a holiday, transform may attach a shifted time for days whose increment
 * carried an F or B suffix.
 */
package com.fenvetix.amber.util.time;

import com.fenvetix.amber.util.Strings;

import java.util.BitSet;
import java.util.Date;
import java.util.TimeZone;

/**
 * Cron ticker with six fields (second minute hour day-of-month month day-of-week).
 * Extensions:
 * <li>day-of-month increment with "F" / "B" (e.g. 1/1F): a holiday is moved forward / backward to a work day
 * <li>W#N : the N-th weekday W of the month (NL counts from the end of the month)
 * <li>W%N : weekday W every N weeks, counted from the start date
 */
class CronTicker implements Ticker {

    /**
     * Index is the weekday number, Sunday 0 to Saturday 6, so ordinals turns a name such as MON
     * into 1.
     */
    private static final String[] WEEK_DAY_NAMES = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};

    /**
     * The filler entry at index 0 puts JAN at index 1, so ordinals yields month numbers 1-12.
     */
    private static final String[] MONTH_NAMES = {"FOO", "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};

    /**
     * doNext throws once the month search has carried the year more than this many years past the
     * year it began in.
     */
    private static final int OVERFLOW_YEAR = 4;

    private static final int SECONDS = 60;
    private static final int MINUTES = 60;
    private static final int HOURS = 24;
    private static final int WEEK_DAYS = 7;
    private static final int MONTH_DAYS = 31;

    private static final int MONTHS = 12;
    private static final int MONTH_WEEKS = 6;
    private static final int YEAR_DAYS = 366;

    /**
     * Day-of-month bit layout: day d sets bit d-1 (0-30), and nL (n-th day from the end) sets bit
     * 62-n, so L is 61 and 2L is 60.
     */
    private static final int DAYS_SIZE = MONTH_DAYS * 2;

    // weeks counted from the start and from the end of the month
    private static final int WEEKS_SIZE = MONTH_WEEKS * 2 + 1;


    /**
     * Second, minute and hour bit sets: bit n is set when value n matches.
     */
    private final BitSet seconds = new BitSet(SECONDS);
    private final BitSet minutes = new BitSet(MINUTES);
    private final BitSet hours = new BitSet(HOURS);

    /**
     * A holiday on a day whose bit is in this set is moved forward to a work day.
     */
    private final BitSet daysOfMonth = new BitSet(DAYS_SIZE);
    // marked if { F (search forward)}
    private final BitSet daysOfMonthForward = new BitSet(DAYS_SIZE);
    /**
     * Same layout as daysOfMonth, marked by a B suffix on an increment: a holiday on such a day is
     * moved back.
     */
    private final BitSet daysOfMonthBackward = new BitSet(DAYS_SIZE);

    /**
     * Month bits are zero-based: January is bit 0.
     */
    private final BitSet months = new BitSet(MONTHS);

    /**
     * 13 slots of 7 weekdays: slot 0 holds a plain weekday W, slots 1-6 hold W#1 to W#6, and slots
     * 7-12 hold W#6L to W#1L, so the last Friday (5#1L) is bit 12*7+5 = 89.
     */
    private final BitSet daysOfWeek = new BitSet(WEEKS_SIZE * WEEK_DAYS);

    // one byte per weekday: the week period of a '%' field
    private long period;

    private final String expression;
    private final TimeZone timeZone;

    /**
     * 0 when no start was given; next() and the '%' check treat 0 as unset.
     */
    private final long start;
    /**
     * 0 when no end was given, which next() treats as unbounded.
     */
    private final long end;
    /**
     * Week index of the start date in timeZone; '%' periods count weeks from it.
     */
    private final int startWeekIndex;

    /**
     * Decides which days are holidays and how forward and backward shifts move the clock.
     */
    private final HolidayPolicy holidayPolicy;

    /**
     * start, startWeekIndex and end are assigned before parse, because setDaysOfWeek reads start
     * to reject a '%' field when no start date is set.
     */
    public CronTicker(String expression, TimeZone timeZone, HolidayPolicy holidayPolicy, Date start, Date end) {
        this.expression = expression;
        this.timeZone = timeZone;
        this.start = (start == null) ? 0 : start.getTime();
        this.startWeekIndex = (start == null) ? 0 : Clock.forTimeInMillis(this.start, timeZone).getWeekIndex();
        this.end = (end == null) ? 0 : end.getTime();
        this.holidayPolicy = holidayPolicy;
        parse(expression);
    }

    @Override
    public Date next(Date date) {
        // After end there is no next time; before start the start itself is returned with no
        // rescheduled time (-1).
        if (end > 0 && date.getTime() > end) {
            return null;
        }
        if (start > 0 && date.getTime() < start) {
            return DateFactory.DEFAULT.create(start, -1);
        }

        Clock now = Clock.forTimeInMillis(date.getTime(), timeZone);
        // Searching from one second later with nanoseconds cleared makes the result strictly after
        // date, and a date already on a match yields the following match.
        Clock clock = now.copy().addSecond(1).setNanosecond(0);
        doNext(clock, clock.getYear());

        long defined = clock.getTimeInMillis();
        Date ret = DateFactory.DEFAULT.create(defined);
        // Only holidays go through transform; other results are plain dates without a scheduled
        // time.
        if (holidayPolicy.isHoliday(clock)) {
            ret = transform(clock, now, defined);
        }
        return ret;
    }

    /**
     * Returns a date for the cron time defined, plus a scheduled time that is -1 unless the
     * holiday was shifted to a later day that the expression does not already hit.
     */
    protected Date transform(Clock clock, Clock now, long defined) {
        long scheduled = -1L;
        boolean transformed = false;

        // Zero-based day index, as in the daysOfMonth layout.
        int dayOfMonth = clock.getDay() - 1;
        int maxDayOfMonth = clock.getDaysInMonth();

        // holiday may not in daysOfMonth.
        if (isInMonthDays(daysOfMonthForward, dayOfMonth, maxDayOfMonth)) {
            // move to the next work day
            holidayPolicy.forward(clock);
            transformed = true;
        } else if (isInMonthDays(daysOfMonthBackward, dayOfMonth, maxDayOfMonth)) {
            // move to the previous work day
            holidayPolicy.backward(clock);
            transformed = true;
        }

        // lastly to check after now (transform may out of range).
        if (transformed && clock.after(now)) {
            // The calendar data is recomputed for the month the shift landed in, which may differ
            // from the holiday's month.
            int monthLength = clock.getDaysInMonth();
            int firstDayOfWeek = Clocks.dayOfWeek(clock.getYear(), clock.getMonth(), 1);
            int lastDayOfWeek = Clocks.dayOfWeek(clock.getYear(), clock.getMonth(), monthLength);

            // Calendar rows in the month, weeks starting on Sunday: 31 days starting on Saturday
            // (6) give 1 + 36/7 = 6 rows.
            int maxWeekOfMonth = 1 + (monthLength + firstDayOfWeek - 1) / WEEK_DAYS;
            int dayIndex = clock.getDay() - 1;

            int dayOfWeek = clock.getDayOfWeek();  // sun base on 0
            int weekOfMonth = clock.getWeekOfMonth();
            int weekdiff = clock.getWeekIndex() - startWeekIndex;

            // A shifted day that already matches the expression keeps scheduled at -1, so it is
            // not reported a second time.
            if (isNotInDays(clock, dayIndex, dayOfWeek, weekOfMonth, daysOfMonth, daysOfWeek, monthLength, firstDayOfWeek, lastDayOfWeek, maxWeekOfMonth, weekdiff)) {
                scheduled = clock.getTimeInMillis();
            }
        }

        return DateFactory.DEFAULT.create(defined, scheduled);
    }

    // advances the clock field by field until all fields match; a changed field restarts the search
    private void doNext(Clock clock, int startYear) {
        // resets collects the bits of the fields that matched without change (1 second, 2 minute,
        // 4 hour, 8 day); findNext resets those fields to their lowest value when a higher field
        // moves.
        int resets = 0;

        int second = clock.getSecond();
        int updateSecond = findNext(this.seconds, second, clock, 1, 2, resets);
        if (second == updateSecond) {
            resets |= 1;
        }

        int minute = clock.getMinute();
        int updateMinute = findNext(this.minutes, minute, clock, 2, 4, resets);
        if (minute == updateMinute) {
            resets |= 2;
        } else {
            // A changed minute may have reset or carried the lower fields, so the whole search
            // restarts on the moved clock.
            doNext(clock, startYear);
        }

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
        int updateDayOfMonth = findNextDay(clock, dayOfMonth, daysOfMonth, daysOfWeek, resets);
        if (dayOfMonth == updateDayOfMonth && time == clock.getTimeInMillis()) {
            resets |= 8;
        } else {
            doNext(clock, startYear);
        }

        int month = clock.getMonth() - 1;
        int updateMonth = findNext(this.months, month, clock, 16, 32, resets);
        if (month != updateMonth) {
            // The month search carries into later years; past OVERFLOW_YEAR years the expression
            // is taken to have no reachable date.
            if (clock.getYear() - startYear > OVERFLOW_YEAR) {
                throw new IllegalStateException("year-diff > 4 for expression: " + expression);
            }
            doNext(clock, startYear);
        }
    }

    /**
     * A day matches when its bit counted from the start or from the end is set: on day 30 of 30
     * the index 29 maps to 62-(30-29) = 61, the L bit.
     */
    private static boolean isInMonthDays(BitSet daysOfMonth, int dayOfMonth, int maxDayOfMonth) {
        int lastDayOfMonth = DAYS_SIZE - (maxDayOfMonth - dayOfMonth);
        if (!(daysOfMonth.get(dayOfMonth) || daysOfMonth.get(lastDayOfMonth))) {
            return false;
        }
        return true;
    }

    // weekdays: "W" or "W#N" (W: 0-6 beginning on sunday; N: 1-6, or NL counted from the end).
    private static boolean isInWeekDays(BitSet daysOfWeek, int dayOfWeek, int weekOfMonth, int firstDayOfWeek, int lastDayOfWeek, int maxWeekOfMonth) {
        // The occurrence number of this weekday: a Monday in row 2 of a month starting Wednesday
        // (3) is the first Monday, bit 1*7+1 = 8, the 1#1 slot.
        int dayOfWeeks = (dayOfWeek < firstDayOfWeek ? (weekOfMonth - 1) : weekOfMonth) * WEEK_DAYS + dayOfWeek;
        // Rows left after this occurrence choose a slot from 12 down; in the last row, or the row
        // before it when the weekday falls after the month's last day, this gives slot 12, the
        // W#1L slot.
        int lastDayOfWeeks = (WEEKS_SIZE - ((maxWeekOfMonth - (dayOfWeek > lastDayOfWeek ? (weekOfMonth + 1) : weekOfMonth)) + 1)) * WEEK_DAYS + dayOfWeek;

        if (!(daysOfWeek.get(dayOfWeek) || daysOfWeek.get(dayOfWeeks) || daysOfWeek.get(lastDayOfWeeks))) {
            return false;
        }
        return true;
    }

    // weekdays period.
    private static boolean isInWeekPeriods(long periods, int dayOfWeek, int weekdiff) {
        // The period byte of this weekday; 0 means no period, so every week matches.
        int period = (int) (periods >> (8 * dayOfWeek)) & 0xff;
        if (period == 0) {
            return true;
        }
        // With 1%2 and a start in week index 100, Mondays in weeks 100, 102, 104 match and 101
        // does not.
        if (weekdiff % period == 0) {
            return true;
        }
        return false;
    }

    private boolean isNotInDays(Clock clock, int dayOfMonth, int dayOfWeek, int weekOfMonth, BitSet daysOfMonth, BitSet daysOfWeek, int maxDayOfMonth, int firstDayOfWeek, int lastDayOfWeek,
            int maxWeekOfMonth, int weekdiff) {

        // Day of month, day of week and weekday period are combined with AND: a day fits only when
        // all three match.
        if (isInMonthDays(daysOfMonth, dayOfMonth, maxDayOfMonth)) {
            // both in
            if (isInWeekDays(daysOfWeek, dayOfWeek, weekOfMonth, firstDayOfWeek, lastDayOfWeek, maxWeekOfMonth)) {
                return !isInWeekPeriods(period, dayOfWeek, weekdiff);
            }
        }
        return true;
    }

    private int findNextDay(Clock clock, int dayOfMonth, BitSet daysOfMonth, BitSet daysOfWeek, int resets) {
        int count = 0;
        // About four years of days; the walk throws beyond it.
        int max = 4 * YEAR_DAYS;

        int month = clock.getMonth();
        // for days
        int maxDayOfMonth = clock.getDaysInMonth();
        int firstDayOfWeek = Clocks.dayOfWeek(clock.getYear(), clock.getMonth(), 1);
        int lastDayOfWeek = Clocks.dayOfWeek(clock.getYear(), clock.getMonth(), maxDayOfMonth);
        int maxWeekOfMonth = 1 + (maxDayOfMonth + firstDayOfWeek - 1) / WEEK_DAYS;

        // for weeks
        int dayOfWeek = clock.getDayOfWeek();
        int weekOfMonth = clock.getWeekOfMonth();
        int weekdiff = clock.getWeekIndex() - startWeekIndex;

        // The day of week and week of month are kept up to date by the loop itself, and the month
        // data is recomputed only when the month changes.
        while (isNotInDays(clock, dayOfMonth, dayOfWeek, weekOfMonth, daysOfMonth, daysOfWeek, maxDayOfMonth, firstDayOfWeek, lastDayOfWeek, maxWeekOfMonth, weekdiff) && count++ < max) {
            clock.addDay(1);
            reset(clock, resets);
            int m = clock.getMonth();

            // Weekday of the new day, stepped from the previous one.
            int w = (dayOfWeek + 1) % WEEK_DAYS;

            dayOfMonth = clock.getDay() - 1;

            // next month.
            if (m != month) {
                month = m;

                maxDayOfMonth = clock.getDaysInMonth();
                firstDayOfWeek = Clocks.dayOfWeek(clock.getYear(), clock.getMonth(), 1);
                lastDayOfWeek = Clocks.dayOfWeek(clock.getYear(), clock.getMonth(), maxDayOfMonth);
                maxWeekOfMonth = 1 + (maxDayOfMonth + firstDayOfWeek - 1) / WEEK_DAYS;

                // A new month starts at row 1; weekdiff is taken from the clock because the month
                // boundary need not fall on a Sunday.
                weekOfMonth = 1;
                weekdiff = clock.getWeekIndex() - startWeekIndex;
            } else {
                // Rows begin on Sunday, so reaching a Sunday opens a new row and a new week for
                // the period count.
                if (w == 0) {
                    weekOfMonth += 1;
                    weekdiff += 1;
                }
            }

            dayOfWeek = w;
        }

        // No day in the limit fits every day constraint.
        if (count >= max) {
            throw new IllegalStateException("Overflow in days(over 4*366 days) for expression: " + expression);
        }

        return clock.getDay() - 1;
    }

    // reset lower order if changed. (and return the value of this)
    private int findNext(BitSet bits, int value, Clock clock, int field, int nextField, int lowerOrders) {
        // nextSetBit gives the first match at or after value: with minutes {0,30} and minute 45 it
        // finds none, so the hour is incremented, minutes restart at 0 and 0 is taken.
        int nextValue = bits.nextSetBit(value);
        // roll-over.
        if (nextValue == -1) {
            // Roll-over: the next higher field is incremented and this field is restarted before
            // the lowest match is taken.
            add(clock, nextField, 1);
            reset(clock, field);
            nextValue = bits.nextSetBit(0);
        }

        if (nextValue != value) {
            set(clock, field, nextValue);
            reset(clock, lowerOrders);
        }
        return nextValue;
    }

    /**
     * Field masks: 1 second, 2 minute, 4 hour, 8 day, 16 month, 32 year; several bits may be
     * combined.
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
     * Handles only second to day; month and year bits have no reset.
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
     * The field order is fixed: second, minute, hour, day of month, month, day of week; anything
     * but 6 space-separated tokens is rejected.
     */
    private void parse(String expression) {
        String[] fields = Strings.tokenizeToStringArray(expression, " ");
        if (fields.length != 6) {
            err(String.format("cron expression must consist of 6 fields (found %d in %s)", fields.length, expression));
        }
        setNumberHits(this.seconds, fields[0], 0, 59);
        setNumberHits(this.minutes, fields[1], 0, 59);
        setNumberHits(this.hours, fields[2], 0, 23);
        setDaysOfMonth(this.daysOfMonth, fields[3]);
        setMonths(this.months, fields[4]);
        setDaysOfWeek(this.daysOfWeek, fields[5]);
    }

    // replaces each name by its index in the list
    private String ordinals(String value, String[] list) {
        // The value is upper-cased as well, so lower-case names and a lower-case l are also
        // accepted.
        for (int i = 0; i < list.length; i++) {
            String item = list[i].toUpperCase();
            value = Strings.replace(value.toUpperCase(), item, i + "");
        }
        return value;
    }

    /**
     * Comma-separated parts each set bits in the layout of DAYS_SIZE; '?' is treated as '*', and a
     * part containing L accepts values down to -31.
     */
    private void setDaysOfMonth(BitSet bits, String value) {
        if (value.contains("?")) {
            value = value.replace('?', '*');
        }

        int min;
        int max = MONTH_DAYS;

        for (String field : Strings.delimitedListToStringArray(value, ",")) {
            // With L the minimum is -31 (31L); otherwise days start at 1.
            min = field.contains("L") ? -MONTH_DAYS : 1;
            if (field.contains("/")) {
                String[] split = Strings.delimitedListToStringArray(field, "/");
                if (split.length > 2) {
                    err("Incrementer has more than two fields: " + field);
                }
                int[] range = getRange(split[0], min, max);

                // MIN_VALUE marks an increment without F or B, so the text is read as a plain
                // number.
                int delta = parseBF(split[1]);
                int orient = 0;
                // delta: plain number, or with "F" (forward) / "B" (backward)
                if (delta == Integer.MIN_VALUE) {
                    delta = Integer.valueOf(split[1]);
                } else {
                    orient = delta < 0 ? -1 : 1;
                    delta = Math.abs(delta);
                }

                // L values use base 63, so nL lands at 63-n-1 = 62-n; plain days use base 0, so
                // day d lands at d-1.
                int base = (range[0] < 0) ? DAYS_SIZE : 0;
                if (range[0] > 0)
                    ;
                else {
                    // L (last)
                    base++;
                }

                // 1-31/7 sets bits 0, 7, 14, 21, 28 (days 1, 8, 15, 22, 29), and each set bit is
                // also marked in the forward or backward set when a suffix was given.
                for (int bit = base + range[0] - 1; bit < base + range[1]; bit += delta) {
                    bits.set(bit);

                    // marked if forward & backward.
                    if (orient > 0) {
                        daysOfMonthForward.set(bit);
                    } else if (orient < 0) {
                        daysOfMonthBackward.set(bit);
                    }
                }
            } else {
                int[] range = getRange(field, min, max);
                int base = (range[0] < 0) ? DAYS_SIZE : 0;
                if (range[0] > 0)
                    ;
                else {
                    // L (last)
                    base++;
                }
                // The end is exclusive: 3L-1L is [-3,-1], which sets bits 59 to 61.
                bits.set(base + range[0] - 1, base + range[1]);
            }
        }
    }

    /**
     * Increment suffixes: F gives 1, 3F gives 3, B gives -1, 2B gives -2; the sign carries the
     * direction.
     */
    private int parseBF(String value) {
        if (value.endsWith("F")) {
            if (value.length() == 1)
                return 1;
            else
                return Integer.valueOf(value.substring(0, value.length() - 1));
        } else if (value.endsWith("B")) {
            if (value.length() == 1)
                return -1;
            else
                return -Integer.valueOf(value.substring(0, value.length() - 1));
        } else {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Weekday names are first replaced by numbers; '/' gives stepped weekdays, '%' gives a week
     * period, and W#N or W#NL picks an occurrence within the month.
     */
    private void setDaysOfWeek(BitSet bits, String value) {
        if (value.contains("?")) {
            value = value.replace('?', '*');
        }

        int min;
        int max;

        value = ordinals(value, WEEK_DAY_NAMES);
        String[] fields = Strings.delimitedListToStringArray(value, ",");

        for (String field : fields) {
            // Plain weekdays range over 0-6; a '#' value W+7N ranges from -42 (0#6L) to 48 (6#6).
            if (!field.contains("#")) {
                // 0-6 is ok.
                min = 0;
                max = WEEK_DAYS - 1;
            } else {
                min = -MONTH_WEEKS * WEEK_DAYS;
                max = WEEK_DAYS * MONTH_WEEKS + WEEK_DAYS - 1;
            }

            if (field.contains("/")) {
                // e.g. 1-5/2: weekdays 1, 3 and 5
                if (field.contains("%")) {
                    err("day_of_week field cannot contain both '/' and '%': " + field);
                }

                if (field.contains("#")) {
                    err("day_of_week field cannot contain both '/' and '#': " + field);
                }

                String[] split = Strings.delimitedListToStringArray(field, "/");
                if (split.length > 2) {
                    err("Incrementer has more than two fields: " + field);
                }
                int[] range = getRange(split[0], min, max);

                checkWeeks(range, field);

                int delta = Integer.valueOf(split[1]);
                // As '#' is rejected here, only plain weekdays 0-6 are stepped: 1-5/2 sets bits 1,
                // 3 and 5.
                int base = (range[0] < 0) ? WEEKS_SIZE * WEEK_DAYS : 0;
                // for weekDays
                for (int bit = base + range[0]; bit <= base + range[1]; bit += delta) {
                    bits.set(bit);
                }
            } else if (field.contains("%")) {
                if (field.contains("#")) {
                    err("day_of_week field cannot contain both '#' and '%': " + field);
                }
                String[] split = Strings.delimitedListToStringArray(field, "%");
                if (split.length > 2) {
                    err("Period has more than two fields: " + field);
                }

                int[] range = getRange(split[0], min, max);
                // The period is stored in one byte, hence the 2-255 range.
                int period = Integer.valueOf(split[1]);
                if (period < 2 || period > 255) {
                    err("day_of_week period must be 2-255: " + field);
                }

                // defined for several days by * ..
                for (int bit = range[0]; bit <= range[1]; bit++) {
                    bits.set(bit);
                    // Each weekday has one byte at bit 8*weekday, so a weekday may take only one
                    // period.
                    int old = (int) (this.period >> (8 * bit)) & 0xff;
                    if (old > 0) {
                        err("day_of_week cannot redefined for same weekday: " + field);
                    }
                    // With 1%2 the value 2 goes into bits 8-15 of period, besides bit 1 in
                    // daysOfWeek.
                    this.period |= ((period & 0xffL) << (bit * 8));
                }
            } else {
                int[] range = getRange(field, min, max);

                checkWeeks(range, field);

                // 1#2 parses to 1+14 = 15 and sets bit 15; 5#1L parses to -2 and sets bit 91-2 =
                // 89.
                int base = (range[0] < 0) ? WEEKS_SIZE * WEEK_DAYS : 0;
                bits.set(base + range[0], base + range[1] + 1);
            }
        }

        // Periods are counted from startWeekIndex, so a '%' field needs a start date.
        if (period != 0 & start == 0) {
            err("day_of_week '%' must defined start-date: " + value);
        }
    }

    private void checkWeeks(int[] range, String field) {
        // for #
        boolean firstInWeekRange = range[0] >= 0 && range[0] < WEEK_DAYS;
        boolean lastInWeekRange = range[1] >= 0 && range[1] < WEEK_DAYS;
        // A range may not use '#' values: 1#2-3#2 is rejected, while a single 1#2 or a plain 1-5
        // passes.
        if ((!firstInWeekRange || !lastInWeekRange) && (range[0] != range[1])) {
            err("Range not support '#': " + field);
        }
    }

    /**
     * Month numbers 1-12 are parsed into a temporary set and shifted down by one into the
     * zero-based bits.
     */
    private void setMonths(BitSet bits, String value) {
        int max = MONTHS;
        value = ordinals(value, MONTH_NAMES);
        BitSet months = new BitSet(max + 1);
        setNumberHits(months, value, 1, max);
        for (int i = 1; i <= max; i++) {
            if (months.get(i)) {
                bits.set(i - 1);
            }
        }
    }

    private void setNumberHits(BitSet bits, String value, int min, int max) {
        for (String field : Strings.delimitedListToStringArray(value, ",")) {
            if (field.contains("/")) {
                String[] split = Strings.delimitedListToStringArray(field, "/");
                if (split.length > 2) {
                    err("Incrementer has more than two fields: " + field);
                }
                int[] range = getRange(split[0], min, max);
                int delta = Integer.valueOf(split[1]);
                for (int bit = range[0]; bit <= range[1]; bit += delta) {
                    bits.set(bit);
                }
            } else {
                int[] range = getRange(field, min, max);
                bits.set(range[0], range[1] + 1);
            }
        }
    }

    /**
     * '*' anywhere in a part means the whole min-max range; otherwise one value or a from-to pair
     * is parsed.
     */
    private int[] getRange(String field, int min, int max) {
        int[] result = new int[2];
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
        // A negative product means one end used L (or a #NL value) and the other did not.
        if (result[0] * result[1] < 0) {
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

    /**
     * W#N gives W + 7N, so 2#3 gives 23 and 2#1L gives -5; the week number must be 1-6 or 1L-6L.
     */
    private int parseValue(String value) {
        if (value.indexOf('#') != -1) {
            int i = value.indexOf('#');
            int weekDay = Integer.valueOf(value.substring(0, i));
            if (weekDay < 0) {
                err("Range less than minimum (0): " + value);
            }
            if (weekDay > 6) {
                err("Range exceeds maximum (6): " + value);
            }
            String lText = value.substring(i + 1);
            int weekNumber = parseL(lText);

            if (weekNumber == 0 || weekNumber > 6 || weekNumber < -6) {
                err("weeks # must be 1-6: " + value);
            }
            return weekDay + 7 * weekNumber;
        }
        return parseL(value);
    }

    /**
     * L alone gives -1, nL gives -n, anything else is read as an integer.
     */
    private int parseL(String value) {
        if (value.endsWith("L")) {
            if (value.length() == 1)
                return -1;
            else
                return -Integer.valueOf(value.substring(0, value.length() - 1));
        } else {
            return Integer.valueOf(value);
        }
    }

    /**
     * Compares only the parsed bit sets and period; the expression text, time zone, start, end and
     * holiday policy are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CronTicker)) {
            return false;
        }
        CronTicker cron = (CronTicker) obj;
        if (cron.months.equals(months) && cron.daysOfMonth.equals(daysOfMonth) && cron.daysOfMonthForward.equals(daysOfMonthForward) && cron.daysOfMonthBackward.equals(daysOfMonthBackward)
                && cron.daysOfWeek.equals(daysOfWeek) && cron.period == period && cron.hours.equals(hours) && cron.minutes.equals(minutes) && cron.seconds.equals(seconds)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Built from the same parts as equals; the cast keeps only the low 32 bits of period, the
        // bytes of weekdays 0-3.
        return (37 + 17 * months.hashCode() + 29 * daysOfMonth.hashCode() + 29 * daysOfMonthForward.hashCode() + 29 * daysOfMonthBackward.hashCode() + 37 * daysOfWeek.hashCode() + 37
                * (int) period + 41 * hours.hashCode() + 53 * minutes.hashCode() + 61 * seconds.hashCode());
    }

    @Override
    public String toString() {
        // Shows the raw expression and the holiday policy, not the parsed fields.
        return getClass().getSimpleName() + "(" + expression + ") with " + holidayPolicy;
    }


}
