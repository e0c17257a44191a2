/*
 * Supplies a persisted job configuration with a fixed name and queue whose executions start out
 * CANCELED, so JobsExecutionInterceptor never runs them.
 */
package com.soltevo.wfa.job.backend;

import com.soltevo.wfa.job.model.JobConfiguration;
import com.soltevo.wfa.job.model.JobExecution;
import com.soltevo.wfa.job.model.JobScheduleInfo;
import com.soltevo.wfa.job.model.JobStatus;

import javax.persistence.Entity;

/** Job configuration whose executions are created already canceled */
@Entity
public class DummyJob extends JobConfiguration {

	public DummyJob(JobScheduleInfo scheduleInfo) {
		super(scheduleInfo);
	}
	
	/**
	 * JPA needs a no-argument constructor to build entities loaded from the database.
	 */
	public DummyJob() {
	}

	public static final String EXECUTION_QUEUE_NAME = "queue/DummyJobQueue";

	@Override
	public String getName() {
		return "dummy job";
	}

	@Override
	public String getQueueName() {
		return EXECUTION_QUEUE_NAME;
	}
	
	@Override
	public JobExecution createJobExecution(boolean runNow) {
		// runNow has no effect here: every call builds the same CANCELED execution tied to this
		// configuration.
		JobExecution jobExecution = new JobExecution(0L, this);
		jobExecution.setStatus(JobStatus.CANCELED);
		return jobExecution;
	}
}
