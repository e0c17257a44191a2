/*
 * Abstract persisted base for schedules, kept in one table whose type column tells subclasses
 * apart. Each subclass supplies the next run time in epoch milliseconds, whether a missed run is
 * rescheduled, whether another run follows execution, and a display name.
 */
package com.soltevo.wfa.job.model;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

@Entity
@Table(catalog = "wfa")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "type", discriminatorType = DiscriminatorType.STRING)
public abstract class JobScheduleInfo {

    @Id
    @GeneratedValue
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * DailyJobSchedule throws IllegalStateException here when it has no days, and
     * DelayedJobSchedule needs a non-null runOn.
     */
    public abstract long getNextExecutionTime();

    public abstract boolean shouldRescheduleIfMissed();

    public abstract boolean shouldScheduleNextAfterExecution();

    public abstract String getName();

    @Override
    public String toString() {
        return "JobScheduleInfo{" +
                "id=" + id +
                '}';
    }
}
