/*
 * Signals that a job execution is waiting rather than failed; the interceptor only logs it, so its
 * catch block does not mark the execution failed, canceled or paused.
 */
package com.soltevo.wfa.job.backend;

import com.soltevo.wfa.common.WfaException;

import javax.ejb.ApplicationException;

@ApplicationException
public class JobWaitingException extends WfaException {

	private int workflowExecutionResultId;

	public JobWaitingException(String message, int workflowExecutionResultId) {
		super(message);
		this.workflowExecutionResultId = workflowExecutionResultId;
	}

	public int getWorkflowExecutionResultId() {
		return workflowExecutionResultId;
	}

	public void setWorkflowExecutionResultId(int workflowExecutionResultId) {
		this.workflowExecutionResultId = workflowExecutionResultId;
	}		
}
