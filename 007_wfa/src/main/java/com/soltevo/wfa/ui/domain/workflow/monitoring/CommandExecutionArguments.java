/*
 * Holds the settings of one command placed in a workflow grid: its command definition name, its
 * row and column, an alias, a flag for breaking before it runs, its argument values and, for a
 * command that runs a child workflow, links to that child's result. It is a mutable bean. It is
 * created empty and filled through setters, and nothing in it is computed. equals and hashCode use
 * every field, including the nested child result, so two instances match only when all values
 * match. toString leaves out the nested result object and prints only its id.
 */
package com.soltevo.wfa.ui.domain.workflow.monitoring;

import java.util.Map;
import java.util.TreeMap;

public class CommandExecutionArguments {

	private String commandDefinitionName;
	private int rowNumber;
	private int columnNumber;
	private String commandAlias;
	private boolean breakBeforeCommand;
	private Integer childWorkflowExecutionResultId; // id of the WorkflowExecutionResult of the child workflow
	/**
	 * This is set separately from the id field above, and nothing here keeps the two in step. A
	 * caller may fill one, both or neither.
	 */
	private WorkflowExecutionResult childWorkflowExecutionResult;
	/**
	 * A TreeMap keeps keys in natural sorted order, so iteration and toString list arguments
	 * alphabetically. A null key throws when put. setArguments can swap in any map, including an
	 * unsorted one or null.
	 */
	private Map<String, String> arguments = new TreeMap<String, String>();

	// relevant for child workflow commands
	private boolean childWorkflowHasApprovalPoints = false;
	private String childWorkflowUuid;

	public CommandExecutionArguments() {

	}

	public String getCommandDefinitionName() {
		return this.commandDefinitionName;
	}

	public void setCommandDefinitionName(String commandDefinitionName) {
		this.commandDefinitionName = commandDefinitionName;
	}

	public int getRowNumber() {
		return this.rowNumber;
	}

	public void setRowNumber(int rowNumber) {
		this.rowNumber = rowNumber;
	}

	public int getColumnNumber() {
		return this.columnNumber;
	}

	public void setColumnNumber(int columnNumber) {
		this.columnNumber = columnNumber;
	}

	public String getCommandAlias() {
		return this.commandAlias;
	}

	public void setCommandAlias(String commandAlias) {
		this.commandAlias = commandAlias;
	}

	public boolean isBreakBeforeCommand() {
		return this.breakBeforeCommand;
	}

	public void setBreakBeforeCommand(boolean breakBeforeCommand) {
		this.breakBeforeCommand = breakBeforeCommand;
	}

	public Integer getChildWorkflowExecutionResultId() {
		return this.childWorkflowExecutionResultId;
	}

	public void setChildWorkflowExecutionResultId(
			Integer childWorkflowExecutionResultId) {
		this.childWorkflowExecutionResultId = childWorkflowExecutionResultId;
	}

	public WorkflowExecutionResult getChildWorkflowExecutionResult() {
		return this.childWorkflowExecutionResult;
	}

	public void setChildWorkflowExecutionResult(
			WorkflowExecutionResult childWorkflowExecutionResult) {
		this.childWorkflowExecutionResult = childWorkflowExecutionResult;
	}

	/**
	 * Returns the live map, not a copy. Changes made through it alter this object's equals and
	 * hashCode results.
	 */
	public Map<String, String> getArguments() {
		return this.arguments;
	}

	/**
	 * Stores the reference as given. A null is tolerated by equals, hashCode and toString.
	 */
	public void setArguments(Map<String, String> arguments) {
		this.arguments = arguments;
	}

	public boolean isChildWorkflowHasApprovalPoints() {
		return this.childWorkflowHasApprovalPoints;
	}

	public void setChildWorkflowHasApprovalPoints(
			boolean childWorkflowHasApprovalPoints) {
		this.childWorkflowHasApprovalPoints = childWorkflowHasApprovalPoints;
	}

	public String getChildWorkflowUuid() {
		return this.childWorkflowUuid;
	}

	public void setChildWorkflowUuid(String childWorkflowUuid) {
		this.childWorkflowUuid = childWorkflowUuid;
	}

	/**
	 * The cheap primitive fields are compared first, then each reference field with a null-safe
	 * check. The getClass test means an instance of a subclass never equals an instance of this
	 * class. Comparing the child result calls WorkflowExecutionResult.equals, so equality descends
	 * into the child's own command list.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		CommandExecutionArguments that = (CommandExecutionArguments) o;

		if (breakBeforeCommand != that.breakBeforeCommand)
			return false;
		if (childWorkflowHasApprovalPoints != that.childWorkflowHasApprovalPoints)
			return false;
		if (columnNumber != that.columnNumber)
			return false;
		if (rowNumber != that.rowNumber)
			return false;
		if (arguments != null ? !arguments.equals(that.arguments)
				: that.arguments != null)
			return false;
		if (childWorkflowExecutionResult != null ? !childWorkflowExecutionResult
				.equals(that.childWorkflowExecutionResult)
				: that.childWorkflowExecutionResult != null)
			return false;
		if (childWorkflowExecutionResultId != null ? !childWorkflowExecutionResultId
				.equals(that.childWorkflowExecutionResultId)
				: that.childWorkflowExecutionResultId != null)
			return false;
		if (childWorkflowUuid != null ? !childWorkflowUuid
				.equals(that.childWorkflowUuid)
				: that.childWorkflowUuid != null)
			return false;
		if (commandAlias != null ? !commandAlias.equals(that.commandAlias)
				: that.commandAlias != null)
			return false;
		if (commandDefinitionName != null ? !commandDefinitionName
				.equals(that.commandDefinitionName)
				: that.commandDefinitionName != null)
			return false;

		return true;
	}

	/**
	 * Folds the same fields as equals with the usual multiply-by-31 chain, so equal objects get
	 * equal hashes. A null contributes 0, and a boolean contributes 1 or 0. A freshly constructed
	 * instance hashes to 0, because every field is null, zero or false and an empty TreeMap hashes
	 * to 0. The value changes when any field changes, so an instance mutated while in a hash set
	 * can no longer be found.
	 */
	@Override
	public int hashCode() {
		int result = commandDefinitionName != null ? commandDefinitionName
				.hashCode() : 0;
		result = 31 * result + rowNumber;
		result = 31 * result + columnNumber;
		result = 31 * result + (commandAlias != null ? commandAlias.hashCode()
				: 0);
		result = 31 * result + (breakBeforeCommand ? 1 : 0);
		result = 31
				* result
				+ (childWorkflowExecutionResultId != null ? childWorkflowExecutionResultId
						.hashCode() : 0);
		result = 31
				* result
				+ (childWorkflowExecutionResult != null ? childWorkflowExecutionResult
						.hashCode() : 0);
		result = 31 * result + (arguments != null ? arguments.hashCode() : 0);
		result = 31 * result + (childWorkflowHasApprovalPoints ? 1 : 0);
		result = 31
				* result
				+ (childWorkflowUuid != null ? childWorkflowUuid.hashCode()
						: 0);
		return result;
	}

	/**
	 * Prints the child result id but not the nested result object, so the output never expands a
	 * child workflow's full result.
	 */
	@Override
	public String toString() {
		return "CommandExecutionArguments{" +
				"commandDefinitionName='" + commandDefinitionName + '\'' +
				", rowNumber=" + rowNumber +
				", columnNumber=" + columnNumber +
				", commandAlias='" + commandAlias + '\'' +
				", breakBeforeCommand=" + breakBeforeCommand +
				", childWorkflowExecutionResultId=" + childWorkflowExecutionResultId +
				", arguments=" + arguments +
				", childWorkflowHasApprovalPoints=" + childWorkflowHasApprovalPoints +
				", childWorkflowUuid='" + childWorkflowUuid + '\'' +
				'}';
	}
}
