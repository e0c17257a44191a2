/*
 * Keeps the job, cell position, command and workflow names, user and result ids of one cell of a
 * workflow execution, and exposes them under the "/jobcommand" path that the base class's getUri
 * builds. The no-argument constructor is for JPA. The other constructor sets every field at once,
 * and nothing here changes them afterwards.
 */
package com.soltevo.wfa.command.execution.instance;

import javax.persistence.Entity;

/**
 * The execution instance of one command cell of a workflow execution, or of the workflow itself
 * when row and column are -1.
 */
@Entity
public class JobExecutionInstance extends ExecutionInstance {

    private int jobId;
    private int commandRow;
    private int commandColumn;
    private String commandName;
    private String workflowName;
    private String userName;
    private int workflowId;
    private int workflowExecutionResultId;

    public JobExecutionInstance() {
    }

    public JobExecutionInstance(int jobId, int commandRow, int commandColumn, String commandName, String workflowName,
                                String userName, int workflowId, int workflowExecutionResultId) {
        this.jobId = jobId;
        this.commandRow = commandRow;
        this.commandColumn = commandColumn;
        this.commandName = commandName;
        this.workflowName = workflowName;
        this.userName = userName;
        this.workflowId = workflowId;
        this.workflowExecutionResultId = workflowExecutionResultId;
    }

    @Override
    protected String getSpecificUri() {
        return "/jobcommand";
    }

    public int getJobId() {
        return jobId;
    }

    @Override
    public String getCommandName() {
        return commandName;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public String getUserName() {
        return userName;
    }

    public int getWorkflowId() {
        return workflowId;
    }

    public int getWorkflowExecutionResultId() {
        return workflowExecutionResultId;
    }

    /**
     * The command name, or the workflow name for the workflow's own instance.
     */
    @Override
    public String getLogMessageHeader() {
        // A workflow's own instance has no command name, so its log lines take the workflow name.
        // If the workflow name is null too, the header is null, which means no prefix.
        return commandName != null ? commandName : workflowName;
    }
}
