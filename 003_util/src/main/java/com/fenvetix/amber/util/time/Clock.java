/*
 * Converts to an instant in two steps through Clocks: the wall-clock fields become milliseconds as
 * if they were UTC, then the zone offset is applied. The day, hour, minute and second adders shift
 * those zone-free milliseconds and read every field back. Year and month changes edit the fields
 * directly and clamp the day.
 */
package com.fenvetix.amber.util.time;

import java.util.Date;
import java.util.TimeZone;

/**
 * A wall-clock time (year, month 1-12, day, hour, minute, second, nanosecond) in a time zone.
 * Fields are computed with {@link Clocks}. A field of -1 is absent: it prints empty and counts
 * as its lowest value when turned into a time. Setters and adders return this clock.
 */
public class Clock {

    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    private int nano;
    private final TimeZone timeZone;

    public Clock(int year, int month, int day, int hour, int minute, int second, int nano) {
        this(year, month, day, hour, minute, second, nano, TimeZone.getDefault());
    }

    public Clock(int year, int month, int day, int hour, int minute, int second, int nano, TimeZone tz) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.nano = nano;
        this.timeZone = tz;
    }

    public static Clock forTimeInMillis(long millis, TimeZone tz) {
        // Adds the offset in force at that instant to get wall time: in a UTC+8 zone, millis 0
        // gives 1970-01-01 08:00.
        int[] c = Clocks.millis2Clock(millis + tz.getOffset(millis));
        return new Clock(c[0], c[1], c[2], c[3], c[4], c[5], c[6], tz);
    }

    public static Clock forDateTime(Date date) {
        return forTimeInMillis(date.getTime(), TimeZone.getDefault());
    }

    public Clock copy() {
        return new Clock(year, month, day, hour, minute, second, nano, timeZone);
    }

    /**
     * Milliseconds of the wall-clock fields as if they were UTC.
     */
    private long localMillis() {
        // An absent year counts as 1970 and an absent month or day as 1.
        return Clocks.clock2millis(year == -1 ? 1970 : year, month == -1 ? 1 : month, day == -1 ? 1 : day,
                Math.max(hour, 0), Math.max(minute, 0), Math.max(second, 0), Math.max(nano, 0));
    }

    public long getTimeInMillis() {
        long local = localMillis();
        // The offset is looked up at local minus the raw offset, an estimate of the instant
        // itself. At UTC+8 without daylight time, 1970-01-01 08:00 is 28800000 local millis, the
        // lookup at 0 returns 28800000, and the result is 0.
        return local - timeZone.getOffset(local - timeZone.getRawOffset());
    }

    public Date toDate() {
        return new Date(getTimeInMillis());
    }

    public boolean after(Clock other) {
        // Compares real instants, so clocks in different zones are ordered by the moment they
        // denote.
        return getTimeInMillis() > other.getTimeInMillis();
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public int getYear() {
        return year;
    }

    /**
     * @return 1-12
     */
    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }

    public int getNanosecond() {
        return nano;
    }

    /**
     * @return 0 for Sunday to 6 for Saturday
     */
    public int getDayOfWeek() {
        return Clocks.dayOfWeek(year, month, day);
    }

    public int getWeekOfMonth() {
        return Clocks.weekOfMonth(year, month, day);
    }

    public int getWeekIndex() {
        return Clocks.epochWeekIndex(year, month, day);
    }

    public int getDaysInMonth() {
        return Clocks.daysInMonth(year, month);
    }

    public Clock setYear(int year) {
        this.year = year;
        // Keeps the day valid for the new year: February 29, 2024 moved to 2023 becomes February
        // 28.
        return clampDay();
    }

    /**
     * @param monthIndex
     *            0 for January to 11 for December, as the cron month bits count
     */
    public Clock setMonth(int monthIndex) {
        this.month = monthIndex + 1;
        return clampDay();
    }

    public Clock setDay(int day) {
        this.day = day;
        return this;
    }

    public Clock setHour(int hour) {
        this.hour = hour;
        return this;
    }

    public Clock setMinute(int minute) {
        this.minute = minute;
        return this;
    }

    public Clock setSecond(int second) {
        this.second = second;
        return this;
    }

    public Clock setNanosecond(int nano) {
        this.nano = nano;
        return this;
    }

    /**
     * A day past the end of the new month becomes its last day, as in January 31 plus a month.
     */
    private Clock clampDay() {
        day = Math.min(day, getDaysInMonth());
        return this;
    }

    public Clock addYear(int years) {
        return setYear(year + years);
    }

    public Clock addMonth(int months) {
        // Counts months from year 0 so that floorDiv and floorMod carry across years in both
        // directions. November 2024 plus 3 gives index 24301, which is year 2025 and index 1, so
        // February. January 2024 minus 1 gives December 2023.
        int index = year * 12 + month - 1 + months;
        year = Math.floorDiv(index, 12);
        return setMonth(Math.floorMod(index, 12));
    }

    public Clock addDay(int days) {
        // Working on zone-free milliseconds keeps the wall time across a daylight-saving change,
        // so adding a day to 10:00 gives 10:00 the next day.
        return addMillis(days * (long) Clocks.DAY_MILLIS);
    }

    public Clock addHour(int hours) {
        return addMillis(hours * (long) Clocks.HOUR_MILLIS);
    }

    public Clock addMinute(int minutes) {
        return addMillis(minutes * (long) Clocks.MINUTE_MILLIS);
    }

    public Clock addSecond(int seconds) {
        return addMillis(seconds * 1000L);
    }

    private Clock addMillis(long millis) {
        // Milliseconds drop the part of nano below one millisecond, so it is kept here and added
        // back. An absent nano gives -1 here, which Math.max turns into 0.
        int keepNano = nano % 1000000;
        int[] c = Clocks.millis2Clock(localMillis() + millis);
        // Every field is overwritten, so absent fields become concrete: an absent year turns into
        // 1970.
        year = c[0];
        month = c[1];
        day = c[2];
        hour = c[3];
        minute = c[4];
        second = c[5];
        nano = c[6] + Math.max(keepNano, 0);
        return this;
    }

}
