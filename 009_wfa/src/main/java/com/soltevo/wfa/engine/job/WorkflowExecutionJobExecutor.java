/*
 * Declares the local contract that the message-driven bean uses to run a workflow job for a job
 * execution id.
 */
package com.soltevo.wfa.engine.job;

import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;

import javax.ejb.Local;

@Local
public interface WorkflowExecutionJobExecutor {

    void execute(WorkflowJob workflowJob, int jobExecutionId);

    String getBreakPointComment(WorkflowExecutionResult workflowExecutionResult);
}
