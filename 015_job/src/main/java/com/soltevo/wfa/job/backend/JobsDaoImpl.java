/*
 * Stores job configurations and their executions through a JPA entity manager, and moves each
 * execution from one status to the next, writing a JobHistory row for most of those moves. Each
 * status method runs a named or native update and requires exactly one changed row, otherwise it
 * throws IllegalStateException; only then does it call saveJobHistory, which stamps the row with
 * the current user from UsersDao. Scheduling goes through
 * scheduleNextJobExecutionIfNeededAndCancelIfNot, which cancels the configuration's pending
 * scheduled execution before persisting a new one whose schedule yields a positive next time.
 * getNextScheduledJobs polls due executions and marks any that are older than the obsolete factor,
 * read from GlobalConfigDao, as obsolete. The job_committed table, written through SqlShell on the
 * raw data source, holds the id of the last recorded job so that later calls can ask whether that
 * job's work was committed.
 */
package com.soltevo.wfa.job.backend;

import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.job.model.JobConfiguration;
import com.soltevo.wfa.job.model.JobExecution;
import com.soltevo.wfa.job.model.JobHistory;
import com.soltevo.wfa.job.model.JobScheduleInfo;
import com.soltevo.wfa.job.model.JobStatus;
import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UsersDao;
import com.soltevo.wfa.util.SqlShell;
import com.soltevo.wfa.util.SqlShellException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

@Stateless
public class JobsDaoImpl implements JobsDao {

	private static final Logger logger = Logger.getLogger(JobsDaoImpl.class);
	/**
	 * Returns SCHEDULED executions that are due before :time (epoch millis) or that are in phase
	 * PENDING_PLANNING. Because of the OR, pending-planning rows come back whatever their planned
	 * time. The column list must match the JobExecution mapping, since the query is built with
	 * that result class.
	 */
	private static final String GET_DUE_EXECUTIONS_QUERY =
			"SELECT\n"
			+ "id, type, job_configuration_id, next_planned_execution, start_time, end_time, status, message, PHASE, reservation_cleaned FROM wfa.job_execution AS je "
			+ "WHERE (je.next_planned_execution < :time OR je.phase = 'PENDING_PLANNING') AND je.status = 'SCHEDULED'";
	/**
	 * Sets every workflow_execution_status row that is linked through workflow_execution_result to
	 * one job execution to CANCELED. It is used after a forced cancel, so that the monitoring
	 * status agrees with the execution.
	 */
	private static final String UPDATE_MONITORING_STATUS_TO_CANCELED =
			"UPDATE wfa.workflow_execution_status AS wes JOIN wfa.workflow_execution_result AS wer ON wer.workflow_execution_status_id = wes.id "
			+ "SET STATUS = 'CANCELED' WHERE wer.job_execution_id = :jobExecutionId";
	/**
	 * The LEFT JOIN plus exec.id IS NULL keeps only configurations with a positive interval that
	 * have no SCHEDULED, PENDING or EXECUTING execution. Schedules with interval 0, such as
	 * days-based or cron schedules, never appear here.
	 */
	private static final String GET_ZOMBIE_JOB_CONFIGURATIONS =
			"SELECT DISTINCT conf.id FROM wfa.job_configuration AS conf JOIN wfa.job_schedule_info AS sched "
			+ "ON conf.job_schedule_info_id = sched.id AND sched.interval_in_minutes > 0 " + "LEFT JOIN wfa.job_execution AS exec "
			+ "ON exec.job_configuration_id = conf.id AND exec.status IN('SCHEDULED', 'PENDING', 'EXECUTING') WHERE exec.id IS NULL";
	/**
	 * Resets only the child workflow results (is_child_workflow_execution_result = 1) of one job
	 * execution to SCHEDULED. It runs when an execution goes back to SCHEDULED after a run.
	 */
	private static final String UPDATE_CHILD_WORKFLOW_EXECUTION_STATUS_TO_SCHEDULED =
			"UPDATE wfa.workflow_execution_status wes JOIN wfa.workflow_execution_result wer ON wer.workflow_execution_status_id = wes.id " +
					"JOIN wfa.job_execution je ON wer.job_execution_id = je.id " +
					"SET wes.status = \"SCHEDULED\" WHERE je.id =:jobExecutionId AND wer.is_child_workflow_execution_result = 1";
	/**
	 * Reads the status of the top-level (non-child) workflow result of a job execution, for the
	 * partial-success check.
	 */
	private static final String GET_WORKFLOW_EXECUTION_STATUS_FOR_JOB =
			"SELECT\n" +
			"  wes.status\n" +
			"FROM wfa.workflow_execution_status wes,\n" +
			"  wfa.workflow_execution_result wer  \n" +
			"WHERE wer.job_execution_id = :jobExecutionId\n" +
			"    AND wer.workflow_execution_status_id = wes.id\n" +
			"    AND wer.is_child_workflow_execution_result = 0";
	/**
	 * When an execution on this queue enters EXECUTING, a history message is attached to that
	 * transition.
	 */
	private static final String WORKFLOW_EXECUTION_QUEUE_NAME = "queue/WorkflowExecutionQueue";
	/**
	 * Configurations whose name starts with this prefix are rescheduled without first cancelling
	 * their scheduled execution.
	 */
	private static final String WORKFLOW_JOB_NAME_PREFIX = "Workflow Execution";

	/**
	 * Used only by the job_committed methods, which run SQL through SqlShell outside the entity
	 * manager.
	 */
	@Resource(mappedName = "java:/jboss-mysql-ds")
	private DataSource dataSource;
	@PersistenceContext(unitName = "wfa-job-management")
	private EntityManager entityManager;
	@EJB private UsersDao usersDao;
	@EJB private GlobalConfigDao globalConfigDao;

	@Override
	public JobConfiguration getJobById(int id) {
		return entityManager.find(JobConfiguration.class, id);
	}

	@Override
	public JobExecution getJobExecutionById(int id) {
		return entityManager.find(JobExecution.class, id);
	}

	/**
	 * When called through the container, the lookup runs in its own transaction and persistence
	 * context, so it does not return entities already held by the caller's context.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@Override
	public JobExecution getJobExecutionByIdNewTx(int id) {
		return entityManager.find(JobExecution.class, id);
	}

	@Override
	public int saveJob(JobConfiguration jobConfiguration) {
		entityManager.persist(jobConfiguration);
		// The id is read from the entity after persist. Callers get whatever id the entity holds
		// at that point.
		return jobConfiguration.getId();
	}

	/**
	 * Returns the id of the execution created for the new configuration, or 0 when its schedule
	 * gives no next time.
	 */
	@Override
	public int saveJobAndScheduleExecutionIfNeeded(JobConfiguration job, String message, boolean runFirstOneNow) {
		if (logger.isDebugEnabled()) {
			logger.debug("Saving new JobConfiguration: " + job);
		}
		entityManager.persist(job);
		return scheduleNextJobExecutionIfNeededAndCancelIfNot(job, message, runFirstOneNow);
	}

	@Override
	public int saveJobAndScheduleExecutionIfNeeded(JobConfiguration job, String message) {
		return saveJobAndScheduleExecutionIfNeeded(job, message, false);
	}

	/**
	 * The argument, not the managed copy that merge returns, is passed on to scheduling.
	 * Executions are rescheduled only when the schedule asks for scheduling after execution.
	 */
	@Override
	public void updateJob(JobConfiguration job) {
		entityManager.merge(job);
		if (job.getScheduleInfo().shouldScheduleNextAfterExecution()) {
			scheduleNextJobExecutionIfNeededAndCancelIfNot(job, null, false);
		}
	}

	/**
	 * Returns 0 for a configuration that has been deleted. Workflow jobs only gain a new
	 * execution; all other jobs first have their pending scheduled execution cancelled.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@Override
	public int scheduleNextJobExecution(int jobConfigurationId) {
		JobConfiguration jobConfiguration = getJobById(jobConfigurationId);
		if (jobConfiguration == null) {
			logger.info("Cannot schedule next job execution as the job given by id " + jobConfigurationId  +
					" itself is deleted");
			return 0;
		}
		if (jobConfiguration.getName().startsWith(WORKFLOW_JOB_NAME_PREFIX)) {
			return scheduleNextJobIfNeeded(jobConfiguration, null);
		} else {
			return scheduleNextJobExecutionIfNeededAndCancelIfNot(jobConfiguration, null, false);
		}
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@Override
	public void cancelJobExecution(int jobExecutionId, String comment) {
		Query query = entityManager.createNamedQuery("UPDATE_STATUS_TO_CANCELED");
		// The same timestamp goes into the update and into the history row, so the two agree.
		long time = System.currentTimeMillis();
		query.setParameter("jobExecutionId", jobExecutionId);
		query.setParameter("currentTime", time);
		logger.info("***** Workflow Execution Canceled *****");
		logger.info("JobExecution with id: '" + jobExecutionId + "' aborted, updating its status to aborted");
		// Any count other than 1 aborts before history is written, so a history row exists only
		// for an execution that really changed.
		if (query.executeUpdate() != 1) {
			throw new IllegalStateException("Failed to change the state of job-execution " + jobExecutionId + " to CANCELED: " +
					getJobExecutionById(jobExecutionId));
		}
		saveJobHistory(jobExecutionId, time, JobStatus.CANCELED, comment);
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@Override
	public void obsoleteJobExecution(int jobExecutionId) {
		Query query = entityManager.createNamedQuery("UPDATE_STATUS_TO_OBSOLETE");
		query.setParameter("jobExecutionId", jobExecutionId);
		query.setParameter("currentTime", System.currentTimeMillis());
		if (query.executeUpdate() != 1) {
			throw new IllegalStateException("Failed to change the state of job-execution " + jobExecutionId + " to OBSOLETE: " +
					getJobExecutionById(jobExecutionId));
		}
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@Override
	public void updateJobExecutionToPending(int jobExecutionId) {
		Query query = entityManager.createNamedQuery("UPDATE_STATUS_TO_PENDING");
		query.setParameter("jobExecutionId", jobExecutionId);
		if (query.executeUpdate() != 1) {
			throw new IllegalStateException("Failed to change the state of job-execution " + jobExecutionId + " to PENDING: "
					+ getJobExecutionById(jobExecutionId));
		}
		saveJobHistory(jobExecutionId, System.currentTimeMillis(), JobStatus.PENDING, null);
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@Override
	public void updateJobExecutionToAborting(int jobExecutionId, String comment) {
		Query query = entityManager.createNamedQuery("UPDATE_STATUS_TO_ABORTING");
		query.setParameter("jobExecutionId", jobExecutionId);
		// A changed row count is tolerated here; a warning is logged and no history is written.
		if (query.executeUpdate() == 1) {
			saveJobHistory(jobExecutionId, System.currentTimeMillis(), JobStatus.ABORTING, comment);
		} else {
			//this may happen if the execution status changed by someone else
			logger.warn("Could not change JobExecution: '" + jobExecutionId + "' status to 'ABORTING'");
		}
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@Override
	public void updateJobExecutionToCanceled(int jobExecutionId) {
		Query query = entityManager.createNamedQuery("UPDATE_STATUS_TO_CANCELED");
		query.setParameter("jobExecutionId", jobExecutionId);
		query.setParameter("currentTime", System.currentTimeMillis());
		if (query.executeUpdate() != 1) {
			throw new IllegalStateException("Failed to change the state of job-execution " + jobExecutionId + " to CANCELED: " +
					getJobExecutionById(jobExecutionId));
		}
		saveJobHistory(jobExecutionId, System.currentTimeMillis(), JobStatus.CANCELED, null);
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@Override
	public void updateJobExecutionToScheduled(int jobExecutionId) {
		Query query = entityManager.createNamedQuery("UPDATE_STATUS_TO_SCHEDULED");
		query.setParameter("jobExecutionId", jobExecutionId);
		if (query.executeUpdate() != 1) {
			throw new IllegalStateException("Failed to change the state of job-execution " + jobExecutionId + " to SCHEDULED: " +
					getJobExecutionById(jobExecutionId));
		}
		saveJobHistory(jobExecutionId, System.currentTimeMillis(), JobStatus.SCHEDULED, null);
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@Override
	public void updateJobExecutionToPaused(int jobExecutionId, String breakpointComment) {
		Query query = entityManager.createNamedQuery("UPDATE_STATUS_TO_PAUSED");
		query.setParameter("jobExecutionId", jobExecutionId);
		if (query.executeUpdate() != 1) {
			throw new IllegalStateException("Failed to change the state of job-execution " + jobExecutionId + " to PAUSED: " +
					getJobExecutionById(jobExecutionId));
		}
		saveJobHistory(jobExecutionId, System.currentTimeMillis(), JobStatus.PAUSED, breakpointComment);
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@Override
	public void updateJobExecutionToExecuting(int jobExecutionId) {
		// The execution must exist, since its executing status is read at once; that status
		// chooses the named query and the status recorded in history.
		JobExecution jobExecution = entityManager.find(JobExecution.class, jobExecutionId);
		String message = null;
		JobStatus executingStatus = jobExecution.getExecutingStatus();
		String queryForExecuting;
		switch(executingStatus) {
			case EXECUTING:
				queryForExecuting = "UPDATE_STATUS_TO_EXECUTING";
				if (jobExecution.getExecutionQueueName().equals(WORKFLOW_EXECUTION_QUEUE_NAME)) {
					// Add history comment for workflow job.
					message = getNewExecutingJobMessage(jobExecutionId);
				}
				break;
			case PLANNING:
				queryForExecuting = "UPDATE_STATUS_TO_PLANNING";
				break;
			default:
				throw new WfaException("Got an invalid executing status: '" + executingStatus + "' for jobExecution with id: '" +
						jobExecution.getId() + "'");
		}

		// One timestamp feeds both the update and the history row.
		Query query = entityManager.createNamedQuery(queryForExecuting);
		long time = System.currentTimeMillis();
		query.setParameter("jobExecutionId", jobExecutionId);
		query.setParameter("currentTime", time);
		if (query.executeUpdate() != 1) {
			throw new IllegalStateException("Failed to change the state of job-execution " + jobExecutionId + " to " + executingStatus +
					": " + getJobExecutionById(jobExecutionId));
		}
		saveJobHistory(jobExecutionId, time, executingStatus, message);
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@Override
	public void updateJobStatusToPostExecution(int jobExecutionId) {
		// SCHEDULED returns the execution and its child workflow results to SCHEDULED. COMPLETED
		// becomes PARTIALLY_SUCCESSFUL when the top-level workflow status says so. CANCELED needs
		// no update. Anything else throws.
		JobExecution jobExecution = entityManager.find(JobExecution.class, jobExecutionId);
		JobStatus postExecutionStatus = jobExecution.getPostExecutionStatus();
		switch (postExecutionStatus) {
			case SCHEDULED:
				// These are plain Java calls within the bean, so they run in the transaction of
				// this method.
				updateJobExecutionToScheduled(jobExecutionId);
				updateChildWorkflowExecutionStatusesToScheduled(jobExecutionId);
				break;
			case COMPLETED:
				if (isWorkflowPartiallySuccessful(jobExecutionId)) {
					updateJobExecutionToPartiallySuccessful(jobExecutionId);
				} else {
					updateJobExecutionToCompleted(jobExecutionId);
				}
				break;
			case CANCELED:
				// nothing to update for canceled executions
				break;
			default:
				throw new WfaException("Got an invalid post execution status: '" + postExecutionStatus + "' for jobExecution with id: '" +
						jobExecution.getId() + "'");
		}
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	private void updateJobExecutionToPartiallySuccessful(int jobExecutionId) {
		Query query = entityManager.createNamedQuery("UPDATE_STATUS_TO_PARTIALLY_SUCCESSFUL");
		long time = System.currentTimeMillis();
		query.setParameter("jobExecutionId", jobExecutionId);
		query.setParameter("currentTime", time);
		if (query.executeUpdate() != 1) {
			throw new IllegalStateException("Failed to change the state of job-execution " + jobExecutionId + " to PARTIALLY_SUCCESSFUL: " +
					getJobExecutionById(jobExecutionId));
		}
		saveJobHistory(jobExecutionId, time, JobStatus.PARTIALLY_SUCCESSFUL, null);

	}

	private void updateChildWorkflowExecutionStatusesToScheduled(int jobExecutionId) {
		Query query = entityManager.createNativeQuery(UPDATE_CHILD_WORKFLOW_EXECUTION_STATUS_TO_SCHEDULED);
		query.setParameter("jobExecutionId", jobExecutionId);
		// The row count is not checked; an execution with no child results is normal and updates
		// nothing.
		query.executeUpdate();
	}

	@Override
	public boolean isWorkflowPartiallySuccessful(int jobExecutionId) {
		Query query = entityManager.createNativeQuery(GET_WORKFLOW_EXECUTION_STATUS_FOR_JOB);
		query.setParameter("jobExecutionId", jobExecutionId);
		// The query runs twice, once to test for rows and once for the single value. If there is
		// more than one top-level result row, getSingleResult throws. No rows means not partially
		// successful.
		if (!query.getResultList().isEmpty()) {
			return JobStatus.PARTIALLY_SUCCESSFUL.toString().equals(query.getSingleResult());
		} else {
			return false;
		}
	}

	@Override
	public void saveJobHistory(int jobExecutionId, long time, JobStatus status, String message) {
		// The execution is looked up again by id, and the current user is taken from UsersDao at
		// the time of the call.
		JobExecution jobExecution = getJobExecutionById(jobExecutionId);
		User user = usersDao.getCurrentUser();
		entityManager.persist(new JobHistory(jobExecution, new Date(time), user, status, message));
	}

	/**
	 * Change status of job execution to completed
	 * @param jobExecutionId
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@Override
	public void updateJobExecutionToCompleted(int jobExecutionId) {
		Query query = entityManager.createNamedQuery("UPDATE_STATUS_TO_COMPLETED");
		long time = System.currentTimeMillis();
		query.setParameter("jobExecutionId", jobExecutionId);
		query.setParameter("currentTime", time);
		if (query.executeUpdate() != 1) {
			throw new IllegalStateException("Failed to change the state of job-execution " + jobExecutionId + " to COMPLETED: " +
					getJobExecutionById(jobExecutionId));
		}
		saveJobHistory(jobExecutionId, time, JobStatus.COMPLETED, null);
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@Override
	public void updateJobExecutionToFailed(int jobExecutionId, Exception failure) {
		String message = ExceptionUtils.getRootCauseMessage(failure);
		// The root-cause message is cut to 0xFFFF characters; a 70,000-character message keeps its
		// first 65,535. The same text goes into the execution row and the history row.
		if (message != null && message.length() > 0xFFFF) {
			message = message.substring(0, 0xFFFF);
		}
		Query query = entityManager.createNamedQuery("UPDATE_STATUS_TO_FAILED");
		long time = System.currentTimeMillis();
		query.setParameter("jobExecutionId", jobExecutionId);
		query.setParameter("message", message);
		query.setParameter("currentTime", time);
		if (query.executeUpdate() != 1) {
			throw new IllegalStateException("Failed to change the state of job-execution " + jobExecutionId + " to FAILED: " +
				getJobExecutionById(jobExecutionId));
		}
		saveJobHistory(jobExecutionId, time, JobStatus.FAILED, message);
	}

	@Override
	public void cancelAllNonFinalStateJobExecutions() {
		// Each query is built once and reused, with only the execution id rebound per iteration.
		// currentTime is bound once, so every cancelled execution gets the same timestamp. No
		// history rows are written.
		Query query = entityManager.createNamedQuery("GET_ALL_NON_FINAL_STATE");
		Query cancelQuery = entityManager.createNamedQuery("FORCE_UPDATE_STATUS_TO_CANCELED");
		Query updateMonitoringStatusQuery = entityManager.createNativeQuery(UPDATE_MONITORING_STATUS_TO_CANCELED);

		cancelQuery.setParameter("currentTime", System.currentTimeMillis());
		List<JobExecution> nonFinalJobExecutions = HibernateUtils.getResultListAndCast(query);
		for (JobExecution jobExecution : nonFinalJobExecutions) {
			logger.info("Canceling job in state '" + jobExecution.getStatus() + "' during startup: "
					+ jobExecution.getJobConfiguration());
			int jobExecutionId = jobExecution.getId();
			cancelQuery.setParameter("jobExecutionId", jobExecutionId);
			// The first failure throws and stops the loop, so later executions stay uncancelled.
			if (cancelQuery.executeUpdate() != 1) {
				throw new IllegalStateException("Failed to force change the state of job-execution " + jobExecutionId + " to CANCELED: " +
					getJobExecutionById(jobExecutionId));
			}
			updateMonitoringStatusQuery.setParameter("jobExecutionId", jobExecutionId);
			updateMonitoringStatusQuery.executeUpdate();
		}
	}

	@Override
	public void deleteJobConfigurationExecutions(JobConfiguration job) {
		// Bulk delete of all executions of the configuration; the row count is ignored.
		Query query = entityManager.createNamedQuery("DELETE_EXECUTIONS_FOR_CONFIGURATION");
		query.setParameter("jobConfiguration", job);
		query.executeUpdate();
	}

	@Override
	public List<JobExecution> getNextScheduledJobs() {
		long now = System.currentTimeMillis();
		// For example, a factor of 10 minutes gives 600,000 ms. An execution planned 15 minutes
		// ago is obsolete (900,000 > 600,000), while one planned 5 minutes ago is returned.
		long obsoleteFactor = getExecutionObsoleteFactor();
		List<JobExecution> nextScheduledExecutions = new ArrayList<JobExecution>();
		Query query = entityManager.createNativeQuery(GET_DUE_EXECUTIONS_QUERY, JobExecution.class);
		query.setParameter("time", now);
		List<JobExecution> dueExecutions = HibernateUtils.getResultListAndCast(query);
		for (JobExecution execution : dueExecutions) {
			// A pending-planning row planned in the future never passes this test, so it is always
			// returned.
			if (execution.getNextPlannedExecution() + obsoleteFactor < now) {
				//the execution is too old, mark it is obsolete and consider the next one
				obsoleteJobExecution(execution.getId());
				// The scheduling call below cancels the configuration's current scheduled
				// execution and creates a fresh one from the schedule's next time.
				JobScheduleInfo scheduleInfo = execution.getJobConfiguration().getScheduleInfo();
				if (scheduleInfo != null && scheduleInfo.shouldRescheduleIfMissed()) {
					//in this case we don't mind of the old due executions, just schedule the next one
					scheduleNextJobExecutionIfNeededAndCancelIfNot(execution.getJobConfiguration(), null, false);
				}
			} else {
				//the execution is fresh, consider it
				nextScheduledExecutions.add(execution);
			}
		}
		return nextScheduledExecutions;
	}

	@Override
	public void rescheduleAllRecurringJobExecutions() {
		// For each recurring configuration, the current scheduled execution is replaced by one
		// computed from its schedule now.
		for (JobConfiguration recurringJob : getRecurringJobConfigurations()) {
			scheduleNextJobExecutionIfNeededAndCancelIfNot(recurringJob, null, false);
		}
	}

	@Override
	public List<JobConfiguration> getRecurringJobConfigurations() {

		// The first branch takes interval or day-list schedules; the second takes cron schedules
		// whose association is ACTIVE. UNION removes duplicates, so a configuration that matches
		// both branches appears once.
		Query query = entityManager.createNativeQuery(
				"SELECT jc.id,jc.type,jc.scheme_name,jc.data_changed,jc.data_source_name,jc.job_schedule_info_id,jc.data_source_id," +
						"jc.scheme_id,jc.workflow_id,jc.workflow_name,jc.workflow_execution_comment,jc.user_id," +
						"jc.created,jc.debug_log_level,jc.schedule_association_id " +
						"FROM wfa.job_configuration jc, wfa.job_schedule_info js " +
						"WHERE jc.job_schedule_info_id=js.id " + "AND (js.interval_in_minutes > 0 OR js.days_csv IS NOT NULL ) "
				+
						"UNION SELECT jc.id,jc.type,jc.scheme_name,jc.data_changed,jc.data_source_name," +
						"jc.job_schedule_info_id,jc.data_source_id," +
						"jc.scheme_id,jc.workflow_id,jc.workflow_name,jc.workflow_execution_comment,jc.user_id," +
						"jc.created,jc.debug_log_level,jc.schedule_association_id " +
						"FROM wfa.job_configuration jc, wfa.job_schedule_info js, wfa.schedule_association sa " +
						"WHERE jc.job_schedule_info_id=js.id " + "AND  js.type = 'CronJobSchedule'  " +
						"AND jc.schedule_association_id=sa.id AND sa.status='ACTIVE'", JobConfiguration.class);

		return HibernateUtils.getResultListAndCast(query);
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@Override
	public void transactionRecordStart(long jobId) {
		// A negative id is ignored. Otherwise the table is cleared and then filled, so it holds at
		// most the last recorded id.
		if (jobId < 0) return;
		try (SqlShell shell = new SqlShell(dataSource, true)) {
			shell.execute("DELETE FROM wfa.job_committed");
			shell.execute("INSERT wfa.job_committed VALUES(" + jobId + ")");
		} catch (SqlShellException e) {
			logger.error("Failed to record transaction start (job ID: " + jobId + ")", e);
		}
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@Override
	public boolean transactionVerifyNotCommitted(int jobId) {
		// Returns true for a negative id, when no matching id is read back (a negative value), or
		// when SqlShell fails. It returns false only when a non-negative value is read back.
		if (jobId < 0) return true;
		try (SqlShell shell = new SqlShell(dataSource, true)) {
			long committedJobId = shell.selectIntegerValue("SELECT job_id FROM wfa.job_committed WHERE job_id = " + jobId);
			if (committedJobId >= 0) {
				return false;
			}
		} catch (SqlShellException e) {
			logger.error("Failed to verify implicit committed transaction (job ID: " + jobId + ")", e);
		}
		return true;
	}

	@SuppressWarnings({"unchecked", "varargs"})
	@Override
	public <T> List<T> getJobConfigurationsByType(Class<T> clazz) {
		// Builds the query from the class's fully qualified name, so clazz must be a mapped
		// entity; the result is every stored entity of that type.
		Query query = entityManager.createQuery("from " + clazz.getName());
		return HibernateUtils.getResultListAndCast(query);
	}

	@Override
	public void stopRecurringJob(JobConfiguration jobConfiguration) {
		// The schedule info entity is removed and the reference cleared before looking for the
		// pending execution. That lookup queries by configuration id, so it still finds it.
		if (jobConfiguration.getScheduleInfo() != null) {
			entityManager.remove(jobConfiguration.getScheduleInfo());
		}
		jobConfiguration.setScheduleInfo(null);
		// cancel the pending job execution (if any)
		JobExecution nextPlannedJobExecution = getNextPlannedJobExecution(jobConfiguration);
		if (nextPlannedJobExecution != null) {
			cancelJobExecution(nextPlannedJobExecution.getId(), null);
		}
	}

	@Override
	public void deleteJobConfiguration(JobConfiguration jobConfiguration) {
		// The entity is reloaded by id, so a detached argument can be passed; a missing entity is
		// skipped.
		JobConfiguration entity = getJobById(jobConfiguration.getId());
		if (entity != null) {
			entityManager.remove(entity);
		}
	}

	@Override
	public void deleteJobConfigurationById( int jobId ) {
		JobConfiguration entity = getJobById( jobId );
		if (entity != null) {
			entityManager.remove( entity );
		}
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@Override
	public void updateJobNextPlannedExecution(int jobExecutionId, long jobNextPlannedExecution) {
		JobExecution jobExecution = getJobExecutionById(jobExecutionId);
		// The execution is managed after the lookup, so the new time is written on commit without
		// a merge; a missing id leads to a NullPointerException.
		jobExecution.setNextPlannedExecution(jobNextPlannedExecution);
	}

	private int scheduleNextJobExecutionIfNeededAndCancelIfNot(JobConfiguration jobConfiguration, String message,
			boolean scheduleFirstOneNow) {
		// cancel the pending job execution (if any)
		JobExecution jobExecution = getNextPlannedJobExecution(jobConfiguration);
		if (jobExecution != null) {
			cancelJobExecution(jobExecution.getId(), null);
		}
		// create and persist new job execution
		if (jobConfiguration.getScheduleInfo() != null) {
			long nextExecutionTime = jobConfiguration.getScheduleInfo().getNextExecutionTime();
			// A next time of 0 or less means nothing more to run; then the method returns 0.
			if (nextExecutionTime > 0) {
				JobExecution nextJobExecution = jobConfiguration.createJobExecution(scheduleFirstOneNow);
				entityManager.persist(nextJobExecution);
				// History is written after persist, so it uses the id the new execution holds at
				// that point.
				saveJobHistory(nextJobExecution.getId(), System.currentTimeMillis(), JobStatus.SCHEDULED, message);
				return nextJobExecution.getId();
			}
		}
		return 0;
	}

	/**
	 * Same as the method above, but it never cancels the existing scheduled execution and never
	 * asks for the first run to happen now.
	 */
	private int scheduleNextJobIfNeeded(JobConfiguration jobConfiguration, String message) {
		// create and persist new job execution
		if (jobConfiguration.getScheduleInfo() != null) {
			long nextExecutionTime = jobConfiguration.getScheduleInfo().getNextExecutionTime();
			if (nextExecutionTime > 0) {
				JobExecution nextJobExecution = jobConfiguration.createJobExecution(false);
				entityManager.persist(nextJobExecution);
				saveJobHistory(nextJobExecution.getId(), System.currentTimeMillis(), JobStatus.SCHEDULED, message);
				return nextJobExecution.getId();
			}
		}
		return 0;
	}

	@Override
	public JobExecution getScheduledExecution(int jobConfigurationId) {
		JobConfiguration jobConfiguration = getJobById(jobConfigurationId);
		if (jobConfiguration == null) {
			// Returns null both for a missing configuration and for a configuration with no
			// scheduled execution.
			return null;
		}
		return getNextPlannedJobExecution(jobConfiguration);
	}

	private JobExecution getNextPlannedJobExecution(JobConfiguration job) {
		// An id of 0 marks a configuration that has not been stored yet, so no query runs.
		if (job.getId() == 0) {
			return null;
		}
		Query query = entityManager.createNamedQuery("SCHEDULED_EXECUTIONS_BY_JOB_CONFIGURATION_ID");
		query.setParameter("jobConfigurationId", job.getId());
		// Only the first row the named query yields is taken; which one that is depends on the
		// query's ordering.
		query.setMaxResults(1);
		List<JobExecution> resultList = HibernateUtils.getResultListAndCast(query);
		return resultList.isEmpty() ? null : resultList.get(0);
	}

	private String getNewExecutingJobMessage(int jobExecutionId) {
		Query query = entityManager.createNamedQuery("GET_MESSAGE_FOR_NEWLY_EXECUTING_JOB");
		query.setParameter("jobExecutionId", jobExecutionId);
		List results = query.getResultList();
		if (results.isEmpty()) {
			return null;
		} else {
			// The query is run a second time to read the first row.
			return (String) query.getResultList().get(0);
		}
	}

	@Override
	public long getExecutionObsoleteFactor() {
		int obsoleteFactor = globalConfigDao.getIntValue("job.execution.obsolete.factor.minutes");
		// Minutes become milliseconds; for example, 30 gives 1,800,000. The 60L promotes the
		// arithmetic to long before multiplying.
		return obsoleteFactor * 60L * 1000L;
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@Override public int createDummyJobConfiguration() {
		// Persists a DummyJob and one execution of it, and returns the execution id; no history
		// row is written.
		DummyJob dummyJob = new DummyJob();
		entityManager.persist(dummyJob);
		JobExecution jobExecution = dummyJob.createJobExecution(false);
		entityManager.persist(jobExecution);
		return jobExecution.getId();
	}

	@Override public JobStatus getExecutionStatus(int jobExecutionId) {
		Query query = entityManager.createNamedQuery("GET_STATUS_BY_ID");
		query.setParameter("executionId", jobExecutionId);
		List<JobStatus> results = HibernateUtils.getResultListAndCast(query);
		// Zero or several status rows both throw WfaException.
		if (results.size() != 1) throw new WfaException("Could not get JobStatus for JobExecution with id: '" + jobExecutionId + "'");
		return results.get(0);
	}

	@Override public List<JobHistory> getJobHistories(int jobExecutionId) {
		Query query = entityManager.createNamedQuery("GET_BY_EXEC_ID");
		query.setParameter("jobExecutionId", jobExecutionId);
		return HibernateUtils.getResultListAndCast(query);
	}

	@Override
	public boolean isJobResuming(int jobExecutionId) {
		Query query = entityManager.createNamedQuery("COUNT_PREVIOUS_SCHEDULED_EXECUTIONS_FOR_EXECUTING_JOB");
		query.setParameter("jobExecutionId", jobExecutionId);
		// The count query is expected to return one row. For example, a count of 3 gives true and
		// a count of 2 gives false.
		long numberOfPreviousSchedules = (Long) query.getResultList().get(0);
		return numberOfPreviousSchedules > 2;
	}

	@Override
	public boolean isAnyJobRunning(List<JobConfiguration> jobConfigurations) {
		// Returns early so that an empty collection is never bound to the query's list parameter.
		if (jobConfigurations.isEmpty()) {
			return false;
		}
		Query query = entityManager.createNamedQuery("COUNT_EXECUTING_EXECUTIONS_FOR_CONFIGURATION");
		query.setParameter("jobConfigurations", jobConfigurations);
		// staleTime is the current time minus the obsolete factor, in epoch millis.
		query.setParameter("staleTime", System.currentTimeMillis() - getExecutionObsoleteFactor());
		long numRunningJobs = (Long) query.getResultList().get(0);
		return numRunningJobs > 0;
	}

	@Override
	public List<JobExecution> getAllPausedJobs() {
		Query query = entityManager.createNamedQuery("GET_ALL_PAUSED_JOB");
		return HibernateUtils.getResultListAndCast(query);
	}

	@Override
	public List<Integer> getZombieJobConfigurations() {
		Query nativeQuery = entityManager.createNativeQuery(GET_ZOMBIE_JOB_CONFIGURATIONS);
		return HibernateUtils.getResultListAndCast(nativeQuery);
	}

	@Override
	public List<JobExecution> getAllNonFinalJobs() {
		// Uses the same named query as cancelAllNonFinalStateJobExecutions, but only reads the
		// rows.
		Query query = entityManager.createNamedQuery("GET_ALL_NON_FINAL_STATE");
		return HibernateUtils.getResultListAndCast(query);
	}
}
