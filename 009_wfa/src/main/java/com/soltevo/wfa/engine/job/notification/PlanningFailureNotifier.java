package com.soltevo.wfa.engine.job.notification;

import com.soltevo.wfa.engine.job.WorkflowJob;
import com.soltevo.wfa.users.User;

import javax.ejb.Local;

/**
 * Allows to notify about failures in a new transaction.
 */
@Local
public interface PlanningFailureNotifier {
    /**
     * Intended to be used to notify on workflow planning failure
     * of a {@link WorkflowJob}.
     *  
     * @param workflowJob - job with planning failures.
     * @param jobExecutionId - id of the job execution.
     * @param user - user requesting execution of the workflow.
     * @param e - exception with error details
     * @param workflowPlanningNotifierInterceptor - interceptor performing the notification
     */
    void notifyOnPlanningFailure(WorkflowJob workflowJob, int jobExecutionId, User user, Exception e,
             WorkflowPlanningNotifierInterceptor workflowPlanningNotifierInterceptor);
}
