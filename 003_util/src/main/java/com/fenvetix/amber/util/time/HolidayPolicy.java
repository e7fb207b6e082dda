package com.fenvetix.amber.util.time;

/**
 *
 * Customizable strategy for holiday.
 *
 */
public interface HolidayPolicy {

    /**
     * Never reports a holiday, so every date counts as a work day.
     */
    public static final HolidayPolicy EMPTY = new AbstractHolidayPolicy() {
        @Override public boolean isHoliday(Clock date) {return false;}
        @Override public String toString() {return "EMPTY Policy";}
    };

    public static final HolidayPolicy WEEKEND =
        new AbstractHolidayPolicy() {
            @Override
            public boolean isHoliday(Clock date) {
                // Only day numbers 6 and 0 from getDayOfWeek count as holidays; every other value
                // is a work day.
                int dow = date.getDayOfWeek();
                return (dow == 6) ||
                       (dow == 0);
            }
            @Override public String toString() {return "WEEKEND Policy";}
    };

    /**
     * check whether the given date is holiday.
     */
    boolean isHoliday(Clock clock);

    /**
     * Step to next work day.
     */
    void forward(Clock clock);

    /**
     * roll back to previous work day.
     */
    void backward(Clock clock);

}
