package com.soltevo.wfa.job.backend;

import javax.ejb.Local;

/**
 * Lets running code poll for an abort request. JobStatusCheckerImpl shows the rule applied.
 */
@Local
public interface JobStatusChecker {

	/**
	 * Checks job execution status
	 * @param jobExecutionId
	 */
	void checkJobStatus(int jobExecutionId);
}
