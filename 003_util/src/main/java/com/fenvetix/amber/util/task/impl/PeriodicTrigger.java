package com.fenvetix.amber.util.task.impl;

import com.fenvetix.amber.util.task.Trigger;
import com.fenvetix.amber.util.time.DateFactory;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * 定期周期调度时间触发器
 */
public class PeriodicTrigger implements Trigger {

	private final long start;
	private final long period;
	private final long end;

	
	/**
	 * @param period 周期
	 */
	public PeriodicTrigger(long period) {
		this(period, null, null);
	}

	/**
	 * 
	 * @param period 周期
	 * @param start 调度生效起始时间
	 * @param end 调度生效结束时间
	 */
	public PeriodicTrigger(long period, Date start, Date end) {
		this(period, null, start, end);
	}

	/**
	 * 
	 * @param period 周期
	 * @param timeUnit period参数值对应的单位，默认均转换为毫秒单位
	 * @param start 调度生效起始时间
	 * @param end 调度生效结束时间
	 */
	public PeriodicTrigger(long period, TimeUnit timeUnit, Date start, Date end) {
		final TimeUnit unit = (timeUnit != null ? timeUnit : TimeUnit.MILLISECONDS);
		// For example, period 5 with SECONDS becomes 5000 ms.
		this.period = unit.toMillis(period);
		// 0 means no bound, so a start or end at or before the epoch is ignored too.
		this.start = (start == null ? 0 : start.getTime());
		this.end = (end == null ? 0 : end.getTime());
	}

	public Date nextExecutionTime(Date last) {
		// Before the window opens, the next run is start itself, not start + period.
		if (start > 0 && last.getTime() < start) {
			return DateFactory.DEFAULT.create(start);
		}
		// A next run after end stops the trigger; a run at end itself is still given.
		if (end > 0 && last.getTime() + period > end) {
			return null;
		}
		// Each run counts from last, e.g. last 10:00:00.000 with period 60000 gives 10:01:00.000.
		return DateFactory.DEFAULT.create(last.getTime() + period);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PeriodicTrigger)) {
			return false;
		}
		PeriodicTrigger other = (PeriodicTrigger) obj;
		if (this.start != other.start || this.end != other.end || this.period != other.period) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// The int casts truncate, but equal triggers still hash alike.
		return 29 + (int) (37L * period) + (int) (41L * start) + (int) (43L * end);
	}

	@Override
	public String toString() {
		// Shows only period, so triggers with different start or end print the same.
		return "periodic(" + period + "ms)";
	}

}
