/*
 * Bundles what is known about one workflow execution. It holds the execution id, the workflow
 * name, the time it is scheduled for, a map of user input values, a breakpoint comment and the
 * list of user input definitions. All six are passed to the single constructor and stored as
 * given, without copying. There is no equals or hashCode, so two instances are equal only when
 * they are the same object.
 */
package com.soltevo.wfa.ui.domain.workflow.monitoring;

import com.soltevo.wfa.ui.domain.workflow.UserInput;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class WorkflowExecutionDetails {
	
	private int workflowExecutionId;
	private String workflowName;
	private Date scheduledFor;
	private Map<String, String> userInputValues;
	private String breakpointComment;
	private List<UserInput> userInputDefinitions;

	
	/**
	 * This is the only constructor, so every instance starts with all six values supplied. Any of
	 * the reference values may be null.
	 */
	public WorkflowExecutionDetails(int workflowExecutionId,
			String workflowName, Date scheduledFor,
			Map<String, String> userInputValues, String breakpointComment,
			List<UserInput> userInputDefinitions) {
		// An explicit call to the Object constructor, with no effect beyond the one Java makes
		// implicitly.
		super();
		this.workflowExecutionId = workflowExecutionId;
		this.workflowName = workflowName;
		this.scheduledFor = scheduledFor;
		this.userInputValues = userInputValues;
		this.breakpointComment = breakpointComment;
		this.userInputDefinitions = userInputDefinitions;
	}

	
	public int getWorkflowExecutionId() {
		return workflowExecutionId;
	}


	public void setWorkflowExecutionId(int workflowExecutionId) {
		this.workflowExecutionId = workflowExecutionId;
	}


	public String getWorkflowName() {
		return workflowName;
	}


	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}


	/**
	 * Returns the stored Date itself, and Date is mutable, so a caller changing it also changes
	 * this object's value.
	 */
	public Date getScheduledFor() {
		return scheduledFor;
	}


	public void setScheduledFor(Date scheduledFor) {
		this.scheduledFor = scheduledFor;
	}


	/**
	 * Returns the caller's map as stored. Edits made through it show up here too.
	 */
	public Map<String, String> getUserInputValues() {
		return userInputValues;
	}


	public void setUserInputValues(Map<String, String> userInputValues) {
		this.userInputValues = userInputValues;
	}


	public String getBreakpointComment() {
		return breakpointComment;
	}


	public void setBreakpointComment(String breakpointComment) {
		this.breakpointComment = breakpointComment;
	}


	public List<UserInput> getUserInputDefinitions() {
		return userInputDefinitions;
	}


	public void setUserInputDefinitions(List<UserInput> userInputDefinitions) {
		this.userInputDefinitions = userInputDefinitions;
	}


}
