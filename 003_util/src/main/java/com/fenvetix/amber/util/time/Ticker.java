/*
 * Computes successive tick dates; the CRON factory builds a ticker from a cron expression, time
 * zone, holiday policy, and base and max dates.
 */
package com.fenvetix.amber.util.time;

import java.util.Date;
import java.util.TimeZone;

/**
 *
 * Computes the next ticked date after a given date.
 *
 */
public interface Ticker {

    Date next(Date base);

    static interface Factory {
        Ticker create(String cron, TimeZone tz, HolidayPolicy hp, Date base, Date max);
    }

    static final Factory CRON = new Factory() {
        @Override
        public Ticker create(String cron, TimeZone tz, HolidayPolicy hp, Date base, Date max) {
            // Passes every argument unchanged, in the same order, to ZiCronTicker.
            return new ZiCronTicker(cron, tz, hp, base, max);
        }
    };
}
