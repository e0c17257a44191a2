/*
 * Stores a weekly schedule as an hour of day plus a set of weekdays. The days are persisted as a
 * delimited string written by a CollectionPrinter, and getDays rebuilds a cached unmodifiable set
 * from it by splitting on commas. getNextExecutionTime places the current time plus one minute on
 * each chosen weekday at that hour. It moves any slot already past forward a week and returns the
 * earliest. An empty day set makes it throw, and shouldScheduleNextAfterExecution then answers
 * false.
 */
package com.soltevo.wfa.job.model;

import com.soltevo.wfa.common.CollectionPrinter;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.persistence.Entity;

@Entity
public class DailyJobSchedule extends JobScheduleInfo {

    private static final CollectionPrinter<WeekDay> DAYS_TO_CSV = new CollectionPrinter<WeekDay>(",");
    private static final Pattern DAYS_CSV_SPLIT = Pattern.compile(",");

    private int hour;
    private String daysCsv;
    /**
     * Cache of the parsed days, outside persistence; null means it must be rebuilt from daysCsv on
     * the next getDays call.
     */
    private transient Set<WeekDay> days;

    public DailyJobSchedule() {
    }

    public DailyJobSchedule(int hour, WeekDay... days) {
        this.hour = hour;
        setDays(days);
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public Set<WeekDay> getDays() {
        if (days == null) {
            Set<WeekDay> tmpDays = new HashSet<>();
            // A null daysCsv, as on a fresh no-arg instance, yields an empty set.
            if (daysCsv != null) {
                for (String dayStr : DAYS_CSV_SPLIT.split(daysCsv)) {
                    tmpDays.add(WeekDay.valueOf(dayStr));
                }
            }
            days = Collections.unmodifiableSet(tmpDays);
        }
        return days;
    }

    public void setDays(Set<WeekDay> days) {
        // Clears the cache so the next getDays reparses the new string instead of returning the
        // old days.
        this.days = null;
        daysCsv = DAYS_TO_CSV.toString(days);
    }

    public void setDays(WeekDay... days) {
        setDays(new HashSet<WeekDay>(Arrays.asList(days)));
    }

    public String getDaysCsv() {
        return daysCsv;
    }

    @Override
    public long getNextExecutionTime() {
        // Stays at Long.MAX_VALUE only when the loop has no days to visit.
        long minNextTime = Long.MAX_VALUE;
        long currentTime = getCurrentTime();

        Calendar calendar = Calendar.getInstance();
        for (WeekDay day : getDays()) {
            // Resets to now on every pass, because a previous day's pass may have moved the
            // calendar a week ahead.
            calendar.setTimeInMillis(currentTime);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            // Setting DAY_OF_WEEK lands inside the current calendar week, which can be earlier
            // than now. For example, now Wednesday 10:00 with Monday at hour 9 gives this week's
            // Monday, so the check below adds 7 days.
            calendar.set(Calendar.DAY_OF_WEEK, day.getCalendarDay());
            long nextTime = calendar.getTimeInMillis();
            if (nextTime < currentTime) {
                calendar.add(Calendar.DATE, 7);
                nextTime = calendar.getTimeInMillis();
            }
            if (nextTime < minNextTime) {
                minNextTime = nextTime;
            }
        }

        if (minNextTime == Long.MAX_VALUE) {
            throw new IllegalStateException("Cannot determine next execution time of: " + this);
        }

        return minNextTime;
    }

    protected long getCurrentTime() {
        // With the margin, a slot under a minute away counts as past. For example, hour 9 at
        // 8:59:30 compares against 9:00:30, so today's 9:00 rolls to next week.
        return System.currentTimeMillis() + 60000; // adding a 1 minute margin
    }

    @Override
    public boolean shouldScheduleNextAfterExecution() {
        return !getDays().isEmpty();
    }

    @Override
    public boolean shouldRescheduleIfMissed() {
        return true;
    }

    @Override
    public String getName() {
        return "Daily";
    }

    @Override
    public String toString() {
        return "DailyJobSchedule{" +
                "hour=" + hour +
                ", days='" + daysCsv + '\'' +
                '}';
    }

}
