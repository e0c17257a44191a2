/*
 * Thrown by JobStatusCheckerImpl for ABORTING executions; the interceptor then records them
 * CANCELED.
 */
package com.soltevo.wfa.job.backend;

import com.soltevo.wfa.common.WfaException;

import javax.ejb.ApplicationException;

@ApplicationException
public class JobAbortedException extends WfaException {
	
	public JobAbortedException() {
		super("Job was aborted"); 
	}
}
