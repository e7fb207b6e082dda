package com.fenvetix.amber.util.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenvetix.amber.util.task.impl.CronTrigger;

import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class TimeTest {

    static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    static Date at(String instant) {
        return Date.from(Instant.parse(instant));
    }

    static Date next(String cron, HolidayPolicy policy, Date start, String after) {
        return new CronTrigger(cron, UTC, start, null, policy).nextExecutionTime(at(after));
    }

    @Test
    void cronNamesRangesAndMonths() {
        assertEquals(at("2026-12-21T09:00:00Z"), next("0 0 9 * * MON-FRI", HolidayPolicy.EMPTY, null, "2026-12-19T10:00:00Z"));
        assertEquals(at("2026-06-01T12:00:00Z"), next("0 0 12 * JUN ?", HolidayPolicy.EMPTY, null, "2026-03-10T00:00:00Z"));
        // day 31 then a 30-day month: the month carry must not skip past November
        assertEquals(at("2026-12-31T00:00:00Z"), next("0 0 0 31 * ?", HolidayPolicy.EMPTY, null, "2026-10-31T12:00:00Z"));
    }

    @Test
    void cronLastDayNthWeekdayAndPeriod() {
        assertEquals(at("2026-02-28T08:00:00Z"), next("0 0 8 L * ?", HolidayPolicy.EMPTY, null, "2026-02-01T00:00:00Z"));
        // second Tuesday of January 2027, last Friday of December 2026
        assertEquals(at("2027-01-12T00:00:00Z"), next("0 0 0 ? * 2#2", HolidayPolicy.EMPTY, null, "2026-12-15T00:00:00Z"));
        assertEquals(at("2026-12-25T00:00:00Z"), next("0 0 0 ? * 5#1L", HolidayPolicy.EMPTY, null, "2026-12-01T00:00:00Z"));
        // Mondays every second week counted from the start's week
        Date start = at("2026-12-07T00:00:00Z");
        assertEquals(at("2026-12-21T00:00:00Z"), next("0 0 0 ? * 1%2", HolidayPolicy.EMPTY, start, "2026-12-08T00:00:00Z"));
        assertThrows(IllegalArgumentException.class, () -> next("0 0 0 ? * 1%2", HolidayPolicy.EMPTY, null, "2026-12-08T00:00:00Z"));
    }

    @Test
    void cronHolidayMoves() {
        Date forward = next("0 0 9 1/1F * ?", HolidayPolicy.WEEKEND, null, "2026-07-15T00:00:00Z");
        assertEquals(at("2026-08-01T09:00:00Z"), forward);
        assertEquals(at("2026-08-03T09:00:00Z").getTime(), ((Scheduled) forward).getScheduled());
        // 2026-10-31 is a Saturday: moved back to Friday the 30th
        Date backward = next("0 0 9 L/1B * ?", HolidayPolicy.WEEKEND, null, "2026-10-20T00:00:00Z");
        assertEquals(at("2026-10-30T09:00:00Z").getTime(), ((Scheduled) backward).getScheduled());
    }

    @Test
    void cronRejectsBadExpressions() {
        assertThrows(IllegalArgumentException.class, () -> next("0 9 * * MON", HolidayPolicy.EMPTY, null, "2026-12-19T10:00:00Z"));
        assertThrows(IllegalArgumentException.class, () -> next("0 0 25 * * ?", HolidayPolicy.EMPTY, null, "2026-12-19T10:00:00Z"));
    }

    @Test
    void formatterRoundTrip() {
        ClockFormatter f = ClockFormatter.getFormatter("yyyy-MM-dd HH:mm:ss.fff Z");
        Clock clock = f.parse("2026-12-17 08:05:09.123 +0800");
        assertEquals("2026-12-17 08:05:09.123 +0800", f.format(clock));
        assertEquals(at("2026-12-17T00:05:09.123Z"), clock.toDate());
        ClockFormatter named = ClockFormatter.getFormatter("|day| wwww, d MMMM yyyy hh:mm a");
        assertEquals("day Thursday, 17 December 2026 08:05 PM",
                named.format(Clock.forTimeInMillis(at("2026-12-17T20:05:00Z").getTime(), UTC)));
    }

    @Test
    void clockArithmetic() {
        Clock clock = new Clock(2027, 1, 31, 23, 59, 59, 0, UTC);
        assertEquals(0, clock.getDayOfWeek());
        assertEquals("2027-02-28", dateOf(clock.copy().addMonth(1)));
        assertEquals("2027-02-01", dateOf(clock.copy().addSecond(1)));
        assertEquals("2024-02-29", dateOf(new Clock(2024, 2, 28, 0, 0, 0, 0, UTC).addDay(1)));
        assertEquals(2440588, Clocks.date2JulianDayNumber(1970, 1, 1));
        assertEquals(at("2027-01-31T23:59:59Z").getTime(), Clocks.clock2millis(2027, 1, 31, 23, 59, 59, 0));
        assertEquals(6, Clocks.weekOfMonth(2027, 1, 31));
        assertEquals(new Date(123L).getTime(), DateFactory.DEFAULT.create(123L).getTime());
    }

    static String dateOf(Clock c) {
        return String.format("%04d-%02d-%02d", c.getYear(), c.getMonth(), c.getDay());
    }
}
