package com.soltevo.wfa.engine.monitoring.dao;

import com.soltevo.wfa.common.entity.SearchResult;
import com.soltevo.wfa.engine.monitoring.dto.FailedWorkflowDto;
import com.soltevo.wfa.engine.monitoring.model.Phase;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionStatus;

import java.util.List;
import java.util.Map;

import javax.ejb.Local;

/**
 * Local EJB view for storing and querying workflow execution results, their status, job phase,
 * progress reports and workflow return parameters.
 */
@Local
public interface WorkflowMonitoringDao {

    int addWorkflowExecutionResult(WorkflowExecutionResult workflowExecutionResult);

    void updateWorkflowExecutionResult(WorkflowExecutionResult workflowExecutionResult);

    void updateWorkflowExecutionStatus(WorkflowExecutionStatus workflowExecutionStatus);

    WorkflowExecutionResult getWorkflowExecutionResult(int workflowExecutionResultId);

    /**
     * Records the progress of the running command, as current and total, a progress percentage and
     * a free-text note, against the given workflow execution result.
     */
    void reportProgress(int workflowExecutionId, int workflowExecutionResultId, String current, String total, int progressPercentage, String note);

    WorkflowExecutionStatus getWorkflowExecutionStatus(int executionResultId);

    WorkflowExecutionStatus getWorkflowExecutionStatusByResultId(int workflowId, int workflowExecutionResultId);

    void setWorkflowExecutionJobPhase(int workflowExecutionStatusId, Phase phase);

    Phase getWorkflowExecutionJobPhaseByWorkflowExecutionStatusId(int workflowExecutionStatusId);

    List<WorkflowExecutionResult> getAllWorkflowExecutionResultsForContentUpgrade(int firstResult, int maxResults);

    List<FailedWorkflowDto> getFailedWorkflows();

    List<SearchResult> search(String keyword);

    void purgeWorkflowExecutionResults(int limit);

    void addWorkflowReturnParameter(int workflowExecutionResultId, String parameterName, String parameterValue);

    /**
     * Links an existing execution status to the given result. Both must already exist.
     */
    void setWorkflowExecutionIdInResult(int workflowExecutionStatusId, WorkflowExecutionResult workflowExecutionResult);

    void setPlannedConsideringReservations(WorkflowExecutionResult workflowExecutionResult, boolean plannedConsideringReservation);

    void initializeCurrentCommandInWorkflowExecutionStatus(WorkflowExecutionResult workflowExecutionResult);

    Map<String, String> getReturnParameterOfExecutionResult (int workflowExecutionResultId);
}
