package com.soltevo.wfa.job.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.wfa.common.WfaException;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

/**
 * Next-run computation of the weekly (DailyJobSchedule + WeekDay) and cron schedules the job
 * daemon plans executions with.
 */
class JobScheduleTest {

    // Wednesday 2024-01-10 10:00 local time.
    private static final long WEDNESDAY_10 = at(2024, Calendar.JANUARY, 10, 10, 0);

    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute, 0);
        return calendar.getTimeInMillis();
    }

    private static DailyJobSchedule weekly(int hour, WeekDay... days) {
        return new DailyJobSchedule(hour, days) {
            @Override
            protected long getCurrentTime() {
                return WEDNESDAY_10;
            }
        };
    }

    @Test
    void weeklyScheduleRunsOnTheNextChosenDayAtTheHour() {
        // Each day alone: the run falls on that day of the week, within the coming seven days;
        // today's 9:00 is gone, so Wednesday moves a week ahead.
        int[] expectedDates = {15, 16, 17, 11, 12, 13, 14};
        for (WeekDay day : WeekDay.values()) {
            Calendar next = Calendar.getInstance();
            next.setTimeInMillis(weekly(9, day).getNextExecutionTime());
            assertEquals(day.getCalendarDay(), next.get(Calendar.DAY_OF_WEEK), day.name());
            assertEquals(expectedDates[day.ordinal()], next.get(Calendar.DAY_OF_MONTH), day.name());
            assertEquals(9, next.get(Calendar.HOUR_OF_DAY));
        }
        // Several days (read back from the stored CSV): the earliest wins; today's later hour counts.
        assertEquals(at(2024, Calendar.JANUARY, 12, 9, 0), weekly(9, WeekDay.Monday, WeekDay.Friday).getNextExecutionTime());
        assertEquals(at(2024, Calendar.JANUARY, 10, 11, 0), weekly(11, WeekDay.Sunday, WeekDay.Wednesday).getNextExecutionTime());
        // No day stored: nothing to schedule after a run, and asking for a time fails.
        DailyJobSchedule none = new DailyJobSchedule();
        assertFalse(none.shouldScheduleNextAfterExecution());
        assertThrows(IllegalStateException.class, none::getNextExecutionTime);
    }

    @Test
    void cronScheduleRebuildsItsExpressionFromTheStoredFields() {
        // As loaded from the database: fields set, no parsed expression.
        CronJobSchedule daily = cron("0", "30", "2", "*", "*", "?");
        long now = System.currentTimeMillis();
        long nextTime = daily.getNextExecutionTime();
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(nextTime);
        assertTrue(nextTime > now && nextTime <= now + 24 * 3600 * 1000L);
        assertEquals(2, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, next.get(Calendar.MINUTE));
        assertEquals(0, next.get(Calendar.SECOND));
        assertTrue(daily.shouldScheduleNextAfterExecution() && daily.shouldRescheduleIfMissed());

        // Quartz needs one of the day fields to be "?".
        assertThrows(WfaException.class, cron("0", "30", "2", "*", "*", "*")::getNextExecutionTime);
    }

    private static CronJobSchedule cron(String seconds, String minutes, String hours, String daysOfMonth,
                                        String months, String daysOfWeek) {
        CronJobSchedule schedule = new CronJobSchedule();
        schedule.setSeconds(seconds);
        schedule.setMinutes(minutes);
        schedule.setHours(hours);
        schedule.setDaysOfMonth(daysOfMonth);
        schedule.setMonths(months);
        schedule.setDaysOfWeek(daysOfWeek);
        return schedule;
    }
}
