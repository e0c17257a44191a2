package com.soltevo.wfa.engine.job.notification;

import com.soltevo.wfa.engine.job.WorkflowJob;
import com.soltevo.wfa.users.User;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class PlanningFailureNotifierImpl implements PlanningFailureNotifier {

    /**
     * Delegates the notification to the interceptor inside a new transaction.
     *
     * @param workflowJob - job with planning failures.
     * @param jobExecutionId - id of the job execution.
     * @param user - user requesting execution of the workflow.
     * @param e - exception with error details
     * @param workflowPlanningNotifierInterceptor - interceptor performing the notification
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void notifyOnPlanningFailure(WorkflowJob workflowJob, int jobExecutionId, User user, Exception e,
         WorkflowPlanningNotifierInterceptor workflowPlanningNotifierInterceptor) {

        // REQUIRES_NEW suspends the caller's transaction, so the interceptor's notification work
        // commits or rolls back on its own, apart from the failed planning transaction.
        workflowPlanningNotifierInterceptor.notifyOnPlanningFailure(workflowJob, jobExecutionId, user, e);
    }
}
