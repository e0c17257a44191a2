package com.soltevo.wfa.job.backend;

import com.soltevo.wfa.job.model.JobConfiguration;
import com.soltevo.wfa.job.model.JobExecution;
import com.soltevo.wfa.job.model.JobHistory;
import com.soltevo.wfa.job.model.JobStatus;

import java.util.List;

import javax.ejb.Local;

/**
 * Local DAO for job configurations, executions, their status and history. Across this package the
 * status flow is: the daemon sets PENDING before queuing and FAILED if sending throws. The
 * interceptor sets EXECUTING, then the post-execution status on success. On failure it sets
 * CANCELED for an abort, PAUSED with the breakpoint comment for a pause, or FAILED otherwise, and
 * a waiting job is left as is. On startup cancelAllNonFinalStateJobExecutions must precede
 * rescheduleAllRecurringJobExecutions. getExecutionStatus returning ABORTING is what makes
 * JobStatusCheckerImpl throw. The watchdog calls scheduleNextJobExecution once for every id
 * returned by getZombieJobConfigurations.
 */
@Local
public interface JobsDao {

	/**
	 * @param id
	 * @return
	 */
	JobConfiguration getJobById(final int id);

	/**
	 * @param id
	 * @return
	 */
	JobExecution getJobExecutionById(final int id);

	/**
	 * Obtains Job Execution by ID using a new transaction
	 * @param jobId
	 * @return
	 */
	JobExecution getJobExecutionByIdNewTx(final int jobId);

	/**
	 * @param jobConfiguration
	 */
	int saveJob(final JobConfiguration jobConfiguration);

	/**
	 * Persist JobConfiguration instance and schedule execution in case of immediate job is needed
	 * @param jobConfiguration
	 */
	int saveJobAndScheduleExecutionIfNeeded(final JobConfiguration jobConfiguration, final String message);

	/**
	 * Persist JobConfiguration instance and schedule execution in case of immediate job is needed
	 * @param jobConfiguration
	 * @param message
	 * @param runFirstOneNow
	 */
	public int saveJobAndScheduleExecutionIfNeeded(final JobConfiguration jobConfiguration, final String message, final boolean runFirstOneNow);

	/**
	 * @param jobConfiguration
	 */
	void updateJob(final JobConfiguration jobConfiguration);

	/**
	 * Delete job modelEntry from database and delete all its executions
	 * Note: This method should not be used in single job case.
	 * @param jobConfiguration
	 */
	void deleteJobConfigurationExecutions(final JobConfiguration jobConfiguration);

	/**
	 * Delete job configuration. 
	 * @param jobConfiguration
	 */
	void deleteJobConfiguration(final JobConfiguration jobConfiguration);
	
	/**
	 * Delete job configuration by ID 
	 * @param jobConfigId
	 */
	void deleteJobConfigurationById(int jobConfigId);

	
	/**
	 * @return
	 */
	List<JobExecution> getNextScheduledJobs();

	/**
	 * Record in DB that the transaction of a job has started
	 * @param jobId ID of the job whose transaction starts
	 */
	void transactionRecordStart(long jobId);
	
	/**
	 * Takes the job id recorded by transactionRecordStart, its counterpart, rather than the primary
	 * key of a recorded transaction.
	 */
	boolean transactionVerifyNotCommitted(int jobId);

	/**
	 * @param jobConfigurationId
	 */
	int scheduleNextJobExecution(int jobConfigurationId);

	/**
	 * Cancels all jobExecutions that are in non-final state.
	 * Used by jobDaemon on startup.
	 */
	void cancelAllNonFinalStateJobExecutions();

	/**
	 * @param jobId
	 * @param abortedBy
	 */
	void cancelJobExecution(int jobId, final String abortedBy);

	/**
	 * @param jobId
	 */
	void updateJobExecutionToExecuting(int jobId);

	/**
	 * @param jobId
	 */
	void updateJobExecutionToCompleted(int jobId);

	/**
	 * @param jobId
	 * @param e
	 */
	void updateJobExecutionToFailed(int jobId, Exception e);

	/**
	 * @param jobId
	 */
	void updateJobExecutionToPending(int jobId);

	/**
	 * @param jobId
	 */
	void updateJobExecutionToAborting(int jobId, final String abortedBy);

	/**
	 * @param jobId
	 */
	void updateJobExecutionToCanceled(int jobId);

	/**
	 * @param jobId
	 */
	void updateJobExecutionToScheduled(int jobId);

	/**
	 * @param jobId
	 * @param breakpointComment
	 */
	void updateJobExecutionToPaused(int jobId, String breakpointComment);

	/**
	 * @param jobId
	 */
	void updateJobStatusToPostExecution(int jobId);

	/**
	 * set the jobExecution obsolete if needed
	 * 
	 * @param jobId
	 */
	void obsoleteJobExecution(int jobId);
	
	/**
	 * reschedules all recurring JobExecutions that are in some final state 
	 */
	void rescheduleAllRecurringJobExecutions();

	/**
	 * get jobExecution status
	 * @param jobId
	 * @return
	 */
	JobStatus getExecutionStatus(int jobId);

	/**
	 * @param type job configuration model type
	 * @return List of job configuration objects
	 */
	<T> List<T> getJobConfigurationsByType(Class<T> type);

	/**
	 * Stop recurring job
	 * @param jobConfiguration
	 */
	void stopRecurringJob(JobConfiguration jobConfiguration);

	/**
	 * get all recurring job configurations
	 * @return List of all scheduled job configurations
	 */
	List<JobConfiguration> getRecurringJobConfigurations();

	/**
	 * Retrieves the job history by job execution ID
	 * @param jobExecutionId Job Execution ID
	 * @return List of JobHistory objects
	 */
	List<JobHistory> getJobHistories(int jobExecutionId);

	/**
	 * Saves job history
	 * @param jobExecution Job Execution
	 * @param timestamp Timestamp of event (in milliseconds)
	 * @param status Job status
	 * @param message Job status message
	 */
	void saveJobHistory(final int jobExecution, final long timestamp, final JobStatus status, final String message);

	/**
	 * Updates the next planned execution time
	 * @param jobExecutionId - Job execution id
	 * @param nextPlannedExecution - next planned execution in millis 
	 */
	void updateJobNextPlannedExecution(final int jobExecutionId, final long nextPlannedExecution); 

	/**
	 * check if job is resuming
	 * @param jobExecutionId - Job execution id
	 * @return true if job is resuming
	 */
	
	boolean isJobResuming(int jobExecutionId);
	
	/**
	 * check if any of the given jobs running now
	 * @param jobConfigurationList
	 * @return
	 */
	boolean isAnyJobRunning(List<JobConfiguration> jobConfigurationList);

	/**
	 * return all paused jobs
	 * @return
	 */
	List<JobExecution> getAllPausedJobs();
	
	/**
	 * returns the time factor for which the job will be labeled as obsolete
	 * @return
	 */
	long getExecutionObsoleteFactor();
	
	/**
	 * create an inactive dummy job configuration
	 * @return
	 */
	int createDummyJobConfiguration();
	
	/**
	 * Find recurring job configurations, which have no scheduled executions
	 * @return
	 */
	List<Integer> getZombieJobConfigurations();
	
	/**
	 * Returns all non final state job execution
	 * @return
	 */
	List<JobExecution> getAllNonFinalJobs();

	/**
	 * Returns the scheduled job execution for given job configuration
	 * @return
	 */
	JobExecution getScheduledExecution(int jobConfigurationId);

	/**
	 * Indicates whether the workflow of the given job execution is currently running with warnings
	 * @param jobExecutionId
	 * @return
	 */	
	boolean isWorkflowPartiallySuccessful(int jobExecutionId);
}
