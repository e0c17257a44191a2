/*
 * Asks for a single run at the moment getNextExecutionTime is called, with no rescheduling after a
 * miss or after running.
 */
package com.soltevo.wfa.job.model;

import javax.persistence.Entity;

@Entity
public class ImmediateJobSchedule extends JobScheduleInfo {

    @Override
    public long getNextExecutionTime() {
        return System.currentTimeMillis();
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
        return "Immediate";
    }

}
