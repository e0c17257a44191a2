/*
 * Holds a mutable snapshot of one job's execution state for display, covering its position,
 * current command, status and phase, and its history and progress data. It is a plain bean.
 * Setters store values and getters return them with no validation or copying, so any list passed
 * in or handed out is shared with the caller. equals and hashCode compare every field except id,
 * while toString prints all fields, id included.
 */
package com.soltevo.wfa.ui.domain.workflow.monitoring;

import com.soltevo.wfa.engine.monitoring.model.Phase;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionBreakpoint;
import com.soltevo.wfa.job.model.JobStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * "Execution status" of a single job of a workflow.
 */
public class WorkflowExecutionStatus {
	
	/** Job ID */
	private int id;
	
	/**
	 * Like currentColumn and currentCommandIndex, this starts at 0 rather than unset, so an
	 * untouched status and one explicitly at position 0 look the same.
	 */
	private int currentRow;
	
	private int currentColumn;
	
	/**
	 * Null until set. equals, hashCode and toString accept null here, as they do for every
	 * reference field.
	 */
	private String currentCommand;
	
	private int currentCommandIndex;
	
	private String currentArgumentInPreview;
	
	/** If the job failed, this will hold the error message*/
	private String errorMessage; 
	
	private JobStatus status;

	private Phase phase;
	
	/**
	 * The constructor leaves this null, unlike stepExecutionDetails, so readers must allow for a
	 * null list.
	 */
	private List<WorkflowJobHistory> jobHistories;
	
	private WorkflowExecutionBreakpoint lastBreakpoint;
	
	private CommandExecutionProgress commandExecutionProgress;

	/**
	 * Starts as an empty ArrayList, so callers can add to the list returned by the getter at once.
	 * The getter hands back this same instance, and setStepExecutionDetails can still replace it
	 * with null.
	 */
	private List<StepExecutionDetail> stepExecutionDetails = new ArrayList<StepExecutionDetail>();
	
	public WorkflowExecutionStatus() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public void setCurrentArgumentInPreview(String currentArgumentInPreview) {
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

	public Phase getPhase() {
		return phase;
	}

	public void setPhase(Phase phase) {
		this.phase = phase;
	}

	public int getCurrentCommandIndex() {
		return currentCommandIndex;
	}

	public void setCurrentCommandIndex(int currentCommandIndex) {
		this.currentCommandIndex = currentCommandIndex;
	}

	public int getCurrentColumn() {
		return currentColumn;
	}

	public void setCurrentColumn(int currentColumn) {
		this.currentColumn = currentColumn;
	}

	public List<WorkflowJobHistory> getJobHistories() {
		return jobHistories;
	}

	/**
	 * Stores the caller's list as is, so later changes to that list show through this status and
	 * alter its equals and hashCode results.
	 */
	public void setJobHistories(List<WorkflowJobHistory> jobHistories) {
		this.jobHistories = jobHistories;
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

	public void setStepExecutionDetails(List<StepExecutionDetail> stepExecutionDetails) {
		this.stepExecutionDetails = stepExecutionDetails;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		WorkflowExecutionStatus that = (WorkflowExecutionStatus) o;

		if (currentColumn != that.currentColumn)
			return false;
		if (currentCommandIndex != that.currentCommandIndex)
			return false;
		if (currentRow != that.currentRow)
			return false;
		if (commandExecutionProgress != null ? !commandExecutionProgress.equals(that.commandExecutionProgress) : that.commandExecutionProgress != null)
			return false;
		if (currentArgumentInPreview != null ? !currentArgumentInPreview.equals(that.currentArgumentInPreview) : that.currentArgumentInPreview != null)
			return false;
		if (currentCommand != null ? !currentCommand.equals(that.currentCommand) : that.currentCommand != null)
			return false;
		if (errorMessage != null ? !errorMessage.equals(that.errorMessage) : that.errorMessage != null)
			return false;
		if (jobHistories != null ? !jobHistories.equals(that.jobHistories) : that.jobHistories != null)
			return false;
		if (lastBreakpoint != null ? !lastBreakpoint.equals(that.lastBreakpoint) : that.lastBreakpoint != null)
			return false;
		if (phase != that.phase)
			return false;
		if (status != that.status)
			return false;
		if (stepExecutionDetails != null ? !stepExecutionDetails.equals(that.stepExecutionDetails) : that.stepExecutionDetails != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the fields in with multiplier 31 and leaves id out, to match equals. For example,
		// currentRow 2 and currentColumn 3 give 2*31+3=65 before currentCommand is mixed in. A
		// null field adds 0, and int overflow simply wraps.
		int result = currentRow;
		result = 31 * result + currentColumn;
		result = 31 * result + (currentCommand != null ? currentCommand.hashCode() : 0);
		result = 31 * result + currentCommandIndex;
		result = 31 * result + (currentArgumentInPreview != null ? currentArgumentInPreview.hashCode() : 0);
		result = 31 * result + (errorMessage != null ? errorMessage.hashCode() : 0);
		result = 31 * result + (status != null ? status.hashCode() : 0);
		result = 31 * result + (phase != null ? phase.hashCode() : 0);
		result = 31 * result + (jobHistories != null ? jobHistories.hashCode() : 0);
		result = 31 * result + (lastBreakpoint != null ? lastBreakpoint.hashCode() : 0);
		result = 31 * result + (commandExecutionProgress != null ? commandExecutionProgress.hashCode() : 0);
		result = 31 * result + (stepExecutionDetails != null ? stepExecutionDetails.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// Unlike equals and hashCode, this includes id. String fields are wrapped in single quotes
		// and print as 'null' when unset.
		return "WorkflowExecutionStatus{" +
				"id=" + id +
				", currentRow=" + currentRow +
				", currentColumn=" + currentColumn +
				", currentCommand='" + currentCommand + '\'' +
				", currentCommandIndex=" + currentCommandIndex +
				", currentArgumentInPreview='" + currentArgumentInPreview + '\'' +
				", errorMessage='" + errorMessage + '\'' +
				", status=" + status +
				", phase=" + phase +
				", jobHistories=" + jobHistories +
				", lastBreakpoint=" + lastBreakpoint +
				", commandExecutionProgress=" + commandExecutionProgress +
				", stepExecutionDetails=" + stepExecutionDetails +
				'}';
	}
}
