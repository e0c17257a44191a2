/*
 * Converts workflow execution status from the engine's monitoring model or from the UI domain
 * model into a REST model that serializes to both XML and JSON. Each transform overload ignores
 * the receiving instance and fills a fresh object. Both overloads copy the scalar position,
 * command, error and status fields directly, then convert the nested breakpoint, progress and step
 * details when they are present. The phase comes from the DAO only when the execution id is
 * non-zero; an id of 0 always yields PLANNING.
 */
package com.soltevo.wfa.rs.workflow.execution.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;
import com.soltevo.wfa.engine.monitoring.model.Phase;
import com.soltevo.wfa.job.model.JobStatus;
import com.soltevo.wfa.rs.execution.model.Progress;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement(name = "workflowexecutionstatus")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "workflowExecutionStatus")
@Data
public class WorkflowExecutionStatus {

    @XmlElement(name = "currentRow")
    private int currentRow;
    @XmlElement(name = "currentColumn")
    private int currentColumn;
    @XmlElement(name = "currentCommand")
    private String currentCommand;
    @XmlElement(name = "currentCommandIndex")
    private int currentCommandIndex;
    @XmlElement(name = "currentArgumentInPreview")
    private String currentArgumentInPreview;
    @XmlElement(name = "errorMessage")
    private String errorMessage;
    @XmlElement(name = "status")
    private JobStatus status;
    @XmlElement(name = "phase")
    private Phase phase;
    /**
     * The JSON property name matches the XML wrapper name, so both formats expose the list as
     * "jobHistories".
     */
    @XmlElement(name = "jobHistory")
    @XmlElementWrapper(name = "jobHistories")
    @JsonProperty("jobHistories")
    private List<WorkFlowJobHistory> jobHistories;
    @XmlElement(name = "lastBreakpoint")
    private WorkflowExecutionBreakpoint lastBreakpoint;
    @XmlElement(name = "commandExecutionProgress")
    private Progress commandExecutionProgress;
    /**
     * Initialised to an empty list, so a source with null or empty step details still produces an
     * empty list here rather than null.
     */
    @XmlElement(name = "stepExecutionDetail")
    @XmlElementWrapper(name = "stepExecutionDetails")
    @JsonProperty("stepExecutionDetails")
    private List<StepExecutionDetail> stepExecutionDetails = new ArrayList<>();
    @XmlElement(name = "id")
    private int id;

    /**
     * Converts from the engine model; the result never has null job histories and looks up the
     * phase only for persisted executions.
     */
    public WorkflowExecutionStatus transform (
            com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionStatus workflowExecutionStatus,
            WorkflowMonitoringDao workflowMonitoringDao) {
        WorkflowExecutionStatus workflowExecutionStatusNew = new WorkflowExecutionStatus();
        workflowExecutionStatusNew.setId(workflowExecutionStatus.getId());
        workflowExecutionStatusNew.setCurrentRow(workflowExecutionStatus.getCurrentRow());
        workflowExecutionStatusNew.setCurrentColumn(workflowExecutionStatus.getCurrentColumn());
        workflowExecutionStatusNew.setCurrentCommand(workflowExecutionStatus.getCurrentCommand());
        workflowExecutionStatusNew.setCurrentCommandIndex(workflowExecutionStatus.getCurrentCommandIndex());
        workflowExecutionStatusNew.setCurrentArgumentInPreview(workflowExecutionStatus.getCurrentArgumentInPreview());
        workflowExecutionStatusNew.setErrorMessage(workflowExecutionStatus.getErrorMessage());
        workflowExecutionStatusNew.setStatus(workflowExecutionStatus.getStatus());
        // Job histories from the engine model are never copied; the result always carries an empty
        // list.
        workflowExecutionStatusNew.setJobHistories(Collections.emptyList());
        if (workflowExecutionStatus.getLastBreakpoint() != null) {
            // The breakpoint is delegated to the breakpoint model's own engine-model transform.
            workflowExecutionStatusNew.setLastBreakpoint(
                new WorkflowExecutionBreakpoint().transform(workflowExecutionStatus.getLastBreakpoint()));
        }
        if (workflowExecutionStatus.getCommandExecutionProgress() != null) {
            // A new Progress is built from the source's current, total, percentage and note, with
            // the percentage passed through Integer.valueOf.
            workflowExecutionStatusNew.setCommandExecutionProgress(
                new Progress(workflowExecutionStatus.getCommandExecutionProgress().getCurrent(),
                    workflowExecutionStatus.getCommandExecutionProgress().getTotal(),
                    Integer.valueOf(workflowExecutionStatus.getCommandExecutionProgress().getProgressPercentage()),
                    workflowExecutionStatus.getCommandExecutionProgress().getNote()));
        }
        // Only a non-empty source list replaces the default empty list; each element is converted
        // by the step model's own transform.
        if (workflowExecutionStatus.getStepExecutionDetails() != null
            && workflowExecutionStatus.getStepExecutionDetails().size() > 0) {
            workflowExecutionStatusNew.setStepExecutionDetails(
                workflowExecutionStatus.getStepExecutionDetails().stream()
                    .map(
                        stepExecutionDetail -> new StepExecutionDetail().transform(stepExecutionDetail))
                    .collect(Collectors.toList()));
        }
        // Id 0 is treated as an execution with no stored record, so PLANNING is set without a DAO
        // call. For example, id 0 gives PLANNING, while id 42 asks the DAO for the phase of status
        // 42.
        if (workflowExecutionStatus.getId() == 0) {
            workflowExecutionStatusNew.setPhase(Phase.PLANNING);
        }
        else {
            // Uses the id already copied onto the new object, which equals the source id.
            workflowExecutionStatusNew.setPhase(
                workflowMonitoringDao.getWorkflowExecutionJobPhaseByWorkflowExecutionStatusId(
                    workflowExecutionStatusNew.getId()));
        }
        return workflowExecutionStatusNew;
    }


    /**
     * Converts from the UI domain model, following the same steps as the engine overload except
     * for job histories, the breakpoint and step details.
     */
    public WorkflowExecutionStatus transform (
            com.soltevo.wfa.ui.domain.workflow.monitoring.WorkflowExecutionStatus workflowExecutionStatus,
            WorkflowMonitoringDao workflowMonitoringDao) {
        WorkflowExecutionStatus workflowExecutionStatusNew = new WorkflowExecutionStatus();
        workflowExecutionStatusNew.setId(workflowExecutionStatus.getId());
        workflowExecutionStatusNew.setCurrentRow(workflowExecutionStatus.getCurrentRow());
        workflowExecutionStatusNew.setCurrentColumn(workflowExecutionStatus.getCurrentColumn());
        workflowExecutionStatusNew.setCurrentCommand(workflowExecutionStatus.getCurrentCommand());
        workflowExecutionStatusNew.setCurrentCommandIndex(workflowExecutionStatus.getCurrentCommandIndex());
        workflowExecutionStatusNew.setCurrentArgumentInPreview(workflowExecutionStatus.getCurrentArgumentInPreview());
        workflowExecutionStatusNew.setErrorMessage(workflowExecutionStatus.getErrorMessage());
        workflowExecutionStatusNew.setStatus(workflowExecutionStatus.getStatus());
        // Unlike the engine overload, job histories are mapped when present, and a null or empty
        // source leaves the field null because it has no initial value.
        if (workflowExecutionStatus.getJobHistories() != null && !workflowExecutionStatus.getJobHistories().isEmpty()) {
            workflowExecutionStatusNew.setJobHistories(workflowExecutionStatus.getJobHistories().stream()
                .map(workflowJobHistory -> new WorkFlowJobHistory().transform(workflowJobHistory))
                .collect(Collectors.toList()));
        }
        if (workflowExecutionStatus.getLastBreakpoint() != null) {
            // The breakpoint is rebuilt from its display name and comment only.
            workflowExecutionStatusNew.setLastBreakpoint(
                new WorkflowExecutionBreakpoint(workflowExecutionStatus.getLastBreakpoint().getDisplayName(),
                    workflowExecutionStatus.getLastBreakpoint().getComment()));
        }
        if (workflowExecutionStatus.getCommandExecutionProgress() != null) {
            workflowExecutionStatusNew.setCommandExecutionProgress(
                new Progress(workflowExecutionStatus.getCommandExecutionProgress().getCurrent(),
                    workflowExecutionStatus.getCommandExecutionProgress().getTotal(),
                    Integer.valueOf(workflowExecutionStatus.getCommandExecutionProgress().getProgressPercentage()),
                    workflowExecutionStatus.getCommandExecutionProgress().getNote()));
        }
        if (workflowExecutionStatus.getStepExecutionDetails() != null
            && workflowExecutionStatus.getStepExecutionDetails().size() > 0) {
            // Each step is rebuilt from its row, column and the string form of its instance
            // status, so every source step must have a non-null execution instance status or
            // toString throws NullPointerException.
            workflowExecutionStatusNew.setStepExecutionDetails(
                workflowExecutionStatus.getStepExecutionDetails().stream()
                    .map(
                        stepExecutionDetail -> new StepExecutionDetail(stepExecutionDetail.getRowNumber(),
                            stepExecutionDetail.getColumnNumber(),
                            stepExecutionDetail.getExecutionInstanceStatus().toString()))
                    .collect(Collectors.toList()));
        }
        // Same rule as the engine overload: id 0 means PLANNING with no DAO call.
        if (workflowExecutionStatus.getId() == 0) {
            workflowExecutionStatusNew.setPhase(Phase.PLANNING);
        }
        else {
            // Reads the id from the source, which matches the id copied onto the new object.
            workflowExecutionStatusNew
                .setPhase(
                    workflowMonitoringDao.getWorkflowExecutionJobPhaseByWorkflowExecutionStatusId(
                        workflowExecutionStatus.getId()));
        }
        return workflowExecutionStatusNew;
    }
}
