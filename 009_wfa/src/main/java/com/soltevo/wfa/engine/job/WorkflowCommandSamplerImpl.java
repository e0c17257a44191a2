/*
 * Drives the wait commands inside a workflow step by polling them with EJB timers until they
 * report completion, fail, time out or the job is aborted. sample resolves the running step's
 * result, which is either the parent execution result or one of its child results. It looks up the
 * command at the current index and creates two non-persistent timers, each tagged with a
 * CommandWaitTimerInfo: a repeating sampling timer and a one-shot timeout timer. Every firing
 * lands in timeout, which rereads state from the DAOs, cancels timers whose command is no longer
 * current, and then fails the job, cancels it or runs the command once more. When the command
 * reports 100 percent progress, the command index is advanced and the job is rescheduled, so the
 * regular executor continues with the next command.
 */
package com.soltevo.wfa.engine.job;

import com.soltevo.wfa.command.execution.CommandDao;
import com.soltevo.wfa.command.execution.CommandExecutor;
import com.soltevo.wfa.command.execution.impl.CommandExecutorFactory;
import com.soltevo.wfa.command.execution.instance.ExecutionInstance;
import com.soltevo.wfa.command.execution.instance.ExecutionInstanceDao;
import com.soltevo.wfa.command.log.Level;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.common.executor.impl.ScriptExecutionException;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionStatus;
import com.soltevo.wfa.engine.monitoring.model.plan.CommandExecutionArguments;
import com.soltevo.wfa.job.backend.JobAbortedException;
import com.soltevo.wfa.job.backend.JobStatusChecker;
import com.soltevo.wfa.job.backend.JobsDao;
import com.soltevo.wfa.job.model.JobStatus;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * The Workflow Command Sampler Implementation Bean is responsible for handling Workflow steps requiring
 * interruptions and sampling within the execution. This bean will be called for a wait command included
 * in a workflow step within the Workflow Execution bean.
 */

@Stateless
public class WorkflowCommandSamplerImpl implements WorkflowCommandSampler {

    /**
     * Execution results and their status are reloaded through this DAO on every timer firing
     * rather than kept in the bean, since the bean is stateless.
     */
    @EJB
    private WorkflowMonitoringDao workflowMonitoringDao;

    @EJB
    private CommandDao commandDao;

    @EJB
    private CommandExecutorFactory commandExecutorFactory;

    @EJB
    private JobStatusChecker jobStatusChecker;

    @EJB
    private JobsDao jobsDao;

    @EJB
    private ExecutionInstanceDao executionInstanceDao;

    /**
     * Container timer service for this bean; getTimers returns this bean's timers, which the
     * cancel helpers scan and filter.
     */
    @Resource
    private TimerService timerService;

    /**
     * Key looked up in the map returned by the command executor; only the exact string "100"
     * counts as finished, so "100.0" or "99" keeps sampling.
     */
    private static final String PROGRESS_PERCENTAGE = "ProgressPercentage";

    /**
     * The second argument is used as the workflow execution id, the same id later used to cancel
     * timers and reschedule the job; the third selects whose current command is sampled, the
     * parent result itself or a child reached through the parent's command arguments.
     */
    @Override
    public void sample(WorkflowJob job, int workflowExecutionId, int workflowExecutionResultId) {
        WorkflowExecutionResult parentWorkflowExecutionResult = workflowMonitoringDao.getWorkflowExecutionResult(workflowExecutionId);
        WorkflowExecutionResult actualWorkflowExecutionResult = getActualWorkflowExecutionResult(parentWorkflowExecutionResult, workflowExecutionResultId);
        CommandDefinition commandDefinition = getCurrentWaitCommandDefinition(actualWorkflowExecutionResult);

        // Sampling Timer Creation
        CommandWaitTimerInfo samplingTimerInfo = new CommandWaitTimerInfo(TimerType.COMMAND_SAMPLING_TIMER, job.getUser().getName(), workflowExecutionId, commandDefinition.getUuid(), actualWorkflowExecutionResult.getId());
        // An initial delay of 0 makes the first sample fire at once, and the interval is converted
        // to milliseconds, so a 15 second sampling interval gives a firing every 15000 ms; the
        // false flag makes the timer non-persistent, so it does not survive a server restart.
        timerService.createIntervalTimer(0, commandDefinition.getSamplingIntervalInSeconds()*1000, new TimerConfig(samplingTimerInfo, false));

        // Timeout Timer Creation
        CommandWaitTimerInfo timeoutTimerInfo = new CommandWaitTimerInfo(TimerType.COMMAND_TIMEOUT_TIMER, workflowExecutionId, commandDefinition.getUuid(), actualWorkflowExecutionResult.getId());
        // Fires once after the command's timeout, e.g. 600 seconds becomes 600000 ms. Its info
        // carries no user name, which execute never needs here because only sampling timers reach
        // execute.
        timerService.createSingleActionTimer(commandDefinition.getTimeoutInSeconds()*1000, new TimerConfig(timeoutTimerInfo, false));
    }

    @Override
    public void start() {
        // Nothing to do
    }

    @Override
    public void stop() {
        // Cancels both kinds of timers for every workflow execution this bean holds, not just one.
        cancelAllTimers();
    }

    /**
     * Single callback for both timer types, told apart by the type stored in the timer info; NEVER
     * means the container invokes it outside any transaction.
     */
    @Timeout
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public void timeout(Timer timer) {
        CommandWaitTimerInfo commandWaitTimerInfo = (CommandWaitTimerInfo) timer.getInfo();
        WorkflowExecutionResult workflowExecutionResult = workflowMonitoringDao.getWorkflowExecutionResult(commandWaitTimerInfo.getWorkflowExecutionId());
        WorkflowExecutionResult actualWorkflowExecutionResult = getActualWorkflowExecutionResult(workflowExecutionResult, commandWaitTimerInfo.getWorkflowExecutionResultId());
        WorkflowExecutionStatus actualWorkflowExecutionStatus = actualWorkflowExecutionResult.getWorkflowExecutionStatus();
        CommandDefinition commandDefinition = getCurrentWaitCommandDefinition(actualWorkflowExecutionResult);
        // The timer is stale when the step has no current command any more (index past the end) or
        // the current command differs from the one the timer was created for; the execution's
        // timers are then cancelled without touching the job status.
        if (commandDefinition == null || !commandWaitTimerInfo.getCommandUuid().equals(commandDefinition.getUuid())) {
            cancelTimersOfJob(commandWaitTimerInfo.getWorkflowExecutionId());
            return;
        }
        if (commandWaitTimerInfo.getTimerType() == TimerType.COMMAND_TIMEOUT_TIMER) {
            // Mark the Job as Failed
            String errorMessage = "Command '" + commandDefinition.getName() + "' timed out";
            // Reaching the timeout means the command never reported 100 before the deadline; no
            // execution instance exists for this failure, so the null uuid routes its log lines to
            // the execution-level log.
            handleCommandExecutionFailure(workflowExecutionResult, actualWorkflowExecutionResult, null, new ScriptExecutionException(errorMessage));
        } else if (commandWaitTimerInfo.getTimerType() == TimerType.COMMAND_SAMPLING_TIMER) {
            // Check for ProgressPercentage value to resume job
            shouldAbort(workflowExecutionResult, actualWorkflowExecutionResult);
            // Read after shouldAbort, which sets the status to CANCELED and cancels the timers
            // when the job was aborted; returning here keeps an aborted job from running the
            // command again in this firing.
            if (actualWorkflowExecutionStatus.getStatus() == JobStatus.CANCELED) {
                return;
            }
            // Runs the wait command once; the result is null when execute has already handled a
            // ScriptExecutionException and marked the job failed.
            Map<String, String> result = execute(commandWaitTimerInfo, workflowExecutionResult, actualWorkflowExecutionResult, commandDefinition);
            // The executor may return null in case of command execution failures
            if (result != null && "100".equals(result.get(PROGRESS_PERCENTAGE))) {
                // Completion: the timers go first so neither a further sample nor the timeout
                // fires, then the index moves past the wait command (e.g. from 2 to 3) and is
                // saved before the job is made runnable again.
                cancelTimersOfJob(commandWaitTimerInfo.getWorkflowExecutionId());
                actualWorkflowExecutionStatus.setCurrentCommandIndex(actualWorkflowExecutionStatus.getCurrentCommandIndex() + 1);
                workflowMonitoringDao.updateWorkflowExecutionStatus(actualWorkflowExecutionStatus);
                // Handing the job back to the scheduler lets the regular workflow executor resume
                // at the new command index.
                scheduleJob(commandWaitTimerInfo.getWorkflowExecutionId());
            }
        }
    }

    /**
     * Runs the command at the current index with its stored arguments and the row and column of
     * that argument cell, inside the execution instance obtained from
     * createOrGetJobExecutionInstance, whose uri is passed to the executor.
     */
    private Map<String, String> execute(CommandWaitTimerInfo commandWaitTimerInfo, WorkflowExecutionResult parentWorkflowExecutionResult, WorkflowExecutionResult actualWorkflowExecutionResult, CommandDefinition commandDefinition) {
        WorkflowExecutionStatus workflowExecutionStatus = actualWorkflowExecutionResult.getWorkflowExecutionStatus();
        int currentCommandIndex = workflowExecutionStatus.getCurrentCommandIndex();
        CommandExecutionArguments commandExecutionArguments = actualWorkflowExecutionResult.getCommandExecutionArguments().get(currentCommandIndex);
        ExecutionInstance executionInstance = executionInstanceDao.createOrGetJobExecutionInstance(parentWorkflowExecutionResult.getWorkflowExecutionId(), commandExecutionArguments.getRowNumber(), commandExecutionArguments.getColumnNumber(), commandDefinition.getName(), actualWorkflowExecutionResult.getWorkflowName(), commandWaitTimerInfo.getJobUserName(), commandDefinition.getTimeoutInSeconds(), actualWorkflowExecutionResult.getWorkflowId(), actualWorkflowExecutionResult.getId());
        try {
            // The executor is chosen by the command's preferred language, and that same language
            // is passed again to execute.
            CommandExecutor commandExecutor = commandExecutorFactory.getCommandExecutor(commandDao.getPreferredLanguage(commandDefinition));
            return commandExecutor.execute(commandDefinition, commandExecutionArguments.getArguments(), executionInstance.getUri(), commandDao.getPreferredLanguage(commandDefinition));
        } catch (ScriptExecutionException e) {
            // The failure is logged against this execution instance, and returning null tells
            // timeout not to advance the command index.
            handleCommandExecutionFailure(parentWorkflowExecutionResult, actualWorkflowExecutionResult, executionInstance.getUuid(), e);
            return null;
        } finally {
            // Runs on success and failure alike, so every sample closes the instance it used;
            // exceptions other than ScriptExecutionException still propagate after the instance is
            // closed.
            executionInstanceDao.closeExecutionInstance(executionInstance.getUuid());
        }
    }

    /**
     * Marks the step FAILED with the exception message, writes an error line and a closing banner,
     * then marks the job execution failed. Log lines go to the given execution instance when its
     * uuid is known, otherwise to the execution-level log with row and column -1.
     */
    private void handleCommandExecutionFailure(WorkflowExecutionResult parentWorkflowExecutionResult, WorkflowExecutionResult actualWorkflowExecutionResult, String executionInstanceUuid, ScriptExecutionException e) {
        // Cancel any ongoing timers related to this workflow execution
        cancelTimersOfJob(actualWorkflowExecutionResult.getWorkflowExecutionId());
        try {
            WorkflowExecutionStatus workflowExecutionStatus = actualWorkflowExecutionResult.getWorkflowExecutionStatus();
            workflowExecutionStatus.setStatus(JobStatus.FAILED);
            workflowExecutionStatus.setErrorMessage(e.getMessage());
            workflowMonitoringDao.updateWorkflowExecutionStatus(workflowExecutionStatus);
            String msg = "Wait Command failed for Workflow '" + actualWorkflowExecutionResult.getWorkflowName() + "' with error : ";
            // The cause's message is preferred over the exception's own; if neither has a message,
            // no error line is written, only the banner below.
            if (e.getCause() != null && e.getCause().getMessage() != null) {
                if (executionInstanceUuid != null) {
                    executionInstanceDao.log(executionInstanceUuid, Level.ERROR, msg + e.getCause().getMessage());
                } else {
                    // Without an instance, the error is logged under the actual (possibly child)
                    // result id, while the banner below uses the parent result id.
                    executionInstanceDao.log(actualWorkflowExecutionResult.getWorkflowExecutionId(), -1, -1, null, actualWorkflowExecutionResult.getId(), Level.ERROR, msg + e.getCause().getMessage());
                }
            } else if (e.getMessage() != null) {
                if (executionInstanceUuid != null) {
                    executionInstanceDao.log(executionInstanceUuid, Level.ERROR, msg + e.getMessage());
                } else {
                    executionInstanceDao.log(actualWorkflowExecutionResult.getWorkflowExecutionId(), -1, -1, null, actualWorkflowExecutionResult.getId(), Level.ERROR, msg + e.getMessage());
                }
            }
            if (executionInstanceUuid != null) {
                executionInstanceDao.log(executionInstanceUuid, Level.INFO, "***** Workflow Execution Failed *****");
            } else {
                executionInstanceDao.log(actualWorkflowExecutionResult.getWorkflowExecutionId(), -1, -1, null, parentWorkflowExecutionResult.getId(), Level.INFO, "***** Workflow Execution Failed *****");
            }
        } finally {
            // In the finally block, so the job execution is marked failed even if the status
            // update or logging above threw; an IllegalStateException from this update is logged
            // instead of propagated.
            try {
                jobsDao.updateJobExecutionToFailed(actualWorkflowExecutionResult.getWorkflowExecutionId(), e);
            } catch (IllegalStateException excp) {
                executionInstanceDao.log(actualWorkflowExecutionResult.getWorkflowExecutionId(), -1, -1, null, parentWorkflowExecutionResult.getId(), Level.ERROR, excp.getMessage());
            }
        }
    }

    /**
     * Returns the parent when the id matches it, otherwise the child result of the first command
     * argument whose child id matches; null and 0 child ids mean no child and are skipped, and
     * null is returned when nothing matches.
     */
    private WorkflowExecutionResult getActualWorkflowExecutionResult(WorkflowExecutionResult parentWorkflowExecutionResult, int workflowExecutionResultId) {
        if (workflowExecutionResultId == parentWorkflowExecutionResult.getId()) {
            return parentWorkflowExecutionResult;
        }
        for (CommandExecutionArguments commandExecutionArguments : parentWorkflowExecutionResult.getCommandExecutionArguments()) {
            if (commandExecutionArguments.getChildWorkflowExecutionResultId() != null && commandExecutionArguments.getChildWorkflowExecutionResultId() != 0 && workflowExecutionResultId == commandExecutionArguments.getChildWorkflowExecutionResultId()) {
                return commandExecutionArguments.getChildWorkflowExecutionResult();
            }
        }
        return null;
    }

    private CommandDefinition getCurrentWaitCommandDefinition(WorkflowExecutionResult workflowExecutionResult) {
        int currentCommandIndex = workflowExecutionResult.getWorkflowExecutionStatus().getCurrentCommandIndex();
        // The index equals the number of commands once the last one has been passed, e.g. 3
        // arguments and index 3, so null means the step has no current command.
        if (currentCommandIndex >= workflowExecutionResult.getCommandExecutionArguments().size()) { // Illegal Command Index - Job Execution needs to continue
            return null;
        } else {
            CommandExecutionArguments commandExecutionArguments = workflowExecutionResult.getCommandExecutionArguments().get(currentCommandIndex);
            return commandDao.getByUuid(commandExecutionArguments.getCommandDefinitionUuid());
        }
    }

    /**
     * checkJobStatus reports an abort by throwing, and the JobAbortedException may be wrapped, so
     * the whole cause chain is searched; other runtime exceptions are caught and ignored, and
     * sampling goes on.
     */
    private void shouldAbort(WorkflowExecutionResult workflowExecutionResult, WorkflowExecutionResult actualWorkflowExecutionResult) {
        try {
            jobStatusChecker.checkJobStatus(workflowExecutionResult.getWorkflowExecutionId());
        } catch (RuntimeException e) {
            if (ExceptionUtils.indexOfType(e, JobAbortedException.class) != -1) {
                // Timers are cancelled before the status change so that no further firing runs for
                // the aborted job.
                cancelTimersOfJob(workflowExecutionResult.getWorkflowExecutionId());
                // Job Execution should be aborted
                WorkflowExecutionStatus workflowExecutionStatus = actualWorkflowExecutionResult.getWorkflowExecutionStatus();
                workflowExecutionStatus.setStatus(JobStatus.CANCELED);
                workflowMonitoringDao.updateWorkflowExecutionStatus(workflowExecutionStatus);
                executionInstanceDao.log(workflowExecutionResult.getWorkflowExecutionId(), -1, -1, null, workflowExecutionResult.getId(), Level.INFO, "***** Workflow Execution Canceled *****");
                jobsDao.updateJobExecutionToCanceled(workflowExecutionResult.getWorkflowExecutionId());
            }
        }
    }

    private void cancelAllTimers() {
        cancelTimerByType(TimerType.COMMAND_SAMPLING_TIMER);
        cancelTimerByType(TimerType.COMMAND_TIMEOUT_TIMER);
    }

    /**
     * Matches on the timer type alone, across every workflow execution, and ignores timers whose
     * info is not a CommandWaitTimerInfo.
     */
    private void cancelTimerByType(TimerType timerType) {
        Collection<Timer> timers = timerService.getTimers();
        for (Timer timer : timers) {
            if (timer.getInfo() instanceof CommandWaitTimerInfo) {
                CommandWaitTimerInfo commandWaitTimerInfo = (CommandWaitTimerInfo) timer.getInfo();
                if (timerType == commandWaitTimerInfo.getTimerType()) {
                    timer.cancel();
                }
            }
        }
    }

    /**
     * The parameter is compared with the workflow execution id stored in each timer's info; since
     * both enum values are accepted, every sampling and timeout timer of that execution is
     * cancelled.
     */
    private void cancelTimersOfJob(int jobExecutionId) {
        Collection<Timer> timers = timerService.getTimers();
        for (Timer timer : timers) {
            if (timer.getInfo() instanceof CommandWaitTimerInfo) {
                CommandWaitTimerInfo timerInfo = (CommandWaitTimerInfo) timer.getInfo();
                TimerType timerType = timerInfo.getTimerType();
                if (timerInfo.getWorkflowExecutionId() == jobExecutionId && (timerType == TimerType.COMMAND_SAMPLING_TIMER || timerType == TimerType.COMMAND_TIMEOUT_TIMER)) {
                    timer.cancel();
                }
            }
        }
    }

    /**
     * Marks the execution as scheduled with a next planned execution time of now, so it is due at
     * once.
     */
    private void scheduleJob(int workflowExecutionId) {
        jobsDao.updateJobExecutionToScheduled(workflowExecutionId);
        jobsDao.updateJobNextPlannedExecution(workflowExecutionId, System.currentTimeMillis());
    }

    /**
     * Serializable info attached to each timer so the callback can find the execution, the result
     * whose step is waited on, and the command uuid; the shorter constructor, used for timeout
     * timers, leaves the user name null.
     */
    private static class CommandWaitTimerInfo implements Serializable {
        private TimerType timerType;
        private String jobUserName;
        private int workflowExecutionId;
        private int workflowExecutionResultId;
        private String commandUuid;

        private CommandWaitTimerInfo(TimerType timerType, int workflowExecutionId, String commandUuid, int workflowExecutionResultId) {
            this.timerType = timerType;
            this.workflowExecutionId = workflowExecutionId;
            this.commandUuid = commandUuid;
            this.workflowExecutionResultId = workflowExecutionResultId;
        }

        private CommandWaitTimerInfo(TimerType timerType, String jobUserName, int workflowExecutionId, String commandUuid, int workflowExecutionResultId) {
            this.timerType = timerType;
            this.jobUserName = jobUserName;
            this.workflowExecutionId = workflowExecutionId;
            this.commandUuid = commandUuid;
            this.workflowExecutionResultId = workflowExecutionResultId;
        }

        public TimerType getTimerType() {
            return timerType;
        }

        public String getJobUserName() {
            return jobUserName;
        }

        public int getWorkflowExecutionId() {
            return workflowExecutionId;
        }

        public String getCommandUuid() {
            return commandUuid;
        }

        public int getWorkflowExecutionResultId() {
            return workflowExecutionResultId;
        }

        public void setWorkflowExecutionResultId(int workflowExecutionResultId) {
            this.workflowExecutionResultId = workflowExecutionResultId;
        }
    }

    /**
     * Tells timeout whether a firing is a repeated sample or the one-shot deadline.
     */
    private enum TimerType {
        COMMAND_SAMPLING_TIMER,
        COMMAND_TIMEOUT_TIMER
    }

}
