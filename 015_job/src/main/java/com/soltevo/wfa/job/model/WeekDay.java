package com.soltevo.wfa.job.model;

import java.util.Calendar;

/**
 * Day of a weekly schedule. Stored by constant name (days CSV, global config), so the names stay as
 * they are.
 */
public enum WeekDay {
    Monday(Calendar.MONDAY),
    Tuesday(Calendar.TUESDAY),
    Wednesday(Calendar.WEDNESDAY),
    Thursday(Calendar.THURSDAY),
    Friday(Calendar.FRIDAY),
    Saturday(Calendar.SATURDAY),
    Sunday(Calendar.SUNDAY);

    private final int calendarDay;

    WeekDay(int calendarDay) {
        this.calendarDay = calendarDay;
    }

    /**
     * The matching java.util.Calendar DAY_OF_WEEK value.
     */
    public int getCalendarDay() {
        return calendarDay;
    }
}
