package com.soltevo.wfa.engine.job;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.engine.monitoring.model.Phase;
import com.soltevo.wfa.job.model.JobConfiguration;
import com.soltevo.wfa.job.model.JobExecution;
import com.soltevo.wfa.job.model.JobStatus;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * The model of workflow job execution.
 *
 */
@Entity
public class WorkflowJobExecution extends JobExecution {

    /**
     * The queue to which WorkflowJobExecutions in the Execution Phase will be sent to execute.
     */
    public static final String EXECUTION_QUEUE_NAME = "queue/WorkflowExecutionQueue";

    /**
     * The queue to which WorkflowJobExecutions in the Planning Phase will be sent to execute.
     */
    public static final String PLANNING_QUEUE_NAME = "queue/WorkflowPlanningQueue";

    /**
     * Contains an enum describing which phase of execution the WorkflowJobExecution is currently in.
     */
    @Enumerated(EnumType.STRING)
    private Phase phase = Phase.PENDING_PLANNING;

    /**
     * Leaves phase at PENDING_PLANNING until persistence loads it. Phase is stored by constant
     * name, so renaming a Phase constant breaks stored rows.
     */
    public WorkflowJobExecution() {
    }

    /**
     * Defaults to Pending Planning.
     *
     * @param jobConfiguration The job configuration associated
     *
     * @param nextPlannedExecution The next execution time
     */
    public WorkflowJobExecution(long nextPlannedExecution, JobConfiguration jobConfiguration) {
        super(nextPlannedExecution, jobConfiguration);
    }

    /**
     * @param jobConfiguration The job configuration associated
     *
     * @param nextPlannedExecution The next execution time
     */
    public WorkflowJobExecution(long nextPlannedExecution, JobConfiguration jobConfiguration, Phase phase) {
        // Overrides the PENDING_PLANNING default. WorkflowJob passes DELAYED_PLANNING here for
        // cron schedules.
        super(nextPlannedExecution, jobConfiguration);
        this.phase = phase;
    }

    /**
     * @return The destination to which WorkflowJobExecutions will be sent to be executed, depending on the current Phase.
     */
    public String getExecutionQueueName() {
        // The four planning phases go to the planning queue, and the two execution phases go to
        // the execution queue. Any other constant throws, so a new Phase needs a case here and in
        // getExecutingStatus. A null phase throws NullPointerException from the switch.
        switch(phase) {
            case DELAYED_PLANNING:
            case PENDING_PLANNING:
            case PRE_PLANNING_VALIDATION:
            case PLANNING:
                return PLANNING_QUEUE_NAME;
            case PENDING_EXECUTION:
            case EXECUTION:
                return EXECUTION_QUEUE_NAME;
            default:
                throw new WfaException("WorkflowJobExecution: '" + this + "' has an unknown Phase '" + phase + "'");
        }
    }
    
    public JobStatus getPostExecutionStatus() {
        // Only EXECUTION yields COMPLETED. Every other phase, including finished planning, yields
        // SCHEDULED.
        if (phase == Phase.EXECUTION)
            return JobStatus.COMPLETED;
        else
            return JobStatus.SCHEDULED;
    }

    public JobStatus getExecutingStatus() {
        // The same four planning phases as in getExecutionQueueName map to PLANNING. Every other
        // phase, including null, maps to EXECUTING.
        if (phase == Phase.DELAYED_PLANNING ||
            phase == Phase.PENDING_PLANNING ||
            phase == Phase.PRE_PLANNING_VALIDATION ||
            phase == Phase.PLANNING)
            return JobStatus.PLANNING;
        else
            return JobStatus.EXECUTING;
    }

    /**
     * Sets the execution Phase of this WorkflowJobExecution.
     * 
     * @param phase Phase to set
     */
    public void setPhase(Phase phase) {
        this.phase = phase;
    }

    /**
     * 
     * @return The current execution Phase of this WorkflowJobExecution
     */
    public Phase getPhase() {
        return phase;
    }

    @Override
    public String toString() {
        return "WorkflowJobExecution{" +
                "phase=" + phase +
                '}' + " " + super.toString();
    }
}
