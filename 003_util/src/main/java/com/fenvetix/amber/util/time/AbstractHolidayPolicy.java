package com.fenvetix.amber.util.time;

/**
 * Moves a clock day by day to the nearest day that isHoliday refuses.
 */
public abstract class AbstractHolidayPolicy implements HolidayPolicy {

    @Override
    public void forward(Clock clock) {
        while (isHoliday(clock)) {
            clock.addDay(1);
        }
    }

    @Override
    public void backward(Clock clock) {
        while (isHoliday(clock)) {
            clock.addDay(-1);
        }
    }
}
