/*
 * Holds a flat, serializable snapshot of one workflow execution for REST responses, bound to XML
 * or JSON by JAXB and described for Swagger. The transform method reads a WorkflowExecution and
 * passes its values through the all-arguments constructor into a new instance, so callers need an
 * instance only to reach transform. The values are copied once and nothing is shared afterwards.
 */
package com.soltevo.wfa.rs.workflow.execution.model;

import com.soltevo.wfa.engine.monitoring.model.Phase;
import com.soltevo.wfa.engine.workflow.table.WorkflowExecution;
import com.soltevo.wfa.job.model.CronJobSchedule;
import com.soltevo.wfa.job.model.DelayedJobSchedule;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString from all fields; with FIELD
 * access, JAXB binds the public fields directly rather than through those accessors.
 */
@Data
@XmlRootElement(name = "workflowexecution")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel("WorkflowExecutionRepresentation")
public class WorkflowExecutionRepresentation {

    /**
     * Bound under its own field name, as no explicit element name is given.
     */
    @XmlElement
    public int id;
    @XmlElement(name = "workflowName")
    @ApiModelProperty("Name of the workflow.")
    public String workflowName;
    @XmlElement(name = "workflowId")
    @ApiModelProperty("Id of the workflow.")
    public int workflowId;
    @XmlElement(name = "startTime")
    @ApiModelProperty("Workflow start time.")
    public Long startTime;
    @XmlElement(name = "endTime")
    @ApiModelProperty("Workflow end time.")
    public Long endTime;
    @XmlElement(name = "nextPlannedExecution")
    @ApiModelProperty("Next planned exection time of workflow.")
    public Long nextPlannedExecution;
    @XmlElement(name = "jobStatus")
    @ApiModelProperty("Status of the workflow job.")
    public String jobStatus;
    /**
     * Serialized as whatever JAXB mapping the Phase type defines.
     */
    @XmlElement(name = "phase")
    public Phase phase;
    @XmlElement(name = "currentCommandIndex")
    @ApiModelProperty("Index of current command.")
    public Integer currentCommandIndex;
    @XmlElement(name = "commandsNumber")
    @ApiModelProperty("Number of commands.")
    public Integer commandsNumber;
    @XmlElement(name = "userName")
    @ApiModelProperty("Name of the user.")
    public String userName;
    @XmlElement(name = "created")
    @ApiModelProperty("creation date.")
    public Long created;

    @XmlElement(name = "scheduleType")
    @ApiModelProperty("Type of the schedule.")
    public String scheduleType;
    @XmlElement(name = "associationId")
    public Integer associationId;
    @XmlElement(name = "scheduleName")
    @ApiModelProperty("Name of the schedule.")
    public String scheduleName;
    @XmlElement(name = "workflowExecutionComment")
    public String workflowExecutionComment;
    @XmlElement(name = "latestStatusChange")
    public Long latestStatusChange;
    @XmlElement(name = "breakPointComment")
    public String breakPointComment;

    /**
     * Builds a new instance and ignores the state of the one it is called on. The source's status
     * and created must be non-null, because they are dereferenced to fill jobStatus and created; a
     * null in either throws NullPointerException.
     */
    public WorkflowExecutionRepresentation transform(WorkflowExecution workflowExecution) {
        // Stays null unless the schedule type is one that actually plans a future run.
        Long scheduleFor = null;
        // Compares against simple class names, so a scheduleType of "CronJobSchedule" keeps
        // nextPlannedExecution, while any other value, or null, leaves it null. Calling equals on
        // the constant string avoids a NullPointerException when scheduleType is null.
        if (DelayedJobSchedule.class.getSimpleName().equals(workflowExecution.scheduleType) 
                || CronJobSchedule.class.getSimpleName().equals(workflowExecution.scheduleType)) {
            scheduleFor = workflowExecution.nextPlannedExecution;
        }
            // The argument order must match the constructor's parameter order exactly. Several
            // neighbouring parameters share a type, such as the Long time values and the Integer
            // counters, so a swap would still compile but silently misplace values.
            WorkflowExecutionRepresentation workflowExecutionRepresentation = new WorkflowExecutionRepresentation(workflowExecution.id,
                    workflowExecution.workflowName, workflowExecution.workflowId, workflowExecution.startTime,
                    workflowExecution.endTime, scheduleFor, workflowExecution.status.toString(), workflowExecution.phase,
                    workflowExecution.currentCommandIndex, workflowExecution.commandsNumber, workflowExecution.userName,
                    workflowExecution.created.getTime(), workflowExecution.scheduleType,
                    workflowExecution.associationId, workflowExecution.scheduleName,
                    workflowExecution.workflowExecutionComment,
                    workflowExecution.latestStatusChange, workflowExecution.breakpointComment);
            return workflowExecutionRepresentation;
      
        
    }

    /**
     * Assigns every field from its argument without checks, so null wrappers pass straight
     * through.
     */
    public WorkflowExecutionRepresentation(int id, String workflowName, int workflowId, Long startTime, Long endTime,
            Long nextPlannedExecution, String jobStatus, Phase phase, Integer currentCommandIndex, Integer commandsNumber,
            String userName, Long created, String scheduleType, Integer associationId, String scheduleName, String workflowExecutionComment,
            Long latestStatusChange, String breakPointComment) {
        super();
        this.id = id;
        this.workflowName = workflowName;
        this.workflowId = workflowId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.nextPlannedExecution = nextPlannedExecution;
        this.jobStatus = jobStatus;
        this.phase = phase;
        this.currentCommandIndex = currentCommandIndex;
        this.commandsNumber = commandsNumber;
        this.userName = userName;
        this.created = created;
        this.scheduleType = scheduleType;
        this.associationId = associationId;
        this.scheduleName = scheduleName;
        this.workflowExecutionComment = workflowExecutionComment;
        this.latestStatusChange =latestStatusChange;
        this.breakPointComment = breakPointComment;
    }

    /**
     * JAXB needs a no-argument constructor to create instances when unmarshalling.
     */
    public WorkflowExecutionRepresentation() {
    }
}
