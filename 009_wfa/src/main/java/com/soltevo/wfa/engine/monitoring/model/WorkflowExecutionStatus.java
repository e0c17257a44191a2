/*
 * Persists one workflow execution's progress as a JPA entity in the wfa catalog: its status, error
 * message, grid position, command counters, breakpoint names, and links to the last breakpoint and
 * the command progress. Rows are found through two named queries that join
 * WorkflowExecutionResult, either by execution id (ignoring child-workflow results) or by the
 * result's own id. Only commandExecutionProgress is cascaded; the breakpoint link is not. equals
 * and hashCode cover every field except the generated id, including the transient step details.
 */
package com.soltevo.wfa.engine.monitoring.model;

import com.soltevo.wfa.engine.monitoring.model.command.CommandExecutionProgress;
import com.soltevo.wfa.job.model.JobStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * This bean class is used to persist the current execution of a workflow, or the latest one, in case the workflow
 * finished, or aborted with an exception.
 * 
 * @see com.soltevo.wfa.job.model.Job
 */
@Entity
@Table(catalog = "wfa")
@NamedQueries({
    // Joins each status to the result that points at it and keeps only results with the given
    // workflowExecutionId whose isChildWorkflowExecutionResult is false, so child results sharing
    // that id add no rows.
    @NamedQuery(name = WorkflowExecutionStatus.GET_STATUS_BY_EXECUTION_ID,
            query = "SELECT wes " + "FROM WorkflowExecutionStatus AS wes, WorkflowExecutionResult AS wer "
                    + "WHERE wes.id = wer.workflowExecutionStatus.id AND wer.workflowExecutionId = :workflowExecutionId "
                    + "AND wer.isChildWorkflowExecutionResult = false"),
    @NamedQuery(name = WorkflowExecutionStatus.GET_STATUS_BY_WORKFLOW_EXECUTION_RESULT_ID,
            query = "SELECT wes " + "FROM WorkflowExecutionStatus AS wes, WorkflowExecutionResult AS wer "
                    + "WHERE wes.id = wer.workflowExecutionStatus.id AND wer.id = :workflowExecutionResultId")})
public class WorkflowExecutionStatus {

    // Each constant's value equals its name and is passed to createNamedQuery. The first query
    // binds :workflowExecutionId and the second :workflowExecutionResultId.
    public final static String GET_STATUS_BY_EXECUTION_ID = "GET_STATUS_BY_EXECUTION_ID";
    public final static String GET_STATUS_BY_WORKFLOW_EXECUTION_RESULT_ID = "GET_STATUS_BY_WORKFLOW_EXECUTION_RESULT_ID";

    // Generated key, set by the persistence provider on persist and 0 before that; equals and
    // hashCode ignore it.
    @Id
    @GeneratedValue
    private int id;
    @Column
    private String errorMessage;
    // Stored as the constant's name, so reordering JobStatus constants is harmless but renaming
    // one leaves existing rows unreadable.
    @Enumerated(EnumType.STRING)
    private JobStatus status;
    // Position of the current command in the row and column grid; both start at 0.
    private int currentRow;
    private int currentColumn;
    private String currentCommand;
    /**
     * Arguments of a command from last Preview Step Execution.
     */
    private String currentArgumentInPreview;
    // Progress as a pair, such as index 3 with commandsNumber 10. Nothing here checks that the
    // index stays below the total.
    private int currentCommandIndex;
    private int commandsNumber;

    // Names of the commands after the current and the previous breakpoint, kept as plain strings
    // next to the lastBreakpoint link.
    private String nameOfCommandFollowingCurrentBreakpoint;
    private String nameOfCommandFollowingLastBreakpoint;

    // No cascade is set, so persisting this status does not persist the breakpoint, and removing
    // the status leaves the breakpoint row in place.
    @OneToOne()
    @JoinColumn(name = "workflow_execution_breakpoint_id")
    private WorkflowExecutionBreakpoint lastBreakpoint;

    // Mapped to a TIMESTAMP column; nothing in this class sets it, so it is null until a caller
    // does.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(columnDefinition = "TIMESTAMP")
    private Date lastUpdateTime;

    // Cascades all operations, so persisting, merging or removing this status does the same to its
    // progress row.
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "command_execution_progress_id")
    private CommandExecutionProgress commandExecutionProgress;

    // Never stored, so a status read by a named query starts with the empty list from this
    // initializer and holds only the details a caller sets afterwards.
    @Transient
    private List<StepExecutionDetail> stepExecutionDetails = new ArrayList<StepExecutionDetail>();

    public int getId() {
        return id;
    }

    public int getCurrentRow() {
        return currentRow;
    }

    public void setCurrentRow(int currentRow) {
        this.currentRow = currentRow;
    }

    public String getCurrentCommand() {
        return currentCommand;
    }

    public void setCurrentCommand(String currentCommand) {
        this.currentCommand = currentCommand;
    }

    public String getCurrentArgumentInPreview() {
        return currentArgumentInPreview;
    }

    public void setCurrentArgumentInPreview(final String currentArgumentInPreview) {
        this.currentArgumentInPreview = currentArgumentInPreview;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public JobStatus getStatus() {
        return status;
    }

    public void setStatus(JobStatus status) {
        this.status = status;
    }

    public int getCurrentCommandIndex() {
        return currentCommandIndex;
    }

    public void setCurrentCommandIndex(int currentCommandIndex) {
        this.currentCommandIndex = currentCommandIndex;
    }

    public int getCommandsNumber() {
        return commandsNumber;
    }

    public void setCommandsNumber(int commandsNumber) {
        this.commandsNumber = commandsNumber;
    }

    public int getCurrentColumn() {
        return currentColumn;
    }

    public void setCurrentColumn(int currentColumn) {
        this.currentColumn = currentColumn;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getNameOfCommandFollowingCurrentBreakpoint() {
        return nameOfCommandFollowingCurrentBreakpoint;
    }

    public void setNameOfCommandFollowingCurrentBreakpoint(String nameOfCommandFollowingCurrentBreakpoint) {
        this.nameOfCommandFollowingCurrentBreakpoint = nameOfCommandFollowingCurrentBreakpoint;
    }

    public String getNameOfCommandFollowingLastBreakpoint() {
        return nameOfCommandFollowingLastBreakpoint;
    }

    public void setNameOfCommandFollowingLastBreakpoint(String nameOfCommandFollowingLastBreakpoint) {
        this.nameOfCommandFollowingLastBreakpoint = nameOfCommandFollowingLastBreakpoint;
    }

    public CommandExecutionProgress getCommandExecutionProgress() {
        return commandExecutionProgress;
    }

    public void setCommandExecutionProgress(CommandExecutionProgress commandExecutionProgress) {
        this.commandExecutionProgress = commandExecutionProgress;
    }

    public WorkflowExecutionBreakpoint getLastBreakpoint() {
        return lastBreakpoint;
    }

    public void setLastBreakpoint(WorkflowExecutionBreakpoint lastBreakpoint) {
        this.lastBreakpoint = lastBreakpoint;
    }

    public List<StepExecutionDetail> getStepExecutionDetails() {
        return stepExecutionDetails;
    }

    // Accepts null; equals, hashCode and toString handle a null list like any other null field.
    public void setStepExecutionDetails(List<StepExecutionDetail> stepExecutionDetails) {
        this.stepExecutionDetails = stepExecutionDetails;
    }

    // Compares every field except id. A fresh unsaved object therefore equals a stored row with
    // the same values, and two rows with different ids but matching values are equal too.
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        WorkflowExecutionStatus that = (WorkflowExecutionStatus) o;

        if (commandsNumber != that.commandsNumber)
            return false;
        if (currentColumn != that.currentColumn)
            return false;
        if (currentCommandIndex != that.currentCommandIndex)
            return false;
        if (currentRow != that.currentRow)
            return false;
        // Each object field uses this null-safe form: equal when both are null, otherwise the
        // field's own equals decides.
        if (commandExecutionProgress != null ? !commandExecutionProgress.equals(that.commandExecutionProgress) :
                that.commandExecutionProgress != null)
            return false;
        if (currentArgumentInPreview != null ? !currentArgumentInPreview.equals(that.currentArgumentInPreview)
                : that.currentArgumentInPreview != null)
            return false;
        if (currentCommand != null ? !currentCommand.equals(that.currentCommand) : that.currentCommand != null)
            return false;
        if (errorMessage != null ? !errorMessage.equals(that.errorMessage) : that.errorMessage != null)
            return false;
        if (lastBreakpoint != null ? !lastBreakpoint.equals(that.lastBreakpoint) : that.lastBreakpoint != null)
            return false;
        if (lastUpdateTime != null ? !lastUpdateTime.equals(that.lastUpdateTime) : that.lastUpdateTime != null)
            return false;
        if (nameOfCommandFollowingCurrentBreakpoint != null ?
                !nameOfCommandFollowingCurrentBreakpoint.equals(that.nameOfCommandFollowingCurrentBreakpoint) :
                that.nameOfCommandFollowingCurrentBreakpoint != null)
            return false;
        if (nameOfCommandFollowingLastBreakpoint != null ? !nameOfCommandFollowingLastBreakpoint
                .equals(that.nameOfCommandFollowingLastBreakpoint) :
                that.nameOfCommandFollowingLastBreakpoint != null)
            return false;
        if (status != that.status)
            return false;
        // Includes the transient list, so two copies of the same row stop being equal once
        // different step details are attached.
        if (stepExecutionDetails != null ? !stepExecutionDetails.equals(that.stepExecutionDetails) :
                that.stepExecutionDetails != null)
            return false;

        return true;
    }

    // Folds the same fields as equals with multiplier 31, counting nulls as 0. Every field has a
    // setter, so the hash changes after any change, and an instance must not be modified while it
    // sits in a hash-based collection.
    @Override
    public int hashCode() {
        int result = errorMessage != null ? errorMessage.hashCode() : 0;
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + currentRow;
        result = 31 * result + currentColumn;
        result = 31 * result + (currentCommand != null ? currentCommand.hashCode() : 0);
        result = 31 * result + (currentArgumentInPreview != null ? currentArgumentInPreview.hashCode() : 0);
        result = 31 * result + currentCommandIndex;
        result = 31 * result + commandsNumber;
        result = 31 * result + (nameOfCommandFollowingCurrentBreakpoint != null ?
                nameOfCommandFollowingCurrentBreakpoint.hashCode() :
                0);
        result = 31 * result + (nameOfCommandFollowingLastBreakpoint != null ?
                nameOfCommandFollowingLastBreakpoint.hashCode() :
                0);
        result = 31 * result + (lastBreakpoint != null ? lastBreakpoint.hashCode() : 0);
        result = 31 * result + (lastUpdateTime != null ? lastUpdateTime.hashCode() : 0);
        result = 31 * result + (commandExecutionProgress != null ? commandExecutionProgress.hashCode() : 0);
        result = 31 * result + (stepExecutionDetails != null ? stepExecutionDetails.hashCode() : 0);
        return result;
    }

    // Includes id and calls toString on the breakpoint, the progress and every step detail, so the
    // output grows with the list.
    @Override
    public String toString() {
        return "WorkflowExecutionStatus{" + "id=" + id + ", errorMessage='" + errorMessage + '\'' + ", status="
                + status + ", currentRow=" + currentRow + ", currentColumn=" + currentColumn + ", currentCommand='"
                + currentCommand + '\'' + ", currentArgumentInPreview='" + currentArgumentInPreview + '\''
                + ", currentCommandIndex=" + currentCommandIndex + ", commandsNumber=" + commandsNumber
                + ", nameOfCommandFollowingCurrentBreakpoint='" + nameOfCommandFollowingCurrentBreakpoint + '\''
                + ", nameOfCommandFollowingLastBreakpoint='" + nameOfCommandFollowingLastBreakpoint + '\''
                + ", lastBreakpoint=" + lastBreakpoint + ", lastUpdateTime=" + lastUpdateTime
                + ", commandExecutionProgress=" + commandExecutionProgress + ", stepExecutionDetails="
                + stepExecutionDetails + '}';
    }
}
