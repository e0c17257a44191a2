/*
 * Workflow facade extending the generic entity contract over TabularWorkflow. It also works with
 * the UI-side Workflow model for reading, saving, cloning and exporting. It queries executions by
 * id, by date range or up to a result limit, and serves their results, status, details and log
 * texts. Workflows can be previewed before execution and checked for cyclic user inputs.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.engine.workflow.WorkflowHeader;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.ui.domain.ImmediateParentInfo;
import com.soltevo.wfa.ui.domain.workflow.UserInput;
import com.soltevo.wfa.ui.domain.workflow.Workflow;
import com.soltevo.wfa.ui.domain.workflow.WorkflowDisplaySettings;
import com.soltevo.wfa.ui.domain.workflow.monitoring.WorkflowExecutionDetails;
import com.soltevo.wfa.ui.domain.workflow.monitoring.WorkflowExecutionResult;
import com.soltevo.wfa.ui.domain.workflow.monitoring.WorkflowExecutionStatus;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;
import org.w3c.dom.Document;

@Local
@RemoteDestination
public interface ServerWorkflowFacade extends ServerBaseEntityFacade<TabularWorkflow>{

    Document getAllWorkflowHeadersXML();

    List<Workflow> getAllWorkflows();

    Workflow getWorkflow(int id);

    Workflow getWorkflowByUuid(String uuid);

    WorkflowHeader getWorkflowHeader(int id);

    List<WorkflowHeader> getAllRelevantChildWorkflowHeadersForAWorkflow(Workflow workflow);

    /**
     * resultLimit caps how many executions the returned document lists; the date-range variant
     * applies the same cap within fromDate to toDate.
     */
    Document getAllWorkflowExecutions(int resultLimit);

    Document getWorkflowExecutions(Date fromDate, Date toDate, int resultLimit);

    WorkflowExecutionResult getWorkflowExecutionResult(int executionId);

    Map<String, String> getWorkflowReturnParameters(int executionId);

    WorkflowExecutionStatus getWorkflowExecutionStatus(int executionId);

    WorkflowExecutionDetails getWorkflowExecutionDetails(int executionId);

    /**
     * Locates a log fragment by execution id, a row and column position, and execution result ids,
     * including one for a child workflow.
     */
    String getCommandLogFragment(int workflowExecutionId, int row, int col, int workflowExecutionResultId, int childWorkflowExecutionResultIdForLogs);

    String downloadExecutionLog(int executionId);

    String downloadPreviewLog();

    String downloadFinderLog();

    String downloadFilterLog();

    int saveWorkflow(Workflow workflow);

    /**
     * The byte[] overloads of save and save-as also carry an image along with the workflow.
     */
    int saveWorkflow(Workflow workflow, byte[] image);

    int saveWorkflowAs(Workflow workflow, String cloneName);

    int saveWorkflowAs(Workflow workflow, String cloneName, byte[] imageAsByte);

    int saveWorkflowDisplaySettings(WorkflowDisplaySettings workflowDisplaySettings, int id);

    void removeWorkflows(int[] ids);

    void removeWorkflows(int[] ids, boolean force);

    Workflow cloneWorkflow(int id);

    void checkForCyclicUserInputs(List<UserInput> userInputs);

    boolean canWorkflowBeMarkedNonReadyForProduction(Workflow workflow);

    String exportWorkflow(int id);

    /**
     * Builds a WorkflowExecutionResult for a workflow and a parameter map by name, as a preview.
     */
    WorkflowExecutionResult buildExecutionPlanForPreview(Workflow workflow, Map<String, String> parameters);

    /**
     * Overload taking the UI Workflow model instead of the TabularWorkflow type of the base
     * contract.
     */
    List<ImmediateParentInfo> saveEntityPreCheckVersion(Workflow workflow);
}
