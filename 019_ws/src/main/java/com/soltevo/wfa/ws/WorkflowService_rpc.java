/*
 * Publishes workflow operations as an RPC/literal SOAP endpoint that only callers in the operator
 * role may use, with each operation handing its arguments to the injected WorkflowService bean.
 * SoapApiStatsInterceptor runs around every call before the method body, so each invocation gets
 * counted. executeWorkflow, scheduleWorkflow and runWorkflow all reach the same delegate
 * executeWorkflow call and differ only in which of the date and comment arguments they pass as
 * null. Only two operations check their arguments here; the others forward them unchanged.
 */
package com.soltevo.wfa.ws;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.ws.model.CommandArgument;
import com.soltevo.wfa.ws.model.JobStatus;
import com.soltevo.wfa.ws.model.ReturnParameter;
import com.soltevo.wfa.ws.model.Workflow;
import com.soltevo.wfa.ws.stats.SoapApiStatsInterceptor;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.jboss.ejb3.annotation.TransactionTimeout;

@Stateless
@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC, use=SOAPBinding.Use.LITERAL)
@RolesAllowed({"operator"})
@Interceptors(SoapApiStatsInterceptor.class)
public class WorkflowService_rpc {
	// Container-injected delegate that does all the work; this bean keeps no per-call state of its
	// own.
	@EJB
	private WorkflowService workflowService;

	@WebMethod
	public JobStatus getJobStatus(@WebParam(name = "jobId") Integer jobId) {
		return workflowService.getJobStatus(jobId);
	}

	@WebMethod
	@WebResult(name = "jobId")
	@Deprecated
	public int executeWorkflow(
			@WebParam(name = "workflowId") Integer workflowId,
			@WebParam(name = "userInputsEqualsValues") String[] userInputsEqualsValues) {
		// Passes null for both the execution date and the comment; runWorkflow makes the same call
		// with those values supplied.
		return workflowService.executeWorkflow(workflowId, userInputsEqualsValues, null, null);
	}
	
	@WebMethod
	@WebResult(name = "jobId")
	@Deprecated
	public int scheduleWorkflow(
			@WebParam(name = "workflowId") Integer workflowId,
			@WebParam(name = "userInputsEqualsValues") String[] userInputsEqualsValues,
			@WebParam(name = "executionDateAndTime") String executionDateAndTime) {
		// A null or empty date raises WfaException before the delegate is reached; for example, ""
		// is rejected here, whereas runWorkflow would forward it.
		if(executionDateAndTime==null||executionDateAndTime.isEmpty()){
			throw new WfaException("ExecutionDateAndTime is mandatory");
		}
		return workflowService.executeWorkflow(workflowId, userInputsEqualsValues, executionDateAndTime,null);
	}
	
	@WebMethod
	public int runWorkflow(@WebParam(name = "workflowId") Integer workflowId,
			@WebParam(name = "userInputsEqualsValues") String[] userInputsEqualsValues,
			@WebParam(name = "executionDateAndTime") String executionDateAndTime,
			@WebParam(name = "comment") String comment) {
		return workflowService.executeWorkflow(workflowId, userInputsEqualsValues, executionDateAndTime, comment);
	}
	// The argument order is jobId, comment, date, unlike runWorkflow, which takes the date before
	// the comment.
	@WebMethod     
	public void resumeWorkflow(                          
			  @WebParam(name="jobId")  Integer jobId,
              @WebParam(name="comment")  String comment,
              @WebParam(name="executionDateAndTime") String executionDateAndTime) {          
		workflowService.resumeWorkflow(jobId, comment, executionDateAndTime);
	}
                       
	@WebMethod
	public void rejectWorkflow(
			@WebParam(name = "workflowExecutionId") Integer workflowExecutionId,
			@WebParam(name = "comment") String comment) {
		// The SOAP operation rejectWorkflow maps to the delegate's cancelWorkflow and sends the
		// workflowExecutionId value as its id.
		workflowService.cancelWorkflow(workflowExecutionId, comment);
	}

	@WebMethod
	public Workflow[] getAllWorkflows() {
		// Passes null categories, the value that getAllWorkflowsByCategories refuses, so this is
		// the only path that sends null to getAllWorkflows.
		return workflowService.getAllWorkflows(null);
	}
	
	@WebMethod
	public Workflow[] getAllWorkflowsByCategories(@WebParam(name = "categories") String[] categories) {
		// A null or zero-length array is rejected, so the delegate receives only a non-empty
		// category array from this operation.
		if(categories==null||categories.length==0) {
			throw new WfaException("Please provide at least on category name");
		} else {
			return workflowService.getAllWorkflows(categories);
		}
	}

	// jobId and rowNumber are primitive ints, so they can never reach the delegate as null, unlike
	// the Integer ids in other operations.
	@WebMethod
	public CommandArgument[] getCommandArguments(
			@WebParam(name = "jobId") int jobId,
			@WebParam(name = "commandDisplayName") String commandDisplayName,
			@WebParam(name = "rowNumber") int rowNumber,
			@WebParam(name = "parameterName") String parameterName) {
		return workflowService.getCommandArguments(jobId, commandDisplayName, rowNumber, parameterName);
	}

	@WebMethod
	public ReturnParameter[] getReturnParameters(
			@WebParam(name = "jobId") int jobId,
			@WebParam(name = "parameters") String[] parameters) {
		return workflowService.getReturnParameters(jobId, parameters);
	}
	
	// Returns the ui.domain ReturnParameter class, not the ws.model one used by
	// getReturnParameters and previewWorkflow.
	@WebMethod
	public com.soltevo.wfa.ui.domain.workflow.ReturnParameter[] getWorkFlowReturnParameters(
      @WebParam(name="workFlowId") int workFlowId) {
		return workflowService.getWorkFlowReturnParameters(workFlowId);
	}
	
	
	
	@WebMethod
	public ReturnParameter[] previewWorkflow(@WebParam(name = "workflowId") int workflowId,
			@WebParam(name = "userInputsEqualsValues") String[] userInputsEqualsValues) {
		return workflowService.previewWorkflow(workflowId, userInputsEqualsValues);
	}
	
	// 3 days timeout
    @WebMethod
    @TransactionTimeout(259200)
    public JobStatus waitForCompletion(@WebParam(name = "jobId") Integer jobId) {
        // The call blocks in the delegate until the job completes; 259200 seconds is 3 × 86400,
        // which keeps the container from ending the transaction earlier.
        return workflowService.waitForCompletion(jobId);
    }
}
