/*
 * Local EJB contract for storing and reading workflow execution data. Execution results can be
 * added, updated and attached to an execution id, and execution status, job phase and progress can
 * be recorded and read back. Return parameters can be added to and read from a result. The
 * interface also covers paged result listing, listing of failed workflows, keyword search and
 * purging.
 */
package com.soltevo.wfa.engine.monitoring.dao;

import com.soltevo.wfa.common.entity.SearchResult;
import com.soltevo.wfa.engine.monitoring.dto.FailedWorkflowDto;
import com.soltevo.wfa.engine.monitoring.model.Phase;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionStatus;

import java.util.List;
import java.util.Map;

import javax.ejb.Local;

@Local
public interface WorkflowMonitoringDao {

    int addWorkflowExecutionResult(WorkflowExecutionResult workflowExecutionResult);

    void updateWorkflowExecutionResult(WorkflowExecutionResult workflowExecutionResult);

    void updateWorkflowExecutionStatus(WorkflowExecutionStatus workflowExecutionStatus);

    WorkflowExecutionResult getWorkflowExecutionResult(int workflowExecutionId);

    /**
     * Records the progress of the running command, as current and total, a progress percentage and
     * a free-text note, against the given workflow execution result.
     */
    void reportProgress(int workflowExecutionId, int workflowExecutionResultId, String current, String total, int progressPercentage, String note);

    WorkflowExecutionStatus getWorkflowExecutionStatus(int workflowExecutionId);

    /**
     * Looks up the status by both the execution id and a specific result id, unlike the single-id
     * lookup above.
     */
    WorkflowExecutionStatus getWorkflowExecutionStatusByResultId(int workflowExecutionId, int workflowExecutionResultId);

    void setWorkflowExecutionJobPhase(int workflowExecutionId, Phase phase);

    Phase getWorkflowExecutionJobPhaseByWorkflowExecutionStatusId(int workflowExecutionStatusId);

    /**
     * Paged read: firstResult is the offset and maxResults the page size of the returned window.
     */
    List<WorkflowExecutionResult> getAllWorkflowExecutionResultsForContentUpgrade(int firstResult, int maxResults);

    List<FailedWorkflowDto> getFailedWorkflows();

    List<SearchResult> search(String keyword);

    void purgeWorkflowExecutionResults(int limit);

    void addWorkflowReturnParameter(int workflowExecutionId, String parameterName, String parameterValue);

    /**
     * Sets the given workflow execution id on the result and, recursively, on its child results.
     */
    void setWorkflowExecutionIdInResult(int workflowExecutionId, WorkflowExecutionResult workflowExecutionResult);

    void setPlannedConsideringReservations(WorkflowExecutionResult workflowExecutionResult, boolean plannedConsideringReservation);

    void initializeCurrentCommandInWorkflowExecutionStatus(WorkflowExecutionResult workflowExecutionResult);

    /**
     * Returns return parameters keyed by name for one execution result; addWorkflowReturnParameter
     * instead writes them by workflow execution id.
     */
    Map<String, String> getReturnParameterOfExecutionResult (int workflowExecutionResultId);
}
