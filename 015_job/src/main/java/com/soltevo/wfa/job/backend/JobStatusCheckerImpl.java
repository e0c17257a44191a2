/*
 * Reads an execution's stored status and throws JobAbortedException only when it is ABORTING;
 * every other status, including null, returns normally.
 */
package com.soltevo.wfa.job.backend;

import com.soltevo.wfa.job.model.JobStatus;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class JobStatusCheckerImpl implements JobStatusChecker {

	@EJB
	private JobsDao jobsDao;
	
	@Override
	public void checkJobStatus(int jobExecutionId) {
		JobStatus jobStatus = jobsDao.getExecutionStatus(jobExecutionId);
		if (jobStatus == JobStatus.ABORTING) {
			throw new JobAbortedException();
		}
	}
}
