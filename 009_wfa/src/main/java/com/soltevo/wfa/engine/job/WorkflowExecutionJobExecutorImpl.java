package com.soltevo.wfa.engine.job;

import com.soltevo.wfa.command.execution.CommandDao;
import com.soltevo.wfa.command.execution.CommandExecutionException;
import com.soltevo.wfa.command.execution.CommandExecutor;
import com.soltevo.wfa.command.execution.impl.CommandExecutorFactory;
import com.soltevo.wfa.command.execution.instance.ExecutionInstanceDao;
import com.soltevo.wfa.command.execution.instance.ExecutionInstanceStatus;
import com.soltevo.wfa.command.execution.instance.JobExecutionInstance;
import com.soltevo.wfa.command.log.Level;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandParameterType;
import com.soltevo.wfa.command.model.CommandType;
import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.ScriptLanguage;
import com.soltevo.wfa.common.persistence.EncryptedStringType;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.common.stats.MethodInvocationStatsInterceptor;
import com.soltevo.wfa.common.stats.MethodInvocationTimer;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionBreakpoint;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionStatus;
import com.soltevo.wfa.engine.monitoring.model.plan.CommandExecutionArguments;
import com.soltevo.wfa.engine.reservations.ReservationsDao;
import com.soltevo.wfa.engine.workflow.simple.FailureStrategy;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.job.backend.JobAbortedException;
import com.soltevo.wfa.job.backend.JobPausedException;
import com.soltevo.wfa.job.backend.JobStatusChecker;
import com.soltevo.wfa.job.backend.JobWaitingException;
import com.soltevo.wfa.job.backend.JobsDao;
import com.soltevo.wfa.job.model.JobStatus;

import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Default implementation of the {@link WorkflowExecutionJobExecutor} interface.
 */
@Stateless
public class WorkflowExecutionJobExecutorImpl implements WorkflowExecutionJobExecutor {
	private static final Logger logger = Logger.getLogger(WorkflowExecutionJobExecutorImpl.class);

	private static final String WORKFLOW_EXECUTION_STARTED = "***** Workflow Execution Started *****";

	private static final String WORKFLOW_EXECUTION_COMPLETED = "***** Workflow Execution Successful *****";

	protected static final String WORKFLOW_EXECUTION_FAILED = "***** Workflow Execution Failed *****";

	protected static final String WORKFLOW_EXECUTION_CANCELED = "***** Workflow Execution Canceled *****";

	private static final String WORKFLOW_EXECUTION_PAUSED = "***** Workflow Execution Waiting For Approval *****";

	private static final String WORKFLOW_EXECUTION_PARTIALLY_SUCCESSFUL = "***** Workflow Execution Partially Successful *****";

	@EJB
	private CommandDao commandsDao;

	@EJB
	private CommandExecutorFactory commandExecutorFactory;

	@EJB
	private WorkflowMonitoringDao workflowMonitoringDao;

	@EJB
	private JobStatusChecker jobStatusChecker;

	@EJB
	private JobsDao jobsDao;

	@EJB
	private ExecutionInstanceDao executionInstanceDao;

	@EJB
	private WorkflowCommandSampler workflowCommandSampler;

	@EJB
	private TabularWorkflowDao tabularWorkflowDao;

	@EJB
	private ReservationsDao reservationsDao;

	@EJB
	private GlobalConfigDao globalConfigDao;

	/**
	 * {@inheritDoc}
	 */
	@Override
	@TransactionAttribute(value = TransactionAttributeType.NEVER)
	@Interceptors({ MethodInvocationStatsInterceptor.class })
	public void execute(WorkflowJob job, int workflowExecutionId) {
		MethodInvocationTimer methodInvocationTimer = new MethodInvocationTimer().start();
		WorkflowExecutionResult workflowExecutionResult = null;
		try {
			workflowExecutionResult = workflowMonitoringDao.getWorkflowExecutionResult(workflowExecutionId);
			this.execute(job, workflowExecutionResult);
		} catch (JobWaitingException waitException) {

			// If a workflow command is currently executing, sample its output (like a wait command would do)
			workflowCommandSampler.sample(job, workflowExecutionId, waitException.getWorkflowExecutionResultId());
			// The timer is stopped only on this path.
			methodInvocationTimer.stop(true, "Wait command sample method called", job, workflowExecutionId);
			throw waitException;
		} catch (JobPausedException pausedException) {
			// The pause is passed on as is
			throw pausedException;
		} catch (Exception ex) {
			// The job may mark the status as aborted after we started executing it. In this scenario we
			// do not want to set the status to FAILED, clear some reservations yet etc.
			if (ExceptionUtils.getEncapsulatedException(ex, JobAbortedException.class) != null) {
				// Job aborted exception does not mark the workflow execution as failed, hence just rethrowing
				throw ex;
			} else {
				// Null when loading the result itself failed. Then nothing is marked FAILED and no
				// reservations are removed.
				if (workflowExecutionResult != null) {
					workflowExecutionResult.getWorkflowExecutionStatus().setStatus(JobStatus.FAILED);
					// A message already gathered from failed commands is not overwritten.
					if (workflowExecutionResult.getWorkflowExecutionStatus().getErrorMessage() == null) {
						workflowExecutionResult.getWorkflowExecutionStatus().setErrorMessage(ex.getMessage());
					}
					workflowMonitoringDao.updateWorkflowExecutionStatus(workflowExecutionResult
							.getWorkflowExecutionStatus());

					// Removes the reservations for queries created for workflow
					if (globalConfigDao.isImmediateReservationPurgeEnabled()) {
						reservationsDao.removeWorkflowReservationsForFailedCommands(workflowExecutionId);
					}
				}
				throw ex;
			}
		}
	}

	/**
	 * Execute the workflow command by command, starting from the current command index.
	 * 
	 * @param workflowJob
	 * @param workflowExecutionResult
	 */
	private void execute(WorkflowJob workflowJob, WorkflowExecutionResult workflowExecutionResult) {

		// Checks the workflow id of the result being executed, so a child run checks the child
		// workflow.
		if (!tabularWorkflowDao.hasCompatibleImplementation(workflowExecutionResult.getWorkflowId())) {
			throw new WfaException(
					"Unable to execute the workflow. The workflow is not compatible to the current platform");
		}

		int executionId = workflowExecutionResult.getWorkflowExecutionId();
		executionInstanceDao.log(executionId, workflowExecutionResult.getId(), Level.INFO, WORKFLOW_EXECUTION_STARTED,
				workflowExecutionResult.getWorkflowName());
		Map<String, String> jobPasswordInputs = workflowJob.getPasswordInputs();
		WorkflowExecutionStatus workflowExecutionStatus = null;
		// A resumed job continues from the stored index, not from the first command.
		int currentCommandIndex = workflowExecutionResult.getWorkflowExecutionStatus().getCurrentCommandIndex();

		// Go through each command from current one
		for (CommandExecutionArguments commandExecutionArguments : workflowExecutionResult
				.getCommandExecutionArgumentsFrom(currentCommandIndex)) {

			// Abort is checked before pause, so a cancel wins over a breakpoint. Both run before
			// the skip test, so a breakpoint on a skipped command still pauses.
			checkAndAbort(executionId, workflowExecutionResult.getId(), workflowExecutionResult.getWorkflowName());
			checkAndPause(workflowExecutionResult, commandExecutionArguments);
			if (commandExecutionArguments.isSkipped()) {
				// Skipped commands advance the index without persisting it.
				currentCommandIndex++;
				continue;
			}

			// TODO: try to do only once per command execution instead of per row+column?
			CommandDefinition commandDefinition = commandsDao.getByUuid(commandExecutionArguments
					.getCommandDefinitionUuid());
			if (commandDefinition == null) {
				throw new CommandExecutionException("Failed to get command definition by UUID '"
						+ commandExecutionArguments.getCommandDefinitionUuid() + "'");
			}

			// update current row, column, command, and current index
			workflowExecutionStatus = updateCurrentCommandInWorkflowExecStatus(workflowExecutionResult,
					currentCommandIndex, commandExecutionArguments);

			// Creating a copy of commandExecutionArguments for log purpose as $PASSWORD_VAR$
			// will be replaced with password values from jobPasswordInputs map,
			// prior to execution on server. No password/sensitive data should be logged.
			CommandExecutionArguments commandExecutionArgumentsCopy = (CommandExecutionArguments) SerializationUtils
					.clone(commandExecutionArguments);
			// Point the copy back at the same child result object the original holds, so a child
			// run through the copy updates the status and result that the parent persists and
			// reports.
			commandExecutionArgumentsCopy.setChildWorkflowExecutionResult(commandExecutionArguments
					.getChildWorkflowExecutionResult());

			// replacing $PASSWORD_VAR$ with password values from jobPasswordInputs map
			this.patchCommandExecutionArgumentsWithPasswordValues(commandExecutionArgumentsCopy, commandDefinition,
					jobPasswordInputs);
			// Sits after the status update, so the stored index points at the wait command. It
			// throws before any execution instance is created, and the public execute catches that
			// and samples the command instead.
			checkAndWait(commandDefinition, workflowExecutionResult);

			// Create a current execution instance for the command
			JobExecutionInstance jobExecutionInstance = executionInstanceDao.createOrGetJobExecutionInstance(
					executionId, commandExecutionArguments.getRowNumber(),
					commandExecutionArguments.getColumnNumber(), commandDefinition.getName(),
					workflowExecutionResult.getWorkflowName(), workflowJob.getUser().getName(),
					commandDefinition.getTimeoutInSeconds(), workflowExecutionResult.getWorkflowId(),
					workflowExecutionResult.getId());
			try {
				// The patched copy is what runs, so only the copy carries password values; the
				// original keeps its placeholders and is what later gets persisted with the
				// result.
				executeCommandOrChildWorkflow(commandDefinition, jobExecutionInstance, commandExecutionArgumentsCopy,
						workflowJob);
				commandExecutionArguments.setExecutionInstanceStatus(ExecutionInstanceStatus.COMPLETED);
			} catch (Exception e) {
				// Catch all exceptions (WFA specific exceptions, command-related exceptions, runtime exceptions etc)
				// for the current executing command, but do not swallow JobAbortedException
				// Covers finer exception details thrown by the current executing command to be handled
				// by its particular FailureStrategy

				if (ExceptionUtils.getEncapsulatedException(e, JobAbortedException.class) != null
						|| e instanceof JobPausedException || e instanceof JobWaitingException) {
					// Abort, pause and wait must reach the caller unchanged. The finally block
					// still closes the instance and persists the result before they leave.
					throw e;
				}
				commandExecutionArguments.setExecutionInstanceStatus(ExecutionInstanceStatus.FAILED);
				// Commands later in the same row are marked SKIPPED, so the loop passes over them.
				// Strategies other than these two record the failure and go on to the next
				// command.
				if (commandExecutionArguments.getFailureStrategy() == FailureStrategy.CONTINUE_TO_NEXT_ROW) {

					// WF continues to next row on a failed command, therefore skip all remaining steps in this row
					skipAllRemainingStepsInThisRow(workflowExecutionResult, workflowExecutionStatus,
							currentCommandIndex + 1);
				} else if (commandExecutionArguments.getFailureStrategy() == FailureStrategy.ABORT) {
					// The accumulated message below is kept when the rethrow reaches the public
					// execute, because it only sets a message when none exists.
					workflowExecutionStatus.setStatus(JobStatus.FAILED);
				}

				// Log execution error
				String executionErrorMessage = getExecutionErrorMessage(commandExecutionArguments, e.getMessage());
				if (workflowExecutionStatus.getErrorMessage() != null) {
					// Messages from several failed commands pile up, one per line.
					workflowExecutionStatus.setErrorMessage(workflowExecutionStatus.getErrorMessage() + "\n"
							+ executionErrorMessage);
				} else {
					workflowExecutionStatus.setErrorMessage(executionErrorMessage);
				}
				workflowMonitoringDao.updateWorkflowExecutionStatus(workflowExecutionStatus);
				logger.error(e.getMessage(), e);

				Map<String, Boolean> commandsRow = workflowExecutionResult.getFailedCommands().get(
						commandExecutionArguments.getRowNumber());
				// getFailedCommands is indexed by 0-based row number and needs a map for every
				// row. Any entry makes the run partially successful.
				commandsRow.put(commandExecutionArguments.getCommandAlias(), true);
				String msg = "Command failed for Workflow '" + jobExecutionInstance.getWorkflowName()
						+ "' with error : ";

				// The cause's message is preferred. If neither the cause nor the exception has a
				// message, nothing is logged.
				if (e.getCause() != null && e.getCause().getMessage() != null) {
					executionInstanceDao.log(jobExecutionInstance, Level.ERROR, msg + e.getCause().getMessage());
				} else if (e.getMessage() != null) {
					executionInstanceDao.log(jobExecutionInstance, Level.ERROR, msg + e.getMessage());
				}
				if (commandExecutionArguments.getFailureStrategy() == FailureStrategy.ABORT) {
					executionInstanceDao.log(jobExecutionInstance, Level.INFO, WORKFLOW_EXECUTION_FAILED);

					// Abort the job
					throw e;
				}
			} finally {
				// Runs on every outcome, including the rethrows above, so the instance is always
				// closed and return parameters are saved.
				executionInstanceDao.closeExecutionInstance(jobExecutionInstance.getUuid());

				// Get return parameters from the monitoring DAO and set in execution result object
				workflowExecutionResult.getReturnParameters().putAll(
						workflowMonitoringDao
								.getReturnParameterOfExecutionResult(workflowExecutionResult.getId()));
				workflowMonitoringDao.updateWorkflowExecutionResult(workflowExecutionResult);
			}

			// Done with this command. Next command should be executed.
			currentCommandIndex++;
			// Runs after a success or after a failure that did not abort. It stores the next
			// index, so a resumed job restarts after this command rather than repeating it.
			workflowExecutionStatus = updateCurrentCommandInWorkflowExecStatus(workflowExecutionResult,
					currentCommandIndex, commandExecutionArguments);
		}

		// Updating workflow status to partial success if one or more commands failed
		updateStatusToPartialSuccessIfStepsFailed(workflowExecutionResult, workflowExecutionStatus);

		// Updating the current command and row to the last command if the execution did not end
		// on the last cell of the table.
		if (workflowExecutionStatus != null) {
			int rowsInTable = workflowExecutionResult.getOverview().getRows().size();
			int columnsInTable = workflowExecutionResult.getOverview().getCommands().size();
			// Example: 3 rows and 4 commands give last index 11. When the stored index is not 11,
			// only the current row (set to 2) and the current command (set to the last alias) are
			// moved to the final cell.
			int lastIndexInTable = rowsInTable * columnsInTable - 1;
			if (workflowExecutionStatus.getCurrentCommandIndex() != lastIndexInTable) {
				String lastCommandInColumn = workflowExecutionResult.getOverview().getCommands()
						.get(workflowExecutionResult.getOverview().getCommands().size() - 1);
				workflowExecutionStatus.setCurrentRow(rowsInTable - 1);
				workflowExecutionStatus.setCurrentCommand(lastCommandInColumn);
			}
			workflowMonitoringDao.updateWorkflowExecutionStatus(workflowExecutionStatus);
		}
		if (workflowExecutionStatus != null
				&& workflowExecutionStatus.getStatus().equals(JobStatus.PARTIALLY_SUCCESSFUL)) {
			executionInstanceDao.log(executionId, workflowExecutionResult.getId(), Level.INFO,
					WORKFLOW_EXECUTION_PARTIALLY_SUCCESSFUL, workflowExecutionResult.getWorkflowName());

			// Removes the reservations for queries created for workflow
			if (globalConfigDao.isImmediateReservationPurgeEnabled()) {
				reservationsDao.removeWorkflowReservationsForFailedCommands(executionId);
			}
		} else {
			executionInstanceDao.log(executionId, workflowExecutionResult.getId(), Level.INFO,
					WORKFLOW_EXECUTION_COMPLETED, workflowExecutionResult.getWorkflowName());
		}
	}

	/**
	 * Gets the execution error message to be logged for a failed command.
	 * 
	 * @param commandExecutionArguments
	 * @param errorMessage Error message returned by Java API or command
	 * @return
	 */
	private String getExecutionErrorMessage(CommandExecutionArguments commandExecutionArguments, String errorMessage) {
		// Row numbers are 0-based and shown 1-based; for example, row 0 reads "Row '1'".
		return errorMessage + " Location: Row " + "'" + (commandExecutionArguments.getRowNumber() + 1)
				+ "' step '" + commandExecutionArguments.getCommandAlias() + "'.";
	}

	/**
	 * If current failed command's failure strategy is 'Continue to next row on failure', this method will be called
	 * from 'execute' with currentCommandIndex starting from next command.
	 * This will skip all the steps in the current row of the command and set their state to 'ExecutionInstanceStatus.SKIPPED'.
	 * This status will indicate to GUI to show the status as 'Skipped' in the table.
	 * 
	 * @param workflowExecutionResult
	 * @param workflowExecutionStatus
	 * @param currentCommandIndex
	 */
	private void skipAllRemainingStepsInThisRow(WorkflowExecutionResult workflowExecutionResult,
			WorkflowExecutionStatus workflowExecutionStatus, int currentCommandIndex) {
		// Here starts "Continue to next row" strategy for failed command
		int skippedRowNumber = workflowExecutionStatus.getCurrentRow();

		// Scans from the given index to the end and filters by row number, so later rows are left
		// alone.
		for (CommandExecutionArguments newCommandExecutionArguments : workflowExecutionResult
				.getCommandExecutionArgumentsFrom(currentCommandIndex)) {
			if (newCommandExecutionArguments.getRowNumber() == skippedRowNumber) {
				newCommandExecutionArguments.setExecutionInstanceStatus(ExecutionInstanceStatus.SKIPPED);
			}
		}
	}

	/**
	 * Marks the workflow status as partially successful if one or more of its rows fail on running any of its commands.
	 * If the workflow is a child, it then throws a command execution exception with error message to signal to the
	 * parent WF.
	 * 
	 * @param workflowExecutionResult
	 * @param workflowExecutionStatus
	 */
	private void updateStatusToPartialSuccessIfStepsFailed(WorkflowExecutionResult workflowExecutionResult,
			WorkflowExecutionStatus workflowExecutionStatus) {
		boolean failedStepsPresent = false;

		// if any row has not empty list of failed commands in Hash map represents the WF is partially successful
		for (Map<String, Boolean> failedSteps : workflowExecutionResult.getFailedCommands()) {
			if (!failedSteps.isEmpty()) {
				failedStepsPresent = true;
			}
		}

		if (failedStepsPresent) {
			// Falls back when no command reached a status update, for example when all were
			// skipped.
			if (workflowExecutionStatus == null) {
				workflowExecutionStatus = workflowExecutionResult.getWorkflowExecutionStatus();
			}
			workflowExecutionStatus.setStatus(JobStatus.PARTIALLY_SUCCESSFUL);
			workflowMonitoringDao.updateWorkflowExecutionStatus(workflowExecutionStatus);

			// Including Child WF: throwing command execution exception with a more specific error message
			if (workflowExecutionResult.isChild()) {
				throw new CommandExecutionException(String.format("The child workflow '%s' is partially successful.",
						workflowExecutionResult.getWorkflowName()));
			}
		}
	}

	/**
	 * Executes the command or child workflow
	 * 
	 * @param commandDefinition
	 * @param jobExecutionInstance
	 * @param commandExecutionArguments
	 * @param workflowJob
	 */
	private void executeCommandOrChildWorkflow(CommandDefinition commandDefinition,
			JobExecutionInstance jobExecutionInstance, CommandExecutionArguments commandExecutionArguments,
			WorkflowJob workflowJob) {
		// The reported time includes the child's full run or the command's execution and its
		// logging.
		long startTime = System.currentTimeMillis();
		switch (commandDefinition.getType()) {
			// If it is child workflow then recursively call execute() and pass
			// child workflow result set
			case CHILD_WORKFLOW_EXECUTION:
				WorkflowExecutionResult childWorkflowExecutionResult = commandExecutionArguments
						.getChildWorkflowExecutionResult();

				executionInstanceDao.log(jobExecutionInstance.getJobId(), childWorkflowExecutionResult.getId(),
						Level.INFO,
						"### Child workflow '" + childWorkflowExecutionResult.getWorkflowName() + "' ### started.",
						childWorkflowExecutionResult.getWorkflowName());

				WorkflowExecutionStatus childWorkflowExecutionStatus = childWorkflowExecutionResult
						.getWorkflowExecutionStatus();
				childWorkflowExecutionStatus.setStatus(JobStatus.EXECUTING);
				workflowMonitoringDao.updateWorkflowExecutionStatus(childWorkflowExecutionStatus);
				try {
					// The same job is passed down, so the child shares the parent's user and
					// password inputs.
					execute(workflowJob, commandExecutionArguments.getChildWorkflowExecutionResult());
				} catch (JobPausedException jpe) {
					childWorkflowExecutionStatus.setStatus(JobStatus.PAUSED);
					workflowMonitoringDao.updateWorkflowExecutionStatus(childWorkflowExecutionStatus);
					throw jpe;
				} catch (JobAbortedException jae) {
					childWorkflowExecutionStatus.setStatus(JobStatus.CANCELED);
					workflowMonitoringDao.updateWorkflowExecutionStatus(childWorkflowExecutionStatus);
					throw jae;
				}
				// Reached only when the child run returned normally.
				childWorkflowExecutionStatus.setStatus(JobStatus.COMPLETED);
				workflowMonitoringDao.updateWorkflowExecutionStatus(childWorkflowExecutionStatus);

				executionInstanceDao.log(jobExecutionInstance.getJobId(), childWorkflowExecutionResult.getId(),
						Level.INFO,
						"### Child workflow '" + childWorkflowExecutionResult.getWorkflowName()
								+ "' ### completed, took " + (System.currentTimeMillis() - startTime)
								+ " milliseconds", childWorkflowExecutionResult.getWorkflowName());
				break;

			// Only logged; nothing is executed for this type here.
			case SEARCH_OR_DEFINE:
				executionInstanceDao.log(jobExecutionInstance, Level.INFO, "### Command '"
						+ commandDefinition.getName() + "' - "
						+ commandExecutionArguments.getArguments().get("ObjectNames") + " ###");
				break;

			case STANDARD:
			case WAIT:
				// The command's language is chosen per definition, and the same value picks the
				// executor and is passed to it.
				ScriptLanguage preferredCommandLanguage = commandsDao.getPreferredLanguage(commandDefinition);
				CommandExecutor commandExecutor = commandExecutorFactory
						.getCommandExecutor(preferredCommandLanguage);
				executionInstanceDao.log(jobExecutionInstance, Level.INFO, "### Command '"
						+ commandDefinition.getName() + "' in '" + preferredCommandLanguage + "' ###");
				commandExecutor.execute(commandDefinition, commandExecutionArguments.getArguments(),
						jobExecutionInstance.getUri(), preferredCommandLanguage);

				executionInstanceDao.log(jobExecutionInstance, Level.INFO, "Command completed, took "
						+ (System.currentTimeMillis() - startTime) + " milliseconds");
				break;
		}
	}

	/**
	 * Update current row, column, command, and current index
	 * 
	 * @param workflowExecutionResult
	 * @param currentCommandIndex
	 * @param commandExecutionArguments
	 * @return
	 */
	private WorkflowExecutionStatus updateCurrentCommandInWorkflowExecStatus(
			WorkflowExecutionResult workflowExecutionResult, int currentCommandIndex,
			CommandExecutionArguments commandExecutionArguments) {
		WorkflowExecutionStatus workflowExecutionStatus = workflowExecutionResult.getWorkflowExecutionStatus();
		workflowExecutionStatus.setCurrentCommand(commandExecutionArguments.getCommandAlias());
		workflowExecutionStatus.setCurrentRow(commandExecutionArguments.getRowNumber());
		workflowExecutionStatus.setCurrentColumn(commandExecutionArguments.getColumnNumber());
		workflowExecutionStatus.setCurrentCommandIndex(currentCommandIndex);
		// Every call persists immediately, so progress survives a pause or a restart.
		workflowMonitoringDao.updateWorkflowExecutionStatus(workflowExecutionStatus);
		return workflowExecutionStatus;
	}

	/**
	 * Only an abort, even wrapped, is logged and rethrown. Any other runtime exception from the
	 * status check is dropped, and execution goes on.
	 */
	private void checkAndAbort(int workflowExecutionId, int workflowExecutionResultId, String workflowName) {
		// THIS CALL WILL THROW EXCEPTION, on job-abort.
		try {
			jobStatusChecker.checkJobStatus(workflowExecutionId);
		} catch (RuntimeException e) {
			if (ExceptionUtils.getEncapsulatedException(e, JobAbortedException.class) != null) {
				executionInstanceDao.log(workflowExecutionId, workflowExecutionResultId, Level.INFO,
						WORKFLOW_EXECUTION_CANCELED, workflowName);
				throw e;
			}
		}
	}

	/**
	 * If the current command is the breakpoint to be ignored, then resets the current breakpoint to null thus ignoring the same. This
	 * is done when a job is resumed.
	 * If the current command is the last breakpoint specified for current run, the job is not paused on it again and the current
	 * breakpoint is reset to null.
	 * If the current command is to have a break point and is also not a last breakpoint, then that command is marked as last
	 * breakpoint; breakpoint comment is associated with the corresponding breakPoint command and a JobPausedException with comment
	 * is thrown.
	 * 
	 * @param workflowExecutionResult
	 * @param commandExecutionArguments
	 */
	private void checkAndPause(WorkflowExecutionResult workflowExecutionResult,
			CommandExecutionArguments commandExecutionArguments) {

		// If current breakpoint is the current command, then ignore this, as it is to be ignored
		String currentBreakpoint = workflowExecutionResult.getWorkflowExecutionStatus()
				.getNameOfCommandFollowingCurrentBreakpoint();

		// If current breakPoint is not the current command or the current command is not the last breakpoint to be skipped,
		// an attempt is made to mark the current command as breakpoint or as a last breakpoint and place the workflow on pause.
		if (!commandExecutionArguments.getCommandAlias().equals(currentBreakpoint)
				&& !commandExecutionArguments.getCommandAlias().equals(
						workflowExecutionResult.getWorkflowExecutionStatus().getNameOfCommandFollowingLastBreakpoint())) {
			// A pause happens before this command's index is stored, so the stored index already
			// points at it (set at the end of the previous command). On resume the loop starts
			// here again, and the stored names send it to the branch below instead of pausing
			// again.
			if (commandExecutionArguments.isBreakBeforeCommand()) {
				// we have to set breakpoint and pause
				WorkflowExecutionStatus executionStatus = workflowExecutionResult.getWorkflowExecutionStatus();
				executionStatus.setNameOfCommandFollowingCurrentBreakpoint(commandExecutionArguments.getCommandAlias());
				executionStatus.setNameOfCommandFollowingLastBreakpoint(commandExecutionArguments.getCommandAlias());
				// Must run after the current-breakpoint name is set, because getBreakPoint looks
				// up the breakpoint from that name.
				WorkflowExecutionBreakpoint workflowExecutionBreakpoint = getBreakPoint(workflowExecutionResult);
				executionStatus.setLastBreakpoint(workflowExecutionBreakpoint);
				workflowMonitoringDao.updateWorkflowExecutionStatus(executionStatus);

				String breakPointComment = (workflowExecutionBreakpoint == null) ? null : workflowExecutionBreakpoint
						.getComment();
				logBreakpointComment(workflowExecutionResult, breakPointComment);

				throw new JobPausedException(breakPointComment);
			}
		} else {
			// Passing the resumed breakpoint once clears its name. The change is kept in memory
			// only until the next status update persists it.
			workflowExecutionResult.getWorkflowExecutionStatus().setNameOfCommandFollowingCurrentBreakpoint(null);
		}
	}

	/**
	 * Gets the breakpoint comment if any were available for a breakPoint command that is previous to the current command.
	 * In case there's no such breakpoint command then null is returned.
	 * 
	 * @param workflowExecutionResult
	 * @return
	 */
	@Override
	public String getBreakPointComment(WorkflowExecutionResult workflowExecutionResult) {
		WorkflowExecutionBreakpoint workflowExecutionBreakpoint = getBreakPoint(workflowExecutionResult);
		if (workflowExecutionBreakpoint != null) {
			return workflowExecutionBreakpoint.getComment();
		}
		return null;
	}

	/**
	 * Gets the breakpoint corresponding to the command that set the current breakpoint on last run.
	 * 
	 * @param workflowExecutionResult
	 * @return
	 */
	public WorkflowExecutionBreakpoint getBreakPoint(WorkflowExecutionResult workflowExecutionResult) {
		String currentBreakpoint = workflowExecutionResult.getWorkflowExecutionStatus()
				.getNameOfCommandFollowingCurrentBreakpoint();
		if (currentBreakpoint != null) {
			// indexOf returns -1 for an unknown alias, which skips the loop and yields null.
			int columnNumber = workflowExecutionResult.getOverview().getCommands().indexOf(currentBreakpoint);

			// Getting the breakpoints
			while (columnNumber >= 0) {

				String commandAlias = workflowExecutionResult.getOverview().getCommands().get(columnNumber);
				if (commandAlias != null) {
					for (WorkflowExecutionBreakpoint workflowExecutionBreakpoint : workflowExecutionResult
							.getBreakPointCommands()) {
						if (commandAlias.equals(workflowExecutionBreakpoint.getDisplayName())) {
							return workflowExecutionBreakpoint;
						}
					}
				}
				columnNumber--;
			}
		}
		return null;
	}

	private void logBreakpointComment(WorkflowExecutionResult workflowExecutionResult, String breakPointComment) {
		// Null and empty comments both produce the plain waiting message.
		if (StringUtils.isEmpty(breakPointComment)) {
			executionInstanceDao.log(workflowExecutionResult.getWorkflowExecutionId(),
					workflowExecutionResult.getId(), Level.INFO, WORKFLOW_EXECUTION_PAUSED,
					workflowExecutionResult.getWorkflowName());
		} else {
			executionInstanceDao.log(workflowExecutionResult.getWorkflowExecutionId(),
					workflowExecutionResult.getId(), Level.INFO, "***** Workflow Execution Waiting For Approval - Comment: "
							+ breakPointComment + " *****", workflowExecutionResult.getWorkflowName());
		}
	}

	private void checkAndWait(CommandDefinition commandDefinition, WorkflowExecutionResult workflowExecutionResult) {
		if (commandDefinition.getType() == CommandType.WAIT) {
			executionInstanceDao.log(workflowExecutionResult.getWorkflowExecutionId(),
					workflowExecutionResult.getId(), Level.INFO,
					"Waiting for command '" + commandDefinition.getName() + "'",
					workflowExecutionResult.getWorkflowName());
			throw new JobWaitingException("Waiting for command '" + commandDefinition.getName() + "'",
					workflowExecutionResult.getId());
		}
	}

	/**
	 * During command execution, if argument type is password, then this method takes the requested password variable
	 * from jobPasswordInputs map and replaces with the value of the variable. If no match found, it simply sets an empty
	 * quoted string to prevent command failure. This jobPasswordInputs Map is passed through the workFlowJob object.
	 * 
	 * @param commandExecutionArguments
	 * @param commandDefinition
	 * @param jobPasswordInputs
	 */
	private void patchCommandExecutionArgumentsWithPasswordValues(
			CommandExecutionArguments commandExecutionArguments, CommandDefinition commandDefinition,
			Map<String, String> jobPasswordInputs) {
		// Only values of existing keys are replaced, which is not a structural change, so
		// iterating keySet while calling put is allowed.
		for (String argName : commandExecutionArguments.getArguments().keySet()) {
			ParameterDefinition parameterDefinition = commandDefinition.getParameter(argName);
			if (parameterDefinition != null && parameterDefinition.getType() == CommandParameterType.Password) {
				String argValue = commandExecutionArguments.getArguments().get(argName);

				// replace argument value (ex. $PASSWORD_VAR$) with password value
				if (argValue != null && argValue.startsWith("$")) {
					commandExecutionArguments.getArguments().put(
							argName,
							(jobPasswordInputs.get(argValue) == null ? "''" : jobPasswordInputs.get(argValue)));
				} else {
					// If the password is entered as plain text we still need to encrypt it
					commandExecutionArguments.getArguments().put(argName,
							new EncryptedStringType().encrypt(argValue));
				}
			}
		}
	}
}
