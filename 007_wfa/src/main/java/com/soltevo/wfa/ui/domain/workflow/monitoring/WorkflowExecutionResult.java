/*
 * Carries the outcome of one workflow execution for display. It holds the ids, the name, the start
 * time as text, a status, one CommandExecutionArguments per command, two MonitoringTable views,
 * display settings, string maps of return parameters, constants and user input, lists of
 * command-status maps, and breakpoints. A CommandExecutionArguments can hold a nested result for a
 * child workflow, so results can form a tree, and the flag below marks which results are children.
 * The class is a mutable bean filled through setters. equals, hashCode and toString walk every
 * field, including the nested command list.
 */
package com.soltevo.wfa.ui.domain.workflow.monitoring;

import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionBreakpoint;
import com.soltevo.wfa.ui.domain.workflow.WorkflowDisplaySettings;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class WorkflowExecutionResult {

	private int id;
	private int workflowId;
	private int workflowExecutionId;
	private String workflowName;
	/**
	 * Kept as text, so equals compares strings. The same instant formatted two different ways does
	 * not match.
	 */
	private String executionStartTime;
	/**
	 * A plain flag set by callers. Its getter uses the "get" prefix rather than "is".
	 */
	private boolean gotToEvaluateReturnParameters;
	/* signifies whether this result is the result of a child workflow from a parent workflow perspective
	 * (i.e. true iff this is the result of the execution of a workflow of a command within another workflow)
	 * as opposed to a toplevel workflow result from the perspective of submitting a workflow.
	 */
	private boolean childWorkflowExecutionResult;
	private WorkflowExecutionStatus workflowExecutionStatus;
	/**
	 * Unlike the collection fields below, this one starts null. Callers must set it before
	 * iterating over it.
	 */
	private List<CommandExecutionArguments> commandExecutionArguments;
	private MonitoringTable<String> preview;
	private MonitoringTable<String> overview;
	private WorkflowDisplaySettings workflowDisplaySettings;
	/**
	 * A Hashtable rejects null keys and null values by throwing. Its methods are synchronized, and
	 * its iteration order is not defined. The same holds for the two maps that follow.
	 */
	private Map<String, String> returnParameters = new Hashtable<String, String>();
	private Map<String, String> workflowConstants = new Hashtable<String, String>();
	private Map<String, String> userInput = new Hashtable<String, String>();
	/**
	 * Starts as an empty list, so callers can add to it without a setter. Each element is a map
	 * from a string to a Boolean.
	 */
	private List<Map<String, Boolean>> commandsStatus = new ArrayList<Map<String, Boolean>>();
	private List<Map<String, Boolean>> failedCommands = new ArrayList<Map<String, Boolean>>();
	/**
	 * Also starts empty. It is compared element by element in equals through
	 * WorkflowExecutionBreakpoint.equals.
	 */
	private List<WorkflowExecutionBreakpoint> breakPointCommands = new ArrayList<WorkflowExecutionBreakpoint>();


	public WorkflowExecutionResult() {

	}

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getWorkflowId() {
		return this.workflowId;
	}

	public void setWorkflowId(int workflowId) {
		this.workflowId = workflowId;
	}

	public int getWorkflowExecutionId() {
		return this.workflowExecutionId;
	}

	public void setWorkflowExecutionId(int workflowExecutionId) {
		this.workflowExecutionId = workflowExecutionId;
	}

	public String getWorkflowName() {
		return this.workflowName;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	public WorkflowExecutionStatus getWorkflowExecutionStatus() {
		return this.workflowExecutionStatus;
	}

	public void setWorkflowExecutionStatus(
			WorkflowExecutionStatus workflowExecutionStatus) {
		this.workflowExecutionStatus = workflowExecutionStatus;
	}

	/**
	 * Returns the stored list itself, which may be null if it was never set.
	 */
	public List<CommandExecutionArguments> getCommandExecutionArguments() {
		return this.commandExecutionArguments;
	}

	public void setCommandExecutionArguments(
			List<CommandExecutionArguments> commandExecutionArguments) {
		this.commandExecutionArguments = commandExecutionArguments;
	}

	public MonitoringTable<String> getPreview() {
		return this.preview;
	}

	public void setPreview(MonitoringTable<String> preview) {
		this.preview = preview;
	}

	public MonitoringTable<String> getOverview() {
		return this.overview;
	}

	public void setOverview(MonitoringTable<String> overview) {
		this.overview = overview;
	}

    public String getExecutionStartTime() {
        return executionStartTime;
    }

    public void setExecutionStartTime(String executionStartTime) {
        this.executionStartTime = executionStartTime;
    }

    public WorkflowDisplaySettings getWorkflowDisplaySettings() {
		return workflowDisplaySettings;
	}

	public void setWorkflowDisplaySettings(WorkflowDisplaySettings workflowDisplaySettings) {
		this.workflowDisplaySettings = workflowDisplaySettings;
	}

	/**
	 * Returns the live map, so additions made through it become part of this result's equals and
	 * hashCode.
	 */
	public Map<String, String> getReturnParameters() {
		return this.returnParameters;
	}

	public void setReturnParameters(Map<String, String> returnParameters) {
		this.returnParameters = returnParameters;
	}

	public Map<String, String> getWorkflowConstants() {
		return this.workflowConstants;
	}

	public void setWorkflowConstants(Map<String, String> workflowConstants) {
		this.workflowConstants = workflowConstants;
	}

	public Map<String, String> getUserInput() {
		return this.userInput;
	}

	public void setUserInput(Map<String, String> userInput) {
		this.userInput = userInput;
	}

	public List<Map<String, Boolean>> getCommandsStatus() {
		return this.commandsStatus;
	}

	public void setCommandsStatus(List<Map<String, Boolean>> commandsStatus) {
		this.commandsStatus = commandsStatus;
	}

	public List<Map<String, Boolean>> getFailedCommands() {
		return this.failedCommands;
	}

	public void setFailedCommands(List<Map<String, Boolean>> failedCommands) {
		this.failedCommands = failedCommands;
	}

	public List<WorkflowExecutionBreakpoint> getBreakPointCommands() {
		return this.breakPointCommands;
	}

	public void setBreakPointCommands(List<WorkflowExecutionBreakpoint> breakPointCommands) {
		this.breakPointCommands = breakPointCommands;
	}

	public boolean getGotToEvaluateReturnParameters() {
		return this.gotToEvaluateReturnParameters;
	}

	public void setGotToEvaluateReturnParameters(boolean gotToEvaluateReturnParameters) {
		this.gotToEvaluateReturnParameters = gotToEvaluateReturnParameters;
	}

	public boolean isChildWorkflowExecutionResult() {
		return childWorkflowExecutionResult;
	}

	public void setChildWorkflowExecutionResult(boolean childWorkflowExecutionResult) {
		this.childWorkflowExecutionResult = childWorkflowExecutionResult;
	}

	/**
	 * Primitive fields are checked first as cheap early exits, then each reference field with a
	 * null-safe equals. Comparing commandExecutionArguments calls CommandExecutionArguments.equals
	 * on each element, which in turn compares any nested child result. Equality therefore descends
	 * through the whole child tree, and its cost grows with the tree's size. The getClass test
	 * means a subclass instance never matches.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		WorkflowExecutionResult that = (WorkflowExecutionResult) o;

		if (childWorkflowExecutionResult != that.childWorkflowExecutionResult)
			return false;
		if (gotToEvaluateReturnParameters != that.gotToEvaluateReturnParameters)
			return false;
		if (id != that.id)
			return false;
		if (workflowExecutionId != that.workflowExecutionId)
			return false;
		if (workflowId != that.workflowId)
			return false;
		if (breakPointCommands != null ? !breakPointCommands
				.equals(that.breakPointCommands)
				: that.breakPointCommands != null)
			return false;
		if (commandExecutionArguments != null ? !commandExecutionArguments
				.equals(that.commandExecutionArguments)
				: that.commandExecutionArguments != null)
			return false;
		if (commandsStatus != null ? !commandsStatus
				.equals(that.commandsStatus) : that.commandsStatus != null)
			return false;
		if (executionStartTime != null ? !executionStartTime
				.equals(that.executionStartTime)
				: that.executionStartTime != null)
			return false;
		if (failedCommands != null ? !failedCommands
				.equals(that.failedCommands) : that.failedCommands != null)
			return false;
		if (overview != null ? !overview.equals(that.overview)
				: that.overview != null)
			return false;
		if (preview != null ? !preview.equals(that.preview)
				: that.preview != null)
			return false;
		if (returnParameters != null ? !returnParameters
				.equals(that.returnParameters) : that.returnParameters != null)
			return false;
		if (userInput != null ? !userInput.equals(that.userInput)
				: that.userInput != null)
			return false;
		if (workflowConstants != null ? !workflowConstants
				.equals(that.workflowConstants) : that.workflowConstants != null)
			return false;
		if (workflowDisplaySettings != null ? !workflowDisplaySettings
				.equals(that.workflowDisplaySettings)
				: that.workflowDisplaySettings != null)
			return false;
		if (workflowExecutionStatus != null ? !workflowExecutionStatus
				.equals(that.workflowExecutionStatus)
				: that.workflowExecutionStatus != null)
			return false;
		if (workflowName != null ? !workflowName.equals(that.workflowName)
				: that.workflowName != null)
			return false;

		return true;
	}

	/**
	 * Uses the same fields as equals with a multiply-by-31 chain, where null counts as 0 and a
	 * boolean counts as 1 or 0. A fresh instance hashes to 993. Every field up to the three maps
	 * adds 0, because empty Hashtables hash to 0. Each empty ArrayList hashes to 1, giving 0*31+1
	 * = 1, then 1*31+1 = 32, then 32*31+1 = 993. The value depends on mutable fields, so it
	 * changes whenever any of them is edited.
	 */
	@Override
	public int hashCode() {
		int result = id;
		result = 31 * result + workflowId;
		result = 31 * result + workflowExecutionId;
		result = 31 * result
				+ (workflowName != null ? workflowName.hashCode() : 0);
		result = 31
				* result
				+ (executionStartTime != null ? executionStartTime.hashCode()
						: 0);
		result = 31 * result + (gotToEvaluateReturnParameters ? 1 : 0);
		result = 31 * result + (childWorkflowExecutionResult ? 1 : 0);
		result = 31
				* result
				+ (workflowExecutionStatus != null ? workflowExecutionStatus
						.hashCode() : 0);
		result = 31
				* result
				+ (commandExecutionArguments != null ? commandExecutionArguments
						.hashCode() : 0);
		result = 31 * result + (preview != null ? preview.hashCode() : 0);
		result = 31 * result + (overview != null ? overview.hashCode() : 0);
		result = 31
				* result
				+ (workflowDisplaySettings != null ? workflowDisplaySettings
						.hashCode() : 0);
		result = 31 * result
				+ (returnParameters != null ? returnParameters.hashCode() : 0);
		result = 31 * result
				+ (workflowConstants != null ? workflowConstants.hashCode() : 0);
		result = 31 * result + (userInput != null ? userInput.hashCode() : 0);
		result = 31 * result
				+ (commandsStatus != null ? commandsStatus.hashCode() : 0);
		result = 31 * result
				+ (failedCommands != null ? failedCommands.hashCode() : 0);
		result = 31 * result
				+ (breakPointCommands != null ? breakPointCommands.hashCode()
						: 0);
		return result;
	}

	/**
	 * Prints the command list in full. Each element prints only its child result id, not the
	 * nested result, so the text does not expand child workflows.
	 */
	@Override
	public String toString() {
		return "WorkflowExecutionResult{" +
				"id=" + id +
				", workflowId=" + workflowId +
				", workflowExecutionId=" + workflowExecutionId +
				", workflowName='" + workflowName + '\'' +
				", executionStartTime='" + executionStartTime + '\'' +
				", gotToEvaluateReturnParameters=" + gotToEvaluateReturnParameters +
				", childWorkflowExecutionResult=" + childWorkflowExecutionResult +
				", workflowExecutionStatus=" + workflowExecutionStatus +
				", commandExecutionArguments=" + commandExecutionArguments +
				", preview=" + preview +
				", overview=" + overview +
				", workflowDisplaySettings=" + workflowDisplaySettings +
				", returnParameters=" + returnParameters +
				", workflowConstants=" + workflowConstants +
				", userInput=" + userInput +
				", commandsStatus=" + commandsStatus +
				", failedCommands=" + failedCommands +
				", breakPointCommands=" + breakPointCommands +
				'}';
	}
}
