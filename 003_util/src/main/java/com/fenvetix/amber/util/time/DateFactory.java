/*
 * Creates the Date objects that tickers return: a plain date with a readable toString, or a date
 * that also carries a scheduled time. DEFAULT holds both kinds as nested classes, and CronTicker
 * uses the second kind for start dates and holiday results.
 */
package com.fenvetix.amber.util.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public interface DateFactory {

    public static final DateFactory DEFAULT = new DateFactory() {
        // A Date whose text shows the weekday and week of month after the time.
        class FormattedDate extends Date {
            private static final long serialVersionUID = 2808425719342027937L;

            public FormattedDate() {
                super();
            }

            public FormattedDate(long time) {
                super(time);

            }

            @Override
            public String toString() {
                // A new formatter per call, since SimpleDateFormat is not safe to share between
                // threads; EEE#W prints, for example, Mon#2.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss EEE#W", Locale.US);
                return fmt.format(this);
            }
        }

        @Override
        public Date create() {
            return new FormattedDate();
        }

        @Override
        public Date create(long time) {
            return new FormattedDate(time);
        }

        // Keeps the cron time as the Date value and a shifted time, or -1 when none, in scheduled.
        class ReschedulingDate extends Date implements Scheduled {
            private static final long serialVersionUID = -7008557744845852503L;

            private final long scheduled;

            public ReschedulingDate(long time, long scheduled) {
                super(time);
                this.scheduled = scheduled;
            }

            @Override
            public long getScheduled() {
                return this.scheduled;
            }

            @Override
            public String toString() {
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss EEE#W", Locale.US);
                // A negative scheduled time is shown as NA.
                return fmt.format(this) + " (" + (scheduled < 0 ? "NA" : fmt.format(new Date(scheduled))) + ")";
            }
        }

        @Override
        public Date create(long time, long scheduled) {
            return new ReschedulingDate(time, scheduled);
        }
    };

    public Date create();

    public Date create(long time);

    public Date create(long time, long scheduled);

}
