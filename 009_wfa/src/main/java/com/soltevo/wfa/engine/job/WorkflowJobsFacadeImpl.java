/*
 * Creates workflow jobs that run now, later or on a saved cron schedule; resumes stopped workflow
 * executions; cancels executions; and reads and writes the global job settings. Each public
 * execute method ends in the private execute, which moves password inputs out of the caller's map
 * into a separate map and builds a WorkflowJob. saveAndScheduleJob then stamps the job with the
 * debug level, workflow name and current user and hands it to JobsDao. Resume checks the status,
 * the reservation expiry and the caller's role, moves the execution back to SCHEDULED, and clears
 * the failed step in the stored monitoring result. Cancel picks an action by status and then makes
 * sure a recurring job still has a next execution queued.
 */
package com.soltevo.wfa.engine.job;

import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.InvalidStateException;
import com.soltevo.wfa.common.MapPasswordWrapper;
import com.soltevo.wfa.common.MapValueWrapper;
import com.soltevo.wfa.common.UnauthorizedException;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;
import com.soltevo.wfa.engine.monitoring.model.Phase;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionStatus;
import com.soltevo.wfa.engine.monitoring.model.plan.CommandExecutionArguments;
import com.soltevo.wfa.engine.reservations.ReservationsDao;
import com.soltevo.wfa.engine.workflow.UserInput;
import com.soltevo.wfa.engine.workflow.UserInputType;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.job.backend.JobsDao;
import com.soltevo.wfa.job.backend.ScheduleAssociationDao;
import com.soltevo.wfa.job.model.CronJobSchedule;
import com.soltevo.wfa.job.model.DelayedJobSchedule;
import com.soltevo.wfa.job.model.ImmediateJobSchedule;
import com.soltevo.wfa.job.model.JobConfiguration;
import com.soltevo.wfa.job.model.JobExecution;
import com.soltevo.wfa.job.model.JobHistory;
import com.soltevo.wfa.job.model.JobScheduleInfo;
import com.soltevo.wfa.job.model.JobStatus;
import com.soltevo.wfa.job.model.ScheduleAssociation;
import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UserRoleType;
import com.soltevo.wfa.users.UsersDao;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.quartz.CronExpression;

/**
 * Creates, resumes and cancels workflow jobs, delegating to {@link JobsDao}.
 */
@Stateless
public class WorkflowJobsFacadeImpl implements WorkflowJobsFacade {

	/**
	 * Global configuration key for the operator-approval flag; getWorkflowJobConfig reads it and
	 * setWorkflowJobConfig writes it, and assertApprovePermittedForOperator acts on it.
	 */
	private final static String ALLOW_OPERATORS_TO_APPROVE_WORKFLOWS_KEY = "allow.operators.to.approve.workflows";

	private static final Logger logger = Logger.getLogger(WorkflowJobsFacadeImpl.class);

	/**
	 * Statuses from which resume is accepted; any other status makes resume throw
	 * InvalidStateException before anything is changed.
	 */
	public static final EnumSet<JobStatus> RESUME_PERMITTED_STATUSES = EnumSet.of(JobStatus.SCHEDULED, JobStatus.PAUSED, JobStatus.CANCELED,
			JobStatus.FAILED, JobStatus.OBSOLETE);

	/**
	 * Subset of the resumable statuses that also gets the reservation-expiry check; SCHEDULED and
	 * PAUSED executions skip that check.
	 */
	public static final EnumSet<JobStatus> RESUME_PERMITTED_STATUSES_WHOSE_RESERVATION_COULD_BE_RETAINED = EnumSet.of(JobStatus.CANCELED,
			JobStatus.FAILED, JobStatus.OBSOLETE);

	@EJB
	private TabularWorkflowDao workflowDao;

	@EJB
	private JobsDao jobsDao;

	@EJB
	private UsersDao usersDao;

	@EJB
	private ReservationsDao reservationsDao;

	@EJB
	private WorkflowMonitoringDao monitoringDao;

	@EJB
	private GlobalConfigDao globalConfigDao;

	@EJB
	private ScheduleAssociationDao scheduleAssociationDao;

	/**
	 * Used only by hasDelayedExecutions to run a named count query; the setter below replaces the
	 * injected instance.
	 */
	@PersistenceContext(unitName = "wfa-workflow")
	private EntityManager entityManager;

	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	@Override
	public int executeNow(int workflowId, Map<String, String> userInputs, boolean debugLogLevel, String comment) {
		// Immediate runs carry no schedule association; only the schedule-id overload creates one.
		return execute(workflowId, userInputs, debugLogLevel, comment, new ImmediateJobSchedule(), null);

	}

	@Override
	public int executeOn(int workflowId, Map<String, String> userInputs, DelayedJobSchedule schedule, boolean debugLogLevel, String comment) {
		return execute(workflowId, userInputs, debugLogLevel, comment, schedule, null);
	}

	@Override
	public int execute(int workflowId, Map<String, String> userInputs, int scheduleId, boolean debugLogLevel, String comment) {

		// Loads the cron schedule first, so the association and the job share the same schedule
		// object.
		CronJobSchedule jobSchedule = scheduleAssociationDao.getScheduleById(scheduleId);
		TabularWorkflow workflow = workflowDao.getById(workflowId);

		// Extract password inputs
		Map<String, MapValueWrapper> userInputsMap = new HashMap<String, MapValueWrapper>();
		Map<String, MapPasswordWrapper> userPasswordsMap = new HashMap<String, MapPasswordWrapper>();
		// Iterates the workflow's declared inputs, not the map's keys, so an undeclared key is not
		// stored in the association and a declared input missing from the map is wrapped as null.
		// The association is built here from the full map, before the private execute strips
		// password entries from that same map.
		for (UserInput userInput : workflow.getAllUserInputs()) {
			if (userInput.getType() == UserInputType.Type.PASSWORD) {
				userPasswordsMap.put(userInput.getName(), new MapPasswordWrapper(userInputs.get(userInput.getName())));
			} else {
				userInputsMap.put(userInput.getName(), new MapValueWrapper(userInputs.get(userInput.getName())));
			}
		}
		// The association keeps plain values and passwords in separately wrapped maps, so the two
		// can be stored apart.
		ScheduleAssociation scheduleAssociation = new ScheduleAssociation(jobSchedule, workflowId, userInputsMap, userPasswordsMap, comment);
		scheduleAssociation.setWorkflowName(workflowDao.getWorkflowNameById(workflowId));

		// Saved before the job is created, so the job can refer to a stored association.
		scheduleAssociationDao.saveScheduleAssociation(scheduleAssociation);
		return execute(workflowId, userInputs, debugLogLevel, comment, jobSchedule, scheduleAssociation);
	}

	/**
	 * Builds and schedules a job from the caller's inputs and returns the id from JobsDao.
	 * Password values are split off here, so the job receives plain inputs and passwords as two
	 * maps.
	 */
	private int execute(int workflowId, Map<String, String> userInputs, boolean debugLogLevel, String comment, JobScheduleInfo schedule, ScheduleAssociation scheduleAssociation) {

		// Extract password inputs
		TabularWorkflow workflow = workflowDao.getById(workflowId);
		Map<String, String> userPasswordsMap = new HashMap<String, String>();
		for (UserInput userInput : workflow.getAllUserInputs()) {
			if (userInput.getType() == UserInputType.Type.PASSWORD) {
				String passwordUserInput = userInputs.get(userInput.getName());
				userPasswordsMap.put(userInput.getName(), passwordUserInput);
				// Removes password entries from the caller's map in place, so that map must
				// support remove, and the caller sees only non-password entries afterwards.
				userInputs.remove(userInput.getName());
			}
		}

		// Create object of WorkflowJob
		WorkflowJob job = new WorkflowJob(schedule, workflowId, userInputs, userPasswordsMap);

		// Only the cron path passes an association; immediate and delayed paths pass null and
		// leave the job without one.
		if (scheduleAssociation != null) {
			job.setScheduleAssociation(scheduleAssociation);
		}
		job.setWorkflowExecutionComment(comment);
		// Save job in DB and schedule execution
		return saveAndScheduleJob(workflowId, debugLogLevel, job, comment);

	}

	/**
	 * Throws when an Operator resumes an execution whose cancellation was recorded by an Admin,
	 * Architect or Approver. If no CANCELED history entry exists, or that entry has no user, the
	 * resume is allowed.
	 */
	private void checkOperatorAccessForResume(int workflowExecutionId) {
		List<JobHistory> jobHistories = jobsDao.getJobHistories(workflowExecutionId);
		// Iterate in reverse order
		Collections.reverse(jobHistories);
		JobHistory cancelledJobHistory = null;
		for (int i = 0; i < jobHistories.size(); i++) {
			JobHistory jobHistory = jobHistories.get(i);
			if (jobHistory.getStatus() == JobStatus.CANCELED) {
				cancelledJobHistory = jobHistory;
				break;
			}
		}

		User user = cancelledJobHistory != null ? cancelledJobHistory.getUser() : null;
		User currentUser = usersDao.getCurrentUser();
		// The current user is checked again here, even though resume calls this only for
		// Operators.
		if (user != null && currentUser != null && currentUser.getUserRoleType() == UserRoleType.Operator) {
			if (user.getUserRoleType() == UserRoleType.Admin || user.getUserRoleType() == UserRoleType.Architect || user.getUserRoleType() == UserRoleType.Approver) {
				throw new WfaException("Could not resume the workflow with execution id  '" + workflowExecutionId + "' because it was cancelled by '" + user.getName() + "' ");
			}
		}
	}

	@Override
	public void resumeNow(int workflowExecutionId, String comment) {
		resume(workflowExecutionId, new ImmediateJobSchedule(), comment);
	}

	@Override
	public void resumeOn(int workflowExecutionId, DelayedJobSchedule schedule, String comment) {
		resume(workflowExecutionId, schedule, comment);
	}

	/**
	 * Checks run in this order: allowed status, reservation expiry, approve permission for PAUSED,
	 * and operator cancel rights. Only after that are the status, schedule, history and monitoring
	 * data updated. The planning-completed check comes last, after those updates.
	 */
	private void resume(int workflowExecutionId, JobScheduleInfo jobScheduleInfo, String comment) {
		JobExecution jobExecution = jobsDao.getJobExecutionById(workflowExecutionId);
		// Strips the name prefix so error messages show just the workflow name.
		String jobName = jobExecution.getJobConfiguration().getName().replace("Workflow Execution - ", "");

		if (!RESUME_PERMITTED_STATUSES.contains(jobExecution.getStatus())) {
			throw new InvalidStateException("Could not resume this workflow execution for workflow '" + jobName + "'. Resume is only allowed from statuses: " + JobStatus.PAUSED + " "
					+ JobStatus.CANCELED + " " + JobStatus.FAILED);
		}

		if (RESUME_PERMITTED_STATUSES_WHOSE_RESERVATION_COULD_BE_RETAINED.contains(jobExecution.getStatus())) {
			// The execution has expired once its end time plus the reservation lifetime is in the
			// past. For example, endTime 1,000,000 ms with a one-day lifetime of 86,400,000 ms
			// blocks the resume once the clock passes 87,400,000 ms.
			if (jobExecution.getEndTime() + reservationsDao.getConfiguration().getFailedReservationExpirationInMillis() < System.currentTimeMillis()) {
				// Reservation is not available anymore
				int days = reservationsDao.getConfiguration().getFailedReservationExpirationInDays();
				// Picks the singular wording only when days is 1 or less; for example, 2 gives
				// "more than 2 days have passed".
				throw new InvalidInputException("Resume of this workflow execution for workflow '" + jobName + "' is not allowed. This instance of workflow execution has expired - more than " + days
						+ (days > 1 ? " days have" : " day has") + " passed since it stopped running");
			}
		}

		// Resuming a PAUSED execution counts as approving it, just as cancelling one counts as
		// rejecting it, so both need the same permission.
		if (jobExecution.getStatus() == JobStatus.PAUSED) {
			assertApprovePermittedForOperator("approve");
		}

		User currentUser = usersDao.getCurrentUser();
		if (currentUser.getUserRoleType() == UserRoleType.Operator) {
			checkOperatorAccessForResume(workflowExecutionId);
		}
		jobExecution.setStatus(JobStatus.SCHEDULED);

		JobScheduleInfo existingJobScheduleInfo = jobExecution.getJobConfiguration().getScheduleInfo();

		if (existingJobScheduleInfo != null) {

			// Replaces the stored schedule only when its type differs from the new one and the
			// stored one is not cron. The new object takes the old id, so the same schedule record
			// is updated. A delayed resume of a delayed job keeps the old schedule object, and the
			// new time reaches the execution only through setNextPlannedExecution below.
			if (!existingJobScheduleInfo.getClass().equals(jobScheduleInfo.getClass()) && !existingJobScheduleInfo.getClass().getSimpleName().equals(CronJobSchedule.class.getSimpleName())) {
				jobScheduleInfo.setId(existingJobScheduleInfo.getId());
				jobExecution.getJobConfiguration().setScheduleInfo(jobScheduleInfo);
				jobsDao.updateJob(jobExecution.getJobConfiguration());
			}

		}

		// A recurring configuration is left untouched. A new WorkflowJob with the same workflow
		// id, inputs, name, user and debug level is saved, and this execution is repointed to it,
		// so the cron series keeps its own schedule. The cast assumes the configuration is a
		// WorkflowJob.
		if (existingJobScheduleInfo instanceof CronJobSchedule) {
			WorkflowJob existingWorkflowJob = (WorkflowJob) jobExecution.getJobConfiguration();
			WorkflowJob newWorkflowJob = new WorkflowJob(jobScheduleInfo, existingWorkflowJob.getWorkflowId(), existingWorkflowJob.getUserInputs());
			newWorkflowJob.setWorkflowName(existingWorkflowJob.getWorkflowName());
			newWorkflowJob.setUser(existingWorkflowJob.getUser());
			newWorkflowJob.setDebugLogLevel(existingWorkflowJob.isDebugLogLevel());
			jobsDao.saveJob(newWorkflowJob);
			jobExecution.setJobConfiguration(newWorkflowJob);
		}

		// Update job execution next planned execution time
		jobExecution.setNextPlannedExecution(jobScheduleInfo instanceof DelayedJobSchedule ? jobScheduleInfo.getNextExecutionTime() : System.currentTimeMillis());

		((WorkflowJob) jobExecution.getJobConfiguration()).setWorkflowExecutionComment(comment);
		// Records the SCHEDULED transition and the resume comment in the job history.
		jobsDao.saveJobHistory(workflowExecutionId, System.currentTimeMillis(), JobStatus.SCHEDULED, comment);

		// Clears the failed marker and error line at the current command in the stored result, if
		// a result exists.
		WorkflowExecutionResult workflowExecutionResult = monitoringDao.getWorkflowExecutionResult(workflowExecutionId);
		if (workflowExecutionResult != null) {
			updateErrorMessageAndFailedSteps(workflowExecutionResult);
		}

		WorkflowExecutionStatus workflowExecutionStatus = monitoringDao.getWorkflowExecutionStatus(jobExecution.getId());
		// Rejects an execution that has no monitoring status, or one that failed while still in
		// PLANNING. The cast assumes the execution is a WorkflowJobExecution.
		if (workflowExecutionStatus == null || (workflowExecutionStatus.getStatus() == JobStatus.FAILED && ((WorkflowJobExecution) jobExecution).getPhase() == Phase.PLANNING)) {
			throw new InvalidInputException("Workflow execution for workflow '" + jobName + "' cannot be resumed because its planning was not completed");
		}
	}

	/**
	 * Throws for an Operator when the global approval flag is off, and for every role declared
	 * before Operator in UserRoleType, since the test compares enum ordinals. The rule therefore
	 * depends on the enum's declaration order.
	 */
	void assertApprovePermittedForOperator(String operationDescription) {
		UserRoleType userRoleType = usersDao.getCurrentUser().getUserRoleType();
		if ((userRoleType == UserRoleType.Operator && !getWorkflowJobConfig().isAllowOperatorsToApproveWorkflows()) || userRoleType.ordinal() < UserRoleType.Operator.ordinal()) {
			throw new UnauthorizedException("Users with '" + userRoleType.name() + "' role are not allowed to " + operationDescription + " workflow executions");
		}
	}

	@Override
	public boolean hasDelayedExecutions(int workflowId) {
		// The named query returns a single count row, and get(0) reads it; any count above zero
		// means a delayed execution is still scheduled for the workflow.
		Query q = entityManager.createNamedQuery("COUNT_DELAYED_SCHEDULED_JOB_EXECUTIONS_BY_WORKFLOW_ID");
		q.setParameter("workflowId", workflowId);
		List<Long> resultList = HibernateUtils.getResultListAndCast(q);
		long count = resultList.get(0);
		return (count > 0);
	}

	@Override
	public void cancelJobs(int[] workflowExecutionIds, String comment) {
		// Ids with no execution are skipped. An exception thrown for one id stops the loop, so the
		// remaining ids are not processed.
		for (int workflowExecutionId : workflowExecutionIds) {
			JobExecution jobExecution = jobsDao.getJobExecutionById(workflowExecutionId);
			if (jobExecution == null) {
				continue;
			}
			switch (jobExecution.getStatus()) {
			// PAUSED has no break: after the reject-permission check it falls through to the same
			// cancel used for SCHEDULED and PENDING.
			case PAUSED:
				assertApprovePermittedForOperator("reject");
			case SCHEDULED:
			case PENDING:
				jobsDao.cancelJobExecution(workflowExecutionId, comment);
				break;
			// Running executions are not cancelled directly; they are marked as aborting.
			case PLANNING:
			case EXECUTING:
				jobsDao.updateJobExecutionToAborting(workflowExecutionId, comment);
				break;
			// Other statuses are only logged, but the recurring-job check below still runs for
			// them.
			default:
				logger.info("Got a request to cancel JobExecution: '" + workflowExecutionId + "', but it's status is: '" + jobExecution.getStatus() + "'");
			}
			// After cancelling a job, check if next execution exists in case of recurring job
			scheduleNextExecutionIfNoneExistsForRecurringJob(jobExecution);
		}
	}

	@Override
	public WorkflowJobConfig getWorkflowJobConfig() {
		// Builds the settings from four separate global configuration reads.
		return new WorkflowJobConfig(globalConfigDao.getBooleanValue(ALLOW_OPERATORS_TO_APPROVE_WORKFLOWS_KEY), globalConfigDao.getObsoleteInterval(),
				globalConfigDao.getFinderMaxResults(), globalConfigDao.getWorkflowJobExecutionMaxRecords());
	}

	@Override
	public void setWorkflowJobConfig(WorkflowJobConfig workflowJobConfig) {
		globalConfigDao.setValue(ALLOW_OPERATORS_TO_APPROVE_WORKFLOWS_KEY, workflowJobConfig.isAllowOperatorsToApproveWorkflows());
		globalConfigDao.setObsoleteInterval(workflowJobConfig.getObsoleteInterval());
		globalConfigDao.setFinderMaxResults(workflowJobConfig.getFinderMaxResults());
		globalConfigDao.setWorkflowJobExecutionMaxRecords(workflowJobConfig.getWorkflowJobExecutionMaxRecords());
	}

	/**
	 * The message argument is the comment passed on to JobsDao when the job is saved and
	 * scheduled.
	 */
	private int saveAndScheduleJob(int workflowId, boolean debugLogLevel, WorkflowJob job, String message) {

		job.setDebugLogLevel(debugLogLevel);
		job.setWorkflowName(workflowDao.getWorkflowNameById(workflowId));
		job.setUser(usersDao.getCurrentUser());
		return jobsDao.saveJobAndScheduleExecutionIfNeeded(job, message);

	}

	/**
	 * If the cancelled job execution belongs to a recurring job configuration, checks whether an execution of the same job configuration is already scheduled. If not, a new job execution is
	 * scheduled at the next cron time after the cancelled execution's planned time.
	 */
	private void scheduleNextExecutionIfNoneExistsForRecurringJob(JobExecution cancelledJobExecution) {

		// Acts only for configurations with a cron schedule; one-off jobs have no series to
		// continue.
		if (cancelledJobExecution.getJobConfiguration() != null && cancelledJobExecution.getJobConfiguration().getScheduleInfo() instanceof CronJobSchedule) {
			JobConfiguration jobConfiguration = cancelledJobExecution.getJobConfiguration();
			CronJobSchedule cronJobSchedule = (CronJobSchedule) jobConfiguration.getScheduleInfo();
			logger.info("Cancelled job " + cancelledJobExecution.getId() + " belongs to a recurring job configuration " + jobConfiguration.toString());

			// check for an existing execution for the same JobConfiguration
			JobExecution nextExecution = jobsDao.getScheduledExecution(jobConfiguration.getId());
			if (null == nextExecution) {
				// create one, planned at the next cron time after the cancelled one
				CronExpression cronExpression = cronJobSchedule.getCronExpression();
				// Takes the first cron time strictly after the cancelled execution's planned time.
				// For example, an hourly schedule with the cancelled run planned at 10:00 gives
				// 11:00.
				Date newExecutionDate = cronExpression.getNextValidTimeAfter(new Date(cancelledJobExecution.getNextPlannedExecution()));
				logger.info("Next job in the series absent. Creating a new job execution for job configuration " + jobConfiguration.toString() + " at time " + newExecutionDate.toString());
				// Creating the execution and setting its planned time are two separate calls, made
				// in this order.
				int nextJobExecutionId = jobsDao.scheduleNextJobExecution(jobConfiguration.getId());
				jobsDao.updateJobNextPlannedExecution(nextJobExecutionId, newExecutionDate.getTime());
				logger.info("Created new job with id " + nextJobExecutionId + " for job configuration " + jobConfiguration.toString());
			} else {
				logger.info("An execution for recurring job " + jobConfiguration.toString() + " already present. Job id " + nextExecution.getId() + " triggering at "
						+ new Date(nextExecution.getNextPlannedExecution()).toString());
			}
		}
	}

	/**
	 * If the current command's child workflow was partially successful, the current index moves
	 * one step forward, and the status points at the first command there when that command exists.
	 * Otherwise the failed entry for this row and alias is cleared, and the matching error line is
	 * removed. A failed child workflow is then cleared as well, through
	 * updateErrorMessageAndFailedSteps.
	 */
	private WorkflowExecutionResult clearFailedStepsAndErrorMessage(WorkflowExecutionResult workflowExecutionResult, CommandExecutionArguments commandExecutionArguments, int currentCommandIndex) {
		if (isCurrentExecutingChildWorkflowPartiallySuccessful(commandExecutionArguments)) {
			// For example, index 4 becomes 5, and the command list at index 5 supplies the new
			// current command.
			currentCommandIndex = currentCommandIndex + 1;
			if (workflowExecutionResult.getCommandExecutionArgumentsFrom(currentCommandIndex) != null && !workflowExecutionResult.getCommandExecutionArgumentsFrom(currentCommandIndex).isEmpty()) {
				commandExecutionArguments = workflowExecutionResult.getCommandExecutionArgumentsFrom(currentCommandIndex).get(0);
				updateCurrentCommandInWorkflowExecStatus(workflowExecutionResult, currentCommandIndex, commandExecutionArguments);
			}
		} else {
			if (workflowExecutionResult.getFailedCommands().isEmpty() == false) {
				// Failed commands are keyed by row number, with one map per row from command alias
				// to a flag.
				Map<String, Boolean> commandsRow = workflowExecutionResult.getFailedCommands().get(commandExecutionArguments.getRowNumber());
				if (commandsRow != null) {
					if (commandsRow.containsKey(commandExecutionArguments.getCommandAlias())) {
						// The entry is removed only when its flag is true. The error message is
						// trimmed whenever the alias is present, whatever the flag.
						if (commandsRow.get(commandExecutionArguments.getCommandAlias())) {
							commandsRow.remove(commandExecutionArguments.getCommandAlias());
						}
						workflowExecutionResult = updateErrorMessage(workflowExecutionResult, commandExecutionArguments);
						//In case of critically failed child-workflow, resume in parent workflow should resume in child as well.
						if (commandExecutionArguments.getChildWorkflowExecutionResult() != null && isCurrentExecutingChildWorkflowFailed(commandExecutionArguments.getChildWorkflowExecutionResult())) {
							updateErrorMessageAndFailedSteps(commandExecutionArguments.getChildWorkflowExecutionResult());
						}
					}
				}
			}
		}
		return workflowExecutionResult;
	}

	/**
	 * Drops the last line of the error message, and only when that line contains both the command
	 * alias and the 1-based row number. For example, rowNumber 2 is matched as "3". Earlier lines
	 * are kept unchanged.
	 */
	private WorkflowExecutionResult updateErrorMessage(WorkflowExecutionResult workflowExecutionResult, CommandExecutionArguments commandExecutionArguments) {
		WorkflowExecutionStatus workflowExecutionStatus = workflowExecutionResult.getWorkflowExecutionStatus();
		String errorMessage = workflowExecutionStatus.getErrorMessage();
		StringBuilder newErrorMessage = new StringBuilder();
		if (errorMessage != null) {
			String[] errorMessages = errorMessage.split("\n");
			String locationInfo = Integer.toString(commandExecutionArguments.getRowNumber() + 1);
			if (errorMessages[errorMessages.length - 1].contains(commandExecutionArguments.getCommandAlias()) && errorMessages[errorMessages.length - 1].contains(locationInfo)) { // Only
				for (int i = 0; i < (errorMessages.length - 1); i++) { // the
																		// erroneous
																		// message
																		// should
																		// be
																		// removed
					newErrorMessage.append(errorMessages[i]);
					// Joins the kept lines with newlines but adds none after the last one.
					if (i < (errorMessages.length - 2)) {
						newErrorMessage.append("\n");
					}
				}
				// When the removed line was the only one, the message is set to null rather than
				// an empty string.
				if (newErrorMessage.toString().isEmpty()) {
					workflowExecutionStatus.setErrorMessage(null);
				} else {
					workflowExecutionStatus.setErrorMessage(newErrorMessage.toString());
				}
			}
		}
		return workflowExecutionResult;
	}

	/** Clears the failed step and its error message at the current command and stores the updated result */
	private void updateErrorMessageAndFailedSteps(WorkflowExecutionResult workflowExecutionResult) {
		// Does nothing when there is no status or no command list at the current index. The result
		// is persisted only after clearFailedStepsAndErrorMessage has run on it.
		WorkflowExecutionStatus workflowExecutionStatus = workflowExecutionResult.getWorkflowExecutionStatus();
		if (workflowExecutionStatus != null) {
			int currentCommandIndex = workflowExecutionStatus.getCurrentCommandIndex();

			if (workflowExecutionResult.getCommandExecutionArgumentsFrom(currentCommandIndex) != null && !workflowExecutionResult.getCommandExecutionArgumentsFrom(currentCommandIndex).isEmpty()) {
				CommandExecutionArguments commandExecutionArguments = workflowExecutionResult.getCommandExecutionArgumentsFrom(currentCommandIndex).get(0);
				if (commandExecutionArguments != null) {
					workflowExecutionResult = clearFailedStepsAndErrorMessage(workflowExecutionResult, commandExecutionArguments, currentCommandIndex);
					monitoringDao.updateWorkflowExecutionResult(workflowExecutionResult);
				}
			}
		}
	}

	/**
	 * True only when the command has a child result whose status is PARTIALLY_SUCCESSFUL; a
	 * missing child result or status gives false.
	 */
	private boolean isCurrentExecutingChildWorkflowPartiallySuccessful(CommandExecutionArguments commandExecutionArguments) {
		if (commandExecutionArguments.getChildWorkflowExecutionResult() != null) {
			WorkflowExecutionResult childWorkflowExecutionResult = commandExecutionArguments.getChildWorkflowExecutionResult();
			if (childWorkflowExecutionResult.getWorkflowExecutionStatus() != null && childWorkflowExecutionResult.getWorkflowExecutionStatus().getStatus().equals(JobStatus.PARTIALLY_SUCCESSFUL)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when the child has a status and that status is FAILED.
	 */
	private boolean isCurrentExecutingChildWorkflowFailed(WorkflowExecutionResult childWorkflowExecutionResult) {
		return childWorkflowExecutionResult.getWorkflowExecutionStatus() != null && childWorkflowExecutionResult.getWorkflowExecutionStatus().getStatus().equals(JobStatus.FAILED);
	}

	/**
	 * Points the status at the given command's alias, row, column and index, and saves the status
	 * at once, separately from the later save of the whole result.
	 */
	private void updateCurrentCommandInWorkflowExecStatus(WorkflowExecutionResult workflowExecutionResult, int currentCommandIndex, CommandExecutionArguments commandExecutionArguments) {
		WorkflowExecutionStatus workflowExecutionStatus = workflowExecutionResult.getWorkflowExecutionStatus();
		workflowExecutionStatus.setCurrentCommand(commandExecutionArguments.getCommandAlias());
		workflowExecutionStatus.setCurrentRow(commandExecutionArguments.getRowNumber());
		workflowExecutionStatus.setCurrentColumn(commandExecutionArguments.getColumnNumber());
		workflowExecutionStatus.setCurrentCommandIndex(currentCommandIndex);
		monitoringDao.updateWorkflowExecutionStatus(workflowExecutionStatus);
	}

}
