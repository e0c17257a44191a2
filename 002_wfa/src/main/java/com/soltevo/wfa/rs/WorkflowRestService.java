package com.soltevo.wfa.rs;

import com.soltevo.wfa.engine.job.WorkflowJob;
import com.soltevo.wfa.engine.workflow.table.CustomHttpMethodType;
import com.soltevo.wfa.engine.workflow.table.WorkflowExecution;
import com.soltevo.wfa.rs.model.KeyAndValuePair;
import com.soltevo.wfa.rs.workflow.detail.module.WorkflowDetailRepresentation;
import com.soltevo.wfa.rs.workflow.execution.model.WorkflowExecutionDetailsRepresentation;
import com.soltevo.wfa.rs.workflow.execution.model.WorkflowExecutionResultRepresentation;
import com.soltevo.wfa.rs.workflow.model.JobStatus;
import com.soltevo.wfa.rs.workflow.model.ReturnParameter;
import com.soltevo.wfa.rs.workflow.model.WorkflowHeader;
import com.soltevo.wfa.rs.workflow.model.WorkflowRepresentation;
import com.soltevo.wfa.ui.domain.workflow.Workflow;

import java.util.List;

import javax.ejb.Local;

/**
 * Local EJB view. It is reachable only from inside the same application, and under EJB local
 * semantics arguments and results are passed by reference.
 */
@Local
public interface WorkflowRestService {

	/**
	 * Loads all headers of the Workflow with the given UUID. If fetchDetails is
	 * true, additional information like script snippet or used data sources are
	 * loaded as well. If fetchSteps is true, information about command executions
	 * or similar are loaded as well.
	 */
	public WorkflowRepresentation getWorkflowByUuid(String uuid, boolean fetchDetails,
			boolean fetchSteps);

	/**
	 * Overload of the lookup by UUID without the fetchSteps flag.
	 */
	public WorkflowRepresentation getWorkflowByUuid(String uuid, boolean fetchDetails);

	/**
	 * Returns full details of the workflow specified by the given uuid
	 */
	public WorkflowDetailRepresentation getWorkflowDetailByUuid(String uuid);

	/**
	 * Loads all headers of the Workflow with the given ID. If fetchDetails is
	 * true, additional information like script snippet or used data sources are
	 * loaded as well.
	 */
	public WorkflowRepresentation getWorkflowById(int workflowId, boolean fetchDetails);

	/**
	 * Overload of the lookup by ID without the fetchDetails flag.
	 */
	public WorkflowRepresentation getWorkflowById(int workflowId);

	/**
	 * Returns the workflow header on the name provided.
	 */
	public WorkflowRepresentation getWorkflowByName(String name);

	/**
	 * Returns an array containing all available workflows. The parameter can be
	 * used to fetch details.
	 */
	public WorkflowRepresentation[] getAllWorkflows(String[] expand);

	/**
	 * Returns the return parameters for the workflow with the ID provided.
	 */
	public List<ReturnParameter> getWorkFlowReturnParameters(int workflowId);

	/**
	 * Finds the workflow bound to a REST path and a custom HTTP method type. The upper-case
	 * parameter names are plain parameters, not constants.
	 */
	public WorkflowRepresentation getWorkflowByRestAttributes(String REST_PATH,
			CustomHttpMethodType HTTP_METHOD_TYPE);

	/**
	 * Returns a list of parameters for the execution of the workflow specified
	 * with the values and warnings that would occur with the specified parameters.
	 * This is only a preview and none of the validation checks that happen during
	 * execution are performed.
	 */
	public List<KeyAndValuePair> previewWorkflow(int workflowId, String[] parameters);

	/**
	 * Previews the execution of the workflow specified with the specified
	 * parameters. This is only a preview and none of the validation checks that
	 * happen during execution are performed.
	 */
	public WorkflowExecutionResultRepresentation previewWorkflowExecution(
			WorkflowDetailRepresentation workflow, String[] parameters);

	/**
	 * Execute the workflow specified. If it is a synchronous workflow and
	 * synchronous execution has been selected, the method will not return before
	 * the workflow is complete. Returns the ID of the job that has been created
	 * for this run.
	 */
	public int executeWorkflow(Integer workflowId, String[] parameters, String user,
			Integer priority, String correlationKey, boolean wait);

	/**
	 * Resume a paused workflow. A user name and password are required for user
	 * that will be used as the new workflow executing user.
	 */
	public void resumeWorkflow(Integer jobId, String user, String password, boolean ignoreErrors);

	/**
	 * Takes a primitive job ID, unlike the Integer IDs used by resumeWorkflow and getJobStatus, so
	 * null cannot be passed here.
	 */
	public void cancelWorkflow(int jobId, String reason);

	/**
	 * Get the status of a job.
	 */
	public JobStatus getJobStatus(Integer jobId);

	/**
	 * Waits for the completion of a workflow. If the workflow is paused, it will
	 * immediately return.
	 */
	public JobStatus waitForCompletion(Integer jobId);

	/**
	 * Builds a status from an execution the caller already holds, rather than from a job ID as
	 * getJobStatus does.
	 */
	public JobStatus getJobStatusFromWorkflowExecution(WorkflowExecution workflowExecution);

	/**
	 * Get a job based on her ID.
	 */
	public WorkflowJob getWorkflowJob(Integer jobId, boolean fetchRelationships);

	/**
	 * Gets a list of return parameters from an existing JobExecution.
	 */
	public List<KeyAndValuePair> getReturnParameters(int jobId, String[] expand);

	/**
	 * Returns detailed information about a specific job run of a workflow.
	 */
	public WorkflowExecutionDetailsRepresentation getWorkflowExecutionDetails(int jobId);

	/**
	 * Returns a list of all workflows that are relevant to the workflow provided.
	 * This includes the workflow itself as well as all nested and nesting
	 * workflows.
	 */
	public List<WorkflowHeader> getAllRelevantChildWorkflowHeadersForAWorkflow(
			Workflow workflow);

	/**
	 * Returns a list of all workflows that the user specified in the ldap
	 * parameter has access to.
	 */
	public List<WorkflowHeader> getAllWorkflowHeaders(String ldap);

	/**
	 * Returns a list of all referenced entities with their respective versions.
	 */
	public List<ImmediateParentInfo> getEntityPreCheckVersion(
			WorkflowDetailRepresentation draftWorkflow);

	/**
	 * Returns a workflow UUID upon deployment of a workflow. 
	 * 
	 * @param workflowOffline An object used to wrap various properties of a
	 *        workflow offline upload.
	 * @param ldapUser User that is to be associated with the deployed workflow.
	 * @param overwrite Should an existing workflow with the same name be
	 *        overwritten.
	 * @param bs Byte stream of the workflow to be deployed.
	 * @return A UUID of the deployed workflow
	 */
	public String saveWorkflow(WorkflowDetailRepresentation workflowOffline, String ldapUser,
			boolean overwrite, byte[] bs);

	/**
	 * Retrieve a workflow for clone.
	 */
	WorkflowDetailRepresentation getWorkflowForClone(String workflowId);
}
