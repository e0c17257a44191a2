package com.soltevo.wfa.command.execution.instance;

import com.soltevo.wfa.command.execution.instance.log.ExecutionLogMessage;
import com.soltevo.wfa.command.log.Level;

import java.util.List;

import javax.ejb.Local;

/**
 *
 * The interface of Data Access Object for Execution Instance class.
 *
 */
@Local
public interface ExecutionInstanceDao {
    /**
     * Creates an execution instance based on a Job Execution, or gets one if it already exists.
     *
     * @param jobId the id of the job
     * @param commandRow the row number of the command in the workflow table, or -1 if no command
     * @param commandColumn the column number of the command in the workflow table, or -1 if no command
     * @param commandName the name of the command, or null if no command
     * @param workflowName the name of the workflow that this execution instance belongs to
     * @param userName user name associated with the execution instance
     * @param timeOutSeconds the maximum time in seconds that the execution instance will be valid
     * @param workflowId the id of the workflow that this execution instance belongs to
     * @param workflowExecutionResultId the ID of the workflow execution result
     * @return the created or existing execution instance
     */
    JobExecutionInstance createOrGetJobExecutionInstance(int jobId, int commandRow, int commandColumn, String commandName,
            String workflowName, String userName, int timeOutSeconds, int workflowId, int workflowExecutionResultId);

    /**
     * Creates an execution instance for executing a command.
     *
     * @param commandName the name of the command
     * @param userName user name associated with the execution instance
     * @param timeOutSeconds the maximum time in seconds that the execution instance will be valid
     * @return the created execution instance
     */
    CommandExecutionInstance createCommandExecutionInstance(String commandName, String userName, int timeOutSeconds);

    /**
     * Creates an execution instance for executing a data source script.
     *
     * @param dataSourceName the name of the data source
     * @param timeOutSeconds the maximum time in seconds that the execution instance will be valid
     * @return the created execution instance
     */
    ScriptExecutionInstance createScriptExecutionInstance(String dataSourceName, int timeOutSeconds);

    /**
     * Creates an execution instance for using WFA warehouse APIs.
     *
     * @param timeOutSeconds the maximum time in seconds that the execution instance will be valid
     * @return the created execution instance
     */
    ApiExecutionInstance createApiExecutionInstance(int timeOutSeconds);

    /**
     * Gets an execution instance by given uuid.
     *
     * @param uuid the uuid
     * @return the matching execution instance if found, null otherwise
     */
    ExecutionInstance getExecutionInstance(String uuid);

    /**
     * Closes an execution instance by given uuid.
     *
     * @param uuid the uuid of the execution instance to be closed
     */
    void closeExecutionInstance(String uuid);

    /**
     * Expires an ExecutionInstance on the given UUID.
     * Runs in a new transaction.
     *
     * @param uuid the uuid
     */
    void expireExecutionInstance(String uuid);

    /**Logs a message to the given execution instance.
     *
     * @param executionInstanceUuid the execution instance UUID
     * @param level the level of message
     * @param message the message text
     *
     * @return the id of the log message
     */
    int log(String executionInstanceUuid, Level level, String message);

    /**
     * Logs a message to the given execution instance.
     *
     * @param jobId the ID of the job
     * @param commandRow the row number of the command in the workflow table.
     * @param commandColumn the column number of the command in the workflow table.
     * @param commandName the name of the command
     * @param workflowExecutionResultId the ID of the workflow execution result
     * @param level the level of message
     * @param message the message text
     *
     * @return the id of the log message
     */
    int log(int jobId, int commandRow, int commandColumn, String commandName, int workflowExecutionResultId, Level level, String message);

    /** Logs a message to the ExecutionInstance that corresponds to a jobId,
     *
     * @param jobId the ID of the job
     * @param workflowExecutionResultId the ID of the workflow execution result
     * @param level the level of message
     * @param message the message text
     * @param workflowName the workflow name to describe the message
     * @return the id of the log message
     */
    int log(int jobId, int workflowExecutionResultId, Level level, String message, String workflowName);

    /**
     * Logs a message to the given execution instance.
     *
     * @param executionInstance the execution instance.
     * @param level the level of message
     * @param message the message text
     *
     * @return the id of the log message
     */
    int log(ExecutionInstance executionInstance, Level level, String message);

    /**
     * Returns all message logs for given job.
     *
     * @param jobId the job execution instance id
     * @return the list of messages
     */
    List<ExecutionLogMessage> getMessagesByJobId(int jobId);

    /**
     * Returns all message logs for given job.
     *
     * @param jobId the job execution instance id
     * @param workflowExecutionResultId the ID of the workflow execution result
     * @return the list of messages
     */
    List<ExecutionLogMessage> getMessagesByJobIdAndWorkflowExecutionResultId(int jobId, int workflowExecutionResultId);

    /**
     * Returns all message logs for given execution instance.
     *
     * @param uuid the uuid
     * @return the list of messages
     */
    List<ExecutionLogMessage> getMessagesByUuid(String uuid);

    /**
     * Returns all message logs for given command.
     *
     * @param jobId the job execution instance id
     * @param commandRow the row number of the command in the workflow table.
     * @param commandColumn the column number of the command in the workflow table.
     * @param workflowExecutionResultId the ID of the workflow execution result
     * @return the list of messages
     */
    List<ExecutionLogMessage> getMessagesByCommand(int jobId, int commandRow, int commandColumn, int workflowExecutionResultId);

    /**
     * Logs to file with the corresponding logging level.
     *
     * @param level the logging level
     * @param message the message
     */
    void logToFile(Level level, String message);

    /**
     * Purges old execution instance entries.
     *
     * @param limit the maximum number of entries to be deleted
     */
    void purgeExecutionInstances(int limit);
}
