/*
 * Holds a one-off schedule for a fixed timestamp. The next run is runOn in epoch milliseconds, and
 * it is never rescheduled after a miss or after running. Equality and hash use only runOn and
 * ignore the inherited id.
 */
package com.soltevo.wfa.job.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class DelayedJobSchedule extends JobScheduleInfo {

    @Temporal(TemporalType.TIMESTAMP)
    @Column(columnDefinition = "TIMESTAMP")
    private Date runOn;

    public DelayedJobSchedule() {
    }

    public DelayedJobSchedule(Date runOn) {
        this.runOn = runOn;
    }

    public Date getRunOn() {
        return runOn;
    }

    public void setRunOn(Date runOn) {
        this.runOn = runOn;
    }

    @Override
    public long getNextExecutionTime() {
        // A null runOn, which the no-arg constructor leaves in place, makes this throw
        // NullPointerException.
        return runOn.getTime();
    }

    @Override
    public boolean shouldRescheduleIfMissed() {
        return false;
    }

    @Override
    public boolean shouldScheduleNextAfterExecution() {
        return false;
    }

    @Override
    public String getName() {
        return "Delayed";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DelayedJobSchedule that = (DelayedJobSchedule) o;

        return !(runOn != null ? !runOn.equals(that.runOn) : that.runOn != null);
    }

    @Override
    public int hashCode() {
        return runOn != null ? runOn.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "DelayedJobSchedule{" +
                "runOn=" + runOn +
                "} " + super.toString();
    }

}
