package com.soltevo.wfa.job.backend;

import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.job.model.JobExecution;
import com.soltevo.wfa.job.model.JobStatus;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Wraps message consumers whose first parameter is an ObjectMessage holding an Integer execution
 * id. It moves the execution through its statuses around the call and swallows the consumer's
 * exceptions after recording them.
 */
public class JobsExecutionInterceptor {

	private static final Logger LOGGER = Logger.getLogger(JobsExecutionInterceptor.class);
	private static final String WORKFLOW_EXECUTION_QUEUE_NAME = "queue/WorkflowExecutionQueue";

	private JobsDao jobsDao;

	@AroundInvoke
	public Object wrapJobExecution(InvocationContext ctx) throws Exception {

		// Obtain jobs DAO lazily, only when the interceptor is called.
		if (jobsDao == null) {
			// Looked up on first use. setJobsDao can preset it, which skips the lookup.
			jobsDao = (JobsDao)SessionUtil.getEjbByInterface(JobsDao.class);
		}

		// A redelivered message is dropped without touching the status, so a consumer is never run
		// twice for one send.
		if (isRedelivered(ctx)) {
			// if message was redelivered do nothing
			return null;
		}

		JobExecution jobExecution;
		try {
			jobExecution = getJob(ctx);
		}
		catch (JMSException e) {
			LOGGER.warn("Interceptor could not get JobExecution, probably intercepting the wrong method: '" + ctx.getMethod() + "'", e);
			// If the message body cannot be read, the consumer still runs but without any status
			// tracking or rescheduling.
			return ctx.proceed();
		}

		// proceed only when the job was not canceled while it was on hold
		// (waiting for his turn in the given queue)
		if (jobExecution != null && jobExecution.getStatus() != JobStatus.CANCELED) {

			try {

				// Every exception from here on ends in one of the catch branches and is not
				// rethrown, so the method returns null.
				jobsDao.updateJobExecutionToExecuting(jobExecution.getId());

				LOGGER.info("Job " + jobExecution.getJobConfiguration() + " started");
				
				Object obj = ctx.proceed();

				jobsDao.updateJobStatusToPostExecution(jobExecution.getId());

				LOGGER.info("Job " + jobExecution.getJobConfiguration() + " finished successfully");
				
				return obj;

			} catch (Exception e) {

				// walk along the chain of nested exceptions to see if we got a JobAbortedException
				if (ExceptionUtils.indexOfType(e, JobAbortedException.class) != -1) {
					LOGGER.info("JobExecution with id: '" + jobExecution.getId() + "' aborted, updating its status to aborted");
					jobsDao.updateJobExecutionToCanceled(jobExecution.getId());
				}

				// walk along the chain of nested exceptions to see if we got a JobPausedException
				else if (ExceptionUtils.indexOfType(e, JobPausedException.class) != -1) {
					LOGGER.info("JobExecution with id: '" + jobExecution.getId() + "' paused, updating its status to paused");
					// indexOfType and getThrowables walk the same cause chain, so this index picks
					// the first JobPausedException in it.
					JobPausedException pausedException = (JobPausedException) ExceptionUtils.getThrowables(e)[ExceptionUtils.indexOfType(e, JobPausedException.class)];
					jobsDao.updateJobExecutionToPaused(jobExecution.getId(), pausedException.getBreakpointComment());
				}

				// walk along the chain of nested exceptions to see if we got a JobWaitingException
				else if (ExceptionUtils.indexOfType(e, JobWaitingException.class) != -1) {
					// No status update is made. The execution keeps whatever status it had.
					LOGGER.info("JobExecution with id: '" + jobExecution.getId() + "' is waiting");
				}

				else {
					jobsDao.updateJobExecutionToFailed(jobExecution.getId(), e);
					LOGGER.error("Job " + jobExecution.getJobConfiguration() + " failed", e);
				}
			} finally {
				// handle next scheduling
				if (jobExecution.getJobConfiguration().getScheduleInfo().shouldScheduleNextAfterExecution() && jobExecution.getStatus() != JobStatus.CANCELED
						// current queue is different than workflow queue:
						&& !jobExecution.getExecutionQueueName().equals(WORKFLOW_EXECUTION_QUEUE_NAME)) {
					
					// Reached after success and after every handled failure, including pause.
					// Executions on the workflow queue never schedule their next run here.
					jobsDao.scheduleNextJobExecution(jobExecution.getJobConfiguration().getId());
				}
			}
		} else {
			if (jobExecution != null) {
				LOGGER.info("Job: " + jobExecution + " was cancelled");
			}
			else {
				// A null execution means the id no longer resolves to an execution. getJobId
				// yields null if the body cannot be read.
				LOGGER.info("Job Id: " + getJobId(ctx) + " was removed before it can be executed");	
			}
		}

		return null;
	}

	/**
	 * Fails open: if the flag cannot be read, the message is treated as a first delivery and the
	 * job runs.
	 */
	private boolean isRedelivered(InvocationContext ctx) {
		Object[] params = ctx.getParameters();
		ObjectMessage message = (ObjectMessage) params[0];
		try {
			return message.getJMSRedelivered();
		} catch (JMSException e) {
			LOGGER.warn("Could not check if the message is redelivered");
			return false;
		}
	}

	/**
	 * A first parameter that is not an ObjectMessage, or a body that is not an Integer, causes a
	 * ClassCastException that is not caught here.
	 */
	private JobExecution getJob(InvocationContext ctx) throws JMSException {
		Object[] params = ctx.getParameters();
		ObjectMessage message = (ObjectMessage) params[0];
		Integer jobExecutionId = (Integer) message.getObject();
		return jobsDao.getJobExecutionById(jobExecutionId);
	}
	
	private Integer getJobId(InvocationContext ctx) {
		Object[] params = ctx.getParameters();
		ObjectMessage message = (ObjectMessage) params[0];
		Integer jobExecutionId = null;
		try {
			jobExecutionId = (Integer) message.getObject();
		}
		catch (JMSException e) {}

		return jobExecutionId;
	}

	public void setJobsDao(JobsDao jobsDao) {
		this.jobsDao = jobsDao;
	}
}
