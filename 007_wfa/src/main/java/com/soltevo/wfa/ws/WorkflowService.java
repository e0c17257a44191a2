package com.soltevo.wfa.ws;

import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.ws.model.CommandArgument;
import com.soltevo.wfa.ws.model.JobStatus;
import com.soltevo.wfa.ws.model.ReturnParameter;
import com.soltevo.wfa.ws.model.Workflow;
import com.seldania.util.MapOfSets;

import java.util.List;

import javax.ejb.Local;

/**
 * EJB for handling workflows. This should be used by the web services classes.
 */
@Local
public interface WorkflowService
{
	/**
	 * Returns the job status
	 *
	 * @param jobId the job ID to return the status for.
	 * @return the job status.
	 */
	JobStatus getJobStatus(Integer jobId);

	/**
	 * Executes a workflow with the given arguments
	 * @param workflowId            the workflow ID to load
	 * @param userInputsEqualsValues  the arguments to send to the workflow, each as name=value
	 * @param executionDateAndTime  when to execute; null or empty executes immediately
	 * @param comment		the comment to record with the execution
	 */
	int executeWorkflow(Integer workflowId, String[] userInputsEqualsValues, String executionDateAndTime, String comment);

	/**
	 * Resumes a job in state of Pending
	 * @param jobId		The job id to resume
	 * @param comment  the comment to record with the resume
	 * @param executionDateAndTime  when to resume; null or empty resumes immediately
	 */
	void resumeWorkflow(Integer jobId, String comment, String executionDateAndTime);

	/**
	 * Cancels a workflow execution with the appropriate job ID
	 * @param jobId the jobID to cancel
	 * @param reason the reason to cancel the workflow
	 */
	void cancelWorkflow(int jobId, String reason);

	/**
	 * Returns all the workflows with the provided categories.
	 *
	 * @param inputCategories the categories that each of the workflows must satisfy
	 * @return the workflows matching the given categories.
	 */
	Workflow[] getAllWorkflows(String[] inputCategories);

	/**
	 * Returns the workflow with the provided UUID.
	 * 
	 * @param uuid
	 * @return the workflow with the provided uuid
	 */
	Workflow getWorkflowByUuid(String uuid);

	/**
	 * Returns the workflow with the provided UUID,
	 * with an option to exclude the workflow parameters.
	 *
	 * @param uuid 					the workflow uuid
	 * @param excludeParameters 	whether to exclude parameters.
	 * @return the workflow with the provided uuid
	 */
	Workflow getWorkflowByUuid(String uuid, boolean excludeParameters);

	/**
	 * Returns the workflow with the appropriate name.
	 *
	 * @param name the workflow name
	 * @return the workflow with the provided name
	 */
	Workflow getWorkflowByName(String name);

	/**
	 * Returns the commandArguments which are used as parameters when executing the workflow.
	 *
	 * @param jobId the job whose workflow execution to read
	 * @param commandDisplayName the display name of the workflow command
	 * @param rowNumber the 1-based row of the execution preview
	 * @param parameterName the name of the parameter to return details for; if not provided, all parameters of the command are returned
	 * @return the command arguments of the given job's workflow execution
	 */
	CommandArgument[] getCommandArguments(int jobId, String commandDisplayName, int rowNumber, String parameterName);

	/**
	 * Gets the return parameters of the given job's workflow execution
	 *
	 * @param jobId
	 * @param parameters
	 */
	ReturnParameter[] getReturnParameters(int jobId, String[] parameters);

	/**
	 * Gets the given workflow's return parameters definitions
	 * @param workflowId
	 */
	com.soltevo.wfa.ui.domain.workflow.ReturnParameter[] getWorkFlowReturnParameters(int workflowId);

	/**
	 * Executes the workflow in preview mode and returns the workflow preview as an array of ReturnParameter objects
	 * @param workflowId the id of the workflow
	 * @param argumentXml the arguments xml for executing the workflow
	 * @return an array of ReturnParameter objects
	 */
	ReturnParameter[] previewWorkflow(int workflowId, String[] argumentXml);

	/**
	 * Returns a map of workflow IDs to categories.
	 * @param tabularWorkflows
	 */
	MapOfSets<Integer, String> buildCategoriesListForWorkflows(List<TabularWorkflow> tabularWorkflows);

	/**
	 * Blocks until the given job ID has finished
	 *
	 * @param jobId the job ID to wait for.
	 * @return the job status.
	 */
	JobStatus waitForCompletion(Integer jobId);

	/**
	 * Checks if the current user has execution access for the provided workflow
	 * @param workflowToExecute
	 * @throws WfaException if the user doesn't have permissions
	 */
	void checkAccessForWorkflow(TabularWorkflow workflowToExecute);
}
