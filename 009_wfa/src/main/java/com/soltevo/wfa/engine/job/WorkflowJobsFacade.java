package com.soltevo.wfa.engine.job;

import com.soltevo.wfa.job.model.DelayedJobSchedule;

import java.util.Map;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;

/**
 * Exposes workflow jobs relation operations.
 * 
 */
@Local
@RemoteDestination
public interface WorkflowJobsFacade {

    /**
     * Execute workflow now and get the execution id for logging.
     * 
     * @param jobConfigId           The id of the workflow job config.
     *
     * @param executionComment      The user provided execution comment
     *                              
     * @return execution id for logging
     */
    int executeNow(int jobConfigId, Map<String, String> parameters, boolean debugLogLevel, String executionComment);

    /**
     * Execute workflow on a schedule and get the execution id for logging.
     *
     * @param jobConfigId           The id of the workflow job config.
     *
     * @param executionComment      The user provided execution comment
     *                              
     * @return execution id for logging
     */
    int executeOn(int jobConfigId, Map<String, String> parameters, DelayedJobSchedule delayedJobSchedule, boolean debugLogLevel, String executionComment);

    /**
     * Execute workflow with the given schedule and get the execution id for logging.
     * 
     * @param jobConfigId           The id of the workflow job config.
     *
     * @param schedulerId           The id of the schedule
     *
     * @param executionComment      The user provided execution comment
     *                              
     * @return execution id for logging
     */
    int execute(int jobConfigId, Map<String, String> parameters, int schedulerId, boolean debugLogLevel, String executionComment);

     /**
      * Checks if a delayed execution exists in the scheduler for the workflow.
      *
      * @param workflowId The ID of the workflow
      * @return True if delayed executions exist
      */
     boolean hasDelayedExecutions(final int workflowId);

    /**
     * Cancel the jobs with the given ids.
     *
     * @param ids An array of execution ids.
     *
     * @param cancelComment The user provided cancellation comment.
     */
    void cancelJobs(int[] ids, String cancelComment);

    /**
     * Resume a delayed job now.
     * 
     * @param id The ID of the job to be rescheduled.
     *
     * @param removeComment The user provided removal comment
     */
    void resumeNow(int id, String removeComment);
    
    /**
     * Resume a delayed job on a delayed schedule.
     * 
     * @param id The ID of the job to be rescheduled.
     *
     * @param delayedJobSchedule The schedule on which the job will be rescheduled.
     *
     * @param removeComment The user provided removal comment
     */
    void resumeOn(int id, DelayedJobSchedule delayedJobSchedule, String removeComment);

    /**
     * 
     * @return The WorkflowJobConfig containing all workflow job configuration parameters.
     */
    WorkflowJobConfig getWorkflowJobConfig();

    /**
     * Update the WorkflowJobConfig from the given input.
     *
     * @param workflowJobConfig The WorkflowJobConfig object to set.
     */
    void setWorkflowJobConfig(WorkflowJobConfig workflowJobConfig);
}
