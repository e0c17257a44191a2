package com.soltevo.wfa.engine.log;

import javax.ejb.Local;

/**
 * Local EJB view onto job execution logs. The read methods return stored messages as one text
 * block, one line per message. The download method packages log files into a zip that is served
 * from a fixed web path.
 */
@Local
public interface ExecutionLogFacade {

    /**
     * Get the execution messages of the given job
     * @param jobId id of the job
     * @return the execution messages of the given job
     */
    String getExecutionLogMessagesOfJob(int jobId);

    /**
     * Get Child workflow's execution messages
     *
     * @param jobId id of the job
     * @param workflowExecutionResultId id of the workflow execution result of the child workflow
     * @return the execution messages of the given child workflow in the given job
     */
    String getExecutionLogMessagesOfChildWorkflowInJob(int jobId, int workflowExecutionResultId);

    /**
     * Get the command's execution messages in the given (root) execution instance
     *
     * @param jobId id of the job
     * @param cmdRow the row number of the cmd in the design view
     * @param cmdColumn the column number of the cmd in the design view
     * @param workflowExecutionResultId id of the workflow execution result
     * @return the command's execution messages in the given execution instance
     */
    String getCommandLogMessagesInJob(int jobId, int cmdRow, int cmdColumn, int workflowExecutionResultId);

    /**
     * Writes the requested logs to a zip file under the logs download dir and returns the URL to download them.
     * The wfa log is always included.
     * @param jobId the job id of the workflow instance whose execution log should be added, may be null
     * @param logPrefix prefix of the name of the zip file to generate when no job id is given
     * @param includeGeneralLog should the general log (server log) be included
     * @param includeFindersLog should the finders log be included
     * @return URL to the log file zip file
     */
    String prepareLogsForDownload(Integer jobId, String logPrefix, boolean includeGeneralLog, boolean includeFindersLog);

    /**
     * Returns the execution messages in the log associated with UUID
     * @param  uuid unique id
     * @return the execution messages belonging to the given UUID
     */
    String getExecutionLogMessages(String uuid);
}
