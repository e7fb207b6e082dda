/*
 * Checks the time package: cron parsing and stepping through CronTrigger and CronTicker, holiday
 * moves, the ClockFormatter pattern language and calendar arithmetic in Clock and Clocks. Expected
 * times are written as ISO instants through at and computed in UTC, so results do not depend on
 * the machine's zone. The next helper builds a trigger with an optional start and a holiday
 * policy, then asks for the first fire time after a given instant.
 */
package com.fenvetix.amber.util.time;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenvetix.amber.util.task.impl.CronTrigger;

import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class TimeTest {

    /**
     * All cron work here runs in UTC so the expected instants are exact.
     */
    static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    static Date at(String instant) {
        return Date.from(Instant.parse(instant));
    }

    static Date next(String cron, HolidayPolicy policy, Date start, String after) {
        // Any IllegalArgumentException, from parsing or from stepping, surfaces from this call,
        // which the rejection tests rely on.
        return new CronTrigger(cron, UTC, start, null, policy).nextExecutionTime(at(after));
    }

    @Test
    void cronNamesRangesAndMonths() {
        // From a Saturday morning, the next Monday-to-Friday 09:00 is two days later, on Monday.
        assertEquals(at("2026-12-21T09:00:00Z"), next("0 0 9 * * MON-FRI", HolidayPolicy.EMPTY, null, "2026-12-19T10:00:00Z"));
        // The month name limits matches to June, so from March the search jumps to its first day
        // at noon.
        assertEquals(at("2026-06-01T12:00:00Z"), next("0 0 12 * JUN ?", HolidayPolicy.EMPTY, null, "2026-03-10T00:00:00Z"));
        // day 31 then a 30-day month: the month carry must not skip past November
        assertEquals(at("2026-12-31T00:00:00Z"), next("0 0 0 31 * ?", HolidayPolicy.EMPTY, null, "2026-10-31T12:00:00Z"));
    }

    @Test
    void cronLastDayNthWeekdayAndPeriod() {
        // L is the month's last day, the 28th in a non-leap February.
        assertEquals(at("2026-02-28T08:00:00Z"), next("0 0 8 L * ?", HolidayPolicy.EMPTY, null, "2026-02-01T00:00:00Z"));
        // second Tuesday of January 2027, last Friday of December 2026
        assertEquals(at("2027-01-12T00:00:00Z"), next("0 0 0 ? * 2#2", HolidayPolicy.EMPTY, null, "2026-12-15T00:00:00Z"));
        assertEquals(at("2026-12-25T00:00:00Z"), next("0 0 0 ? * 5#1L", HolidayPolicy.EMPTY, null, "2026-12-01T00:00:00Z"));
        // each list item takes its own bounds
        assertEquals(at("2026-12-31T00:00:00Z"), next("0 0 0 15,L * ?", HolidayPolicy.EMPTY, null, "2026-12-16T00:00:00Z"));
        // Wednesday (3) or the second Monday (1#2): from Thursday the 10th, the second Monday, the
        // 14th, comes before Wednesday the 16th.
        assertEquals(at("2026-12-14T00:00:00Z"), next("0 0 0 ? * 3,1#2", HolidayPolicy.EMPTY, null, "2026-12-10T00:00:00Z"));
        // Mondays every second week counted from the start's week
        Date start = at("2026-12-07T00:00:00Z");
        // With the start on Monday the 7th, the 14th falls in an off week, so the next run is the
        // 21st.
        assertEquals(at("2026-12-21T00:00:00Z"), next("0 0 0 ? * 1%2", HolidayPolicy.EMPTY, start, "2026-12-08T00:00:00Z"));
        // Without a start there is no week to count from, so the period form is rejected.
        assertThrows(IllegalArgumentException.class, () -> next("0 0 0 ? * 1%2", HolidayPolicy.EMPTY, null, "2026-12-08T00:00:00Z"));
        // the day walk lands on the same day number in a later month: the time of day still holds
        assertEquals(at("2026-06-15T09:00:00Z"), next("0 0 9 15 * MON", HolidayPolicy.EMPTY, null, "2026-01-15T08:59:59Z"));
        // CronTicker with the same expression must give the same answer as CronTrigger.
        assertEquals(at("2026-06-15T09:00:00Z"), new CronTicker("0 0 9 15 * MON", UTC, HolidayPolicy.EMPTY, null, null).next(at("2026-01-15T08:59:59Z")));
    }

    @Test
    void cronHolidayMoves() {
        // With the weekend policy the returned Date is the nominal 1st, which falls on a Saturday;
        // the F suffix moves the run forward to Monday the 3rd.
        Date forward = next("0 0 9 1/1F * ?", HolidayPolicy.WEEKEND, null, "2026-07-15T00:00:00Z");
        assertEquals(at("2026-08-01T09:00:00Z"), forward);
        // The returned Date is also a Scheduled, whose getScheduled holds the moved time.
        assertEquals(at("2026-08-03T09:00:00Z").getTime(), ((Scheduled) forward).getScheduled());
        // 2026-10-31 is a Saturday: moved back to Friday the 30th
        Date backward = next("0 0 9 L/1B * ?", HolidayPolicy.WEEKEND, null, "2026-10-20T00:00:00Z");
        assertEquals(at("2026-10-30T09:00:00Z").getTime(), ((Scheduled) backward).getScheduled());
    }

    @Test
    void cronRejectsBadExpressions() {
        // Only five fields where six are needed, so it is rejected.
        assertThrows(IllegalArgumentException.class, () -> next("0 9 * * MON", HolidayPolicy.EMPTY, null, "2026-12-19T10:00:00Z"));
        // Hour 25 is out of range.
        assertThrows(IllegalArgumentException.class, () -> next("0 0 25 * * ?", HolidayPolicy.EMPTY, null, "2026-12-19T10:00:00Z"));
    }

    @Test
    void formatterRoundTrip() {
        // fff is milliseconds and Z a numeric offset.
        ClockFormatter f = ClockFormatter.getFormatter("yyyy-MM-dd HH:mm:ss.fff Z");
        Clock clock = f.parse("2026-12-17 08:05:09.123 +0800");
        assertEquals("2026-12-17 08:05:09.123 +0800", f.format(clock));
        // 08:05 at +0800 is 00:05 UTC.
        assertEquals(at("2026-12-17T00:05:09.123Z"), clock.toDate());
        // Text between bars is copied as is; wwww is the full weekday, MMMM the full month, hh the
        // 12-hour hour and a the AM/PM marker.
        ClockFormatter named = ClockFormatter.getFormatter("|day| wwww, d MMMM yyyy hh:mm a");
        assertEquals("day Thursday, 17 December 2026 08:05 PM",
                named.format(Clock.forTimeInMillis(at("2026-12-17T20:05:00Z").getTime(), UTC)));
        assertEquals("Tuesday, 3 February 2026", ClockFormatter.getFormatter("wwww, d MMMM yyyy").format(new Clock(2026, 2, 3, 0, 0, 0, 0, UTC)));
        // The offset may come before the date and still applies to it: midnight at +0800 is 16:00
        // UTC the day before.
        assertEquals(at("2026-12-16T16:00:00Z"), ClockFormatter.getFormatter("Z yyyy-MM-dd").parse("+0800 2026-12-17").toDate());
        // 12 PM is noon and 12 AM midnight, both ways
        ClockFormatter twelve = ClockFormatter.getFormatter("yyyy-MM-dd hh:mm a");
        assertEquals(12, twelve.parse("2026-12-17 12:30 PM").getHour());
        assertEquals(0, twelve.parse("2026-12-17 12:30 AM").getHour());
        // Hour 0 in 12-hour form prints as 12 AM.
        assertEquals("2026-12-17 12:30 AM", twelve.format(new Clock(2026, 12, 17, 0, 30, 0, 0, UTC)));
        // Z is the offset in force, daylight saving included
        ClockFormatter zoned = ClockFormatter.getFormatter("yyyy-MM-dd HH:mm:ss Z");
        // New York is at -0400 in summer, so 16:00 UTC prints as 12:00.
        String summer = zoned.format(Clock.forTimeInMillis(at("2026-07-01T16:00:00Z").getTime(), TimeZone.getTimeZone("America/New_York")));
        assertEquals("2026-07-01 12:00:00 -0400", summer);
        assertEquals(at("2026-07-01T16:00:00Z"), zoned.parse(summer).toDate());
    }

    @Test
    void clockArithmetic() {
        Clock clock = new Clock(2027, 1, 31, 23, 59, 59, 0, UTC);
        // Day of week counts from 0, which this Sunday gets.
        assertEquals(0, clock.getDayOfWeek());
        // A month after the 31st clamps to February's last day, the 28th in 2027; copy leaves the
        // original for the next line.
        assertEquals("2027-02-28", dateOf(clock.copy().addMonth(1)));
        // One second past 23:59:59 on January's last day rolls over the day and the month.
        assertEquals("2027-02-01", dateOf(clock.copy().addSecond(1)));
        // 2024 is a leap year, so the day after the 28th is the 29th.
        assertEquals("2024-02-29", dateOf(new Clock(2024, 2, 28, 0, 0, 0, 0, UTC).addDay(1)));
        // 2440588 is the Julian day number of the epoch day.
        assertEquals(2440588, Clocks.date2JulianDayNumber(1970, 1, 1));
        assertEquals(at("2027-01-31T23:59:59Z").getTime(), Clocks.clock2millis(2027, 1, 31, 23, 59, 59, 0));
        // The 31st falls in the sixth week row of that month.
        assertEquals(6, Clocks.weekOfMonth(2027, 1, 31));
        // before 1970
        assertArrayEquals(new int[] { 1900, 1, 1, 7, 11, 13, 37000000 }, Clocks.millis2Clock(-2208962926963L));
        // Week indexes count from the epoch's week, so a day in 1900 gets a negative index.
        assertEquals(-3652, Clocks.epochWeekIndex(1900, 1, 1));
        assertEquals(1, Clocks.epochWeekIndex(1970, 1, 10));
    }

    static String dateOf(Clock c) {
        // Formats only the date part, zero-padded, so results compare as short strings.
        return String.format("%04d-%02d-%02d", c.getYear(), c.getMonth(), c.getDay());
    }
}
