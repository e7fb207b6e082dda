/*
 * Gives a fixed, finite series of run times. Each nextExecutionTime call takes the next entry of
 * periods, in milliseconds, as the delay after last. Once every entry is used it returns null. The
 * index field advances on each call and is never reset, so an instance cannot start its series
 * again.
 */
package com.fenvetix.amber.util.task.impl;

import com.fenvetix.amber.util.task.Trigger;
import com.fenvetix.amber.util.time.DateFactory;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * 指定时间触发器
 * <p/>
 * 隔一段时间触发一次对应的任务，直至设置列表中最后一个
 * <p/>
 * 示例1： periods = {30, 60}, timeUnit = 秒, start = "15:00:00"
 * <p/>
 * start开始经过30秒后触发一次任务，之后再经过60秒再触发一次，之后不再触发
 * <p/>
 * 示例2： periods = {1000}, start = "15:00:00"
 * <p/>
 * start开始经过1000毫秒后触发一次任务，之后不再触发
 */
public class RangeTrigger implements Trigger {

	private final long start;
	private final long[] periods;
	private int index = 0;

	public RangeTrigger(long[] periods, Date start) {
		this(periods, null, start);
	}

	public RangeTrigger(long[] periods, TimeUnit timeUnit, Date start) {
		final TimeUnit unit = (timeUnit != null ? timeUnit : TimeUnit.MILLISECONDS);
		// Converts the periods to milliseconds once; for example, {30, 60} in seconds becomes
		// {30000, 60000}.
		long[] ps = new long[periods.length];
		for (int i = 0; i < periods.length; i++) {
			ps[i] = unit.toMillis(periods[i]);
		}
		this.periods = ps;
		this.start = (start == null ? 0 : start.getTime());
	}

	public Date nextExecutionTime(Date last) {
		// A last time before start is moved up to start, so the first run falls at start plus
		// periods[0]. A null or zero start skips this step.
		if (start > 0 && last.getTime() < start) {
			last = DateFactory.DEFAULT.create(start);
		}
		// Every entry has been used, so null ends the series; an empty periods array ends it on
		// the first call.
		if (index > periods.length - 1) {
			return null;
		}
		long period = periods[index++];
		return DateFactory.DEFAULT.create(last.getTime() + period);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof RangeTrigger)) {
			return false;
		}
		RangeTrigger other = (RangeTrigger) obj;
		return Arrays.equals(this.periods, other.periods);
	}

	@Override
	public int hashCode() {
		return 29 + (37 * Arrays.hashCode(periods));
	}

	@Override
	public String toString() {
		return "retry(" + Arrays.toString(periods) + "ms)";
	}

}
