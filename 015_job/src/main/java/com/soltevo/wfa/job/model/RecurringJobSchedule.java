/*
 * Persists a schedule that repeats every fixed number of minutes as a kind of JobScheduleInfo; an
 * interval of zero or below makes it a schedule that is not scheduled again after it runs.
 */
package com.soltevo.wfa.job.model;

import javax.persistence.Entity;

@Entity
public class RecurringJobSchedule extends JobScheduleInfo {

    //an interval is in minutes
    private int intervalInMinutes;

    public RecurringJobSchedule(){}

    public RecurringJobSchedule(int intervalInMinutes) {
        this.intervalInMinutes = intervalInMinutes;
    }

    public int getIntervalInMinutes() {
        return intervalInMinutes;
    }

    public void setIntervalInMinutes(int intervalInMinutes) {
        this.intervalInMinutes = intervalInMinutes;
    }

    @Override
    public long getNextExecutionTime() {
        // Counts from the current clock, not from the last planned run: an interval of 15 gives
        // now plus 900000 ms, and an interval of 0 or below gives 0.
        return (intervalInMinutes > 0) ?
                System.currentTimeMillis() + 60000L * intervalInMinutes :
                0;
    }

    @Override
    public boolean shouldRescheduleIfMissed() {
        return true;
    }

    @Override
    public boolean shouldScheduleNextAfterExecution() {
        return intervalInMinutes > 0;
    }

    @Override
    public String getName() {
        return "Recurring";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final RecurringJobSchedule that = (RecurringJobSchedule) o;

        // Equality and the hash depend on the interval alone, because equals does not compare any
        // fields of JobScheduleInfo.
        if (intervalInMinutes != that.intervalInMinutes) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return intervalInMinutes;
    }

    @Override
    public String toString() {
        return "RecurringJobSchedule{" +
                "intervalInMinutes=" + intervalInMinutes +
                "} " + super.toString();
    }
}
