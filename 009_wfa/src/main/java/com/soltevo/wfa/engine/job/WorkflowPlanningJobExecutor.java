package com.soltevo.wfa.engine.job;

import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;

import java.util.Map;

import javax.ejb.Local;

/**
 * Responsible for execution of the planning job.
 */
@Local
public interface WorkflowPlanningJobExecutor {
	/**
	 * Execute the planning job.
	 * 
	 * @param workflowExecutionId
	 */
	public void plan(int workflowExecutionId);

	/**
	 * Execute planning job and return the results in-memory
	 * 
	 * @param workflow
	 * @param inputValueMap
	 * @return the planning result
	 */
	public WorkflowExecutionResult plan(TabularWorkflow workflow, Map<String, String> inputValueMap);

	/**
	 * Takes the workflow and input map in the same form as the in-memory plan overload.
	 */
	public void validateUserInputs(TabularWorkflow workflow, Map<String, String> inputValueMap);

	/**
	 * Works on a result like the one that overload returns, for the same workflow.
	 */
	public void maskUserInputsInExecutionArguments(TabularWorkflow workflow, WorkflowExecutionResult result);
}
