/*
 * Operator-only document/literal SOAP facade over WorkflowService, with every call passing through
 * SoapApiStatsInterceptor. The three start operations all funnel into executeWorkflow(workflowId,
 * inputs, dateTime, comment): executeWorkflow passes no time and no comment, scheduleWorkflow
 * insists on a time, and runWorkflow forwards all four values as given. The remaining methods read
 * job status, workflows, command arguments and return parameters, preview a workflow, or resume,
 * cancel or wait on a job.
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
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL)
@RolesAllowed({"operator"})
@Interceptors(SoapApiStatsInterceptor.class)
public class WorkflowService_doc {
    @EJB
    private WorkflowService workflowService;

    @WebMethod()
    public JobStatus getJobStatus(@WebParam(name = "jobId") Integer jobId){
        return workflowService.getJobStatus(jobId);
    }


    /**
     * @return new jobId
     */
    @WebMethod()
    @Deprecated
    @WebResult(name = "jobId")
    public int executeWorkflow(@WebParam(name = "workflowId") Integer workflowId, @WebParam(name = "userInputsEqualsValues") String[] userInputsEqualsValues){
        // Both the execution time and the comment are passed as null.
        return workflowService.executeWorkflow(workflowId, userInputsEqualsValues, null, null);
    }

    /**
     * @return new jobId
     */
    @WebMethod()
    @Deprecated
    @WebResult(name = "jobId")
    public int scheduleWorkflow(@WebParam(name = "workflowId") Integer workflowId, @WebParam(name = "userInputsEqualsValues") String[] userInputsEqualsValues,
                                @WebParam(name = "executionDateAndTime") String executionDateAndTime){
        // A null or empty time is rejected before delegating, so this operation always carries a
        // time, which is what distinguishes it from executeWorkflow.
        if (executionDateAndTime == null || executionDateAndTime.isEmpty()){
            throw new WfaException("ExecutionDateAndTime is mandatory");
        }

        return workflowService.executeWorkflow(workflowId, userInputsEqualsValues, executionDateAndTime, null);
    }

    @WebMethod()
    public int runWorkflow(@WebParam(name = "workflowId") Integer workflowId, @WebParam(name = "userInputsEqualsValues") String[] userInputsEqualsValues,
                           @WebParam(name = "executionDateAndTime") String executionDateAndTime, @WebParam(name = "comment") String comment){
        // Does no checks of its own, so a null time or a null comment is passed through to the
        // service as it is.
        return workflowService.executeWorkflow(workflowId, userInputsEqualsValues, executionDateAndTime, comment);
    }

    @WebMethod()
    public void resumeWorkflow(@WebParam(name = "jobId") Integer jobId, @WebParam(name = "comment") String comment, @WebParam(name = "executionDateAndTime") String executionDateAndTime){
        // The SOAP parameter order (jobId, comment, executionDateAndTime) matches the order the
        // service expects.
        workflowService.resumeWorkflow(jobId, comment, executionDateAndTime);
    }

    @WebMethod()
    public void rejectWorkflow(@WebParam(name = "workflowExecutionId") Integer workflowExecutionId, @WebParam(name = "comment") String comment){
        // Published as a rejection but delegated to cancelWorkflow with the execution id and the
        // comment.
        workflowService.cancelWorkflow(workflowExecutionId, comment);
    }

    @WebMethod()
    public Workflow[] getAllWorkflows(){
        // Passes null as the categories. The filtered variant below rejects null or empty input,
        // so null reaches the service only through this method.
        return workflowService.getAllWorkflows(null);
    }

    @WebMethod()
    public Workflow[] getAllWorkflowsByCategories(@WebParam(name = "categories") String[] categories){
        // At least one category name is required, so an empty array fails here rather than in the
        // service.
        if (categories == null || categories.length == 0){
            throw new WfaException("Please provide at least on category name");
        }

        return workflowService.getAllWorkflows(categories);
    }

    @WebMethod()
    public CommandArgument[] getCommandArguments(@WebParam(name = "jobId") int jobId, @WebParam(name = "commandDisplayName") String commandDisplayName,
                                          @WebParam(name = "rowNumber") int rowNumber, @WebParam(name = "parameterName") String parameterName){
        return workflowService.getCommandArguments(jobId, commandDisplayName, rowNumber , parameterName);
    }

    @WebMethod()
    public ReturnParameter[] getReturnParameters(@WebParam(name = "jobId") int jobId, @WebParam(name = "parameters") String[] parameters){
        return workflowService.getReturnParameters(jobId, parameters);
    }

    // Returns the UI-domain ReturnParameter rather than the ws.model type used by the other
    // methods, which is why the name is fully qualified.
    @WebMethod()
    public com.soltevo.wfa.ui.domain.workflow.ReturnParameter[] getWorkFlowReturnParameters(@WebParam(name = "workFlowId") int workFlowId){
        return workflowService.getWorkFlowReturnParameters(workFlowId);
    }

    @WebMethod
    public ReturnParameter[] previewWorkflow(@WebParam(name = "workflowId") int workflowId, @WebParam(name = "userInputsEqualsValues") String[] userInputsEqualsValues){
        return workflowService.previewWorkflow(workflowId, userInputsEqualsValues);
    }

    // Its transaction timeout is raised far above the default: 259200 seconds is 3 × 24 × 3600.
    @WebMethod
    @TransactionTimeout(259200) //3 days
    public JobStatus waitForCompletion(@WebParam(name = "jobId") Integer jobId){
        return workflowService.waitForCompletion(jobId);
    }

}
