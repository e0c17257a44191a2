/*
 * Plain mutable holder for four workflow-job settings: whether operators may approve workflows,
 * the interval for checking obsolete executions, the finder's result cap and the cap on stored
 * execution records. Values come either from the all-arguments constructor or from the no-argument
 * constructor followed by setters.
 */
package com.soltevo.wfa.engine.job;

/**
 * Workflow jobs configuration.
 *
 */
public class WorkflowJobConfig {

    /**
     * Whether operators can approve workflows.
     */
    private boolean allowOperatorsToApproveWorkflows;

    /**
     * The interval to check for obsolete workflow job executions.
     */
    private int obsoleteInterval;

    /**
     * The maximum number of records returned by finder.
     */
    private int finderMaxResults;

    /**
     * The maximum records of workflow job executions.
     */
    private int workflowJobExecutionMaxRecords;

    /**
     * Leaves the flag false and all three limits at zero until the setters run.
     */
    public WorkflowJobConfig() {
    }

    /**
     * Stores the arguments in the order given with no range checks, so zero or negative limits are
     * kept as passed.
     */
    public WorkflowJobConfig(
            boolean allowOperatorsToApproveWorkflows,
            int obsoleteInterval,
            int finderMaxResults,
            int workflowJobExecutionMaxRecords) {
        this.allowOperatorsToApproveWorkflows = allowOperatorsToApproveWorkflows;
        this.obsoleteInterval = obsoleteInterval;
        this.finderMaxResults = finderMaxResults;
        this.workflowJobExecutionMaxRecords = workflowJobExecutionMaxRecords;
    }

    public boolean isAllowOperatorsToApproveWorkflows() {
        return allowOperatorsToApproveWorkflows;
    }

    public void setAllowOperatorsToApproveWorkflows(boolean allowOperatorsToApproveWorkflows) {
        this.allowOperatorsToApproveWorkflows = allowOperatorsToApproveWorkflows;
    }

    public int getObsoleteInterval() {
        return obsoleteInterval;
    }

    public void setObsoleteInterval(int obsoleteInterval) {
        this.obsoleteInterval = obsoleteInterval;
    }

    public int getFinderMaxResults() {
        return finderMaxResults;
    }

    public void setFinderMaxResults(int finderMaxResults) {
        this.finderMaxResults = finderMaxResults;
    }

    public int getWorkflowJobExecutionMaxRecords() {
        return workflowJobExecutionMaxRecords;
    }

    public void setWorkflowJobExecutionMaxRecords(int workflowJobExecutionMaxRecords) {
        this.workflowJobExecutionMaxRecords = workflowJobExecutionMaxRecords;
    }
}
