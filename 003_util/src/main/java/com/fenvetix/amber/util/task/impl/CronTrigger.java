/*
 * Builds its schedule once, through Ticker.CRON, from a cron expression, a time zone, start and
 * end dates and a holiday policy. Each nextExecutionTime call asks that ticker for the time after
 * last. Equality, hashing and toString all delegate to the ticker, so two triggers are equal
 * exactly when their tickers are.
 */
package com.fenvetix.amber.util.task.impl;

import com.fenvetix.amber.util.task.Trigger;
import com.fenvetix.amber.util.time.HolidayPolicy;
import com.fenvetix.amber.util.time.Ticker;

import java.util.Date;
import java.util.TimeZone;

/**
 * cron格式时间触发器
 */
public class CronTrigger implements Trigger {

	private final Ticker cronExpr;

	public CronTrigger(String cronExpression, Date start, Date end) {
		// Uses the JVM default time zone and, through the next constructor, HolidayPolicy.EMPTY.
		this(cronExpression, TimeZone.getDefault(), start, end);
	}

	public CronTrigger(String cronExpression, TimeZone timeZone, Date start, Date end) {
		this(cronExpression, timeZone, start, end, HolidayPolicy.EMPTY);
	}

	public CronTrigger(String cronExpression, TimeZone timeZone, Date start, Date end,
			HolidayPolicy holidayPolicy) {
		this.cronExpr = Ticker.CRON.create(cronExpression, timeZone, holidayPolicy, start, end);
	}

	public Date nextExecutionTime(Date last) {
		return cronExpr.next(last);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CronTrigger)) {
			return false;
		}
		CronTrigger other = (CronTrigger) obj;
		return this.cronExpr.equals(other.cronExpr);
	}

	@Override
	public int hashCode() {
		return cronExpr.hashCode();
	}

	@Override
	public String toString() {
		return cronExpr.toString();
	}

}
