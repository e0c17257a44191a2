/*
 * Signals a paused job and carries an optional breakpoint comment, which the interceptor passes to
 * updateJobExecutionToPaused.
 */
package com.soltevo.wfa.job.backend;

import com.soltevo.wfa.common.WfaException;

import javax.ejb.ApplicationException;

@ApplicationException
public class JobPausedException extends WfaException {

	/**
	 * Null when the no-argument constructor is used.
	 */
	private String breakpointComment; 
	
	public JobPausedException() {
		super("Job was paused");
	}

	public JobPausedException(String breakpointComment) {
		this();
		this.breakpointComment = breakpointComment;
	}

	public String getBreakpointComment() {
		return breakpointComment;
	}
}
