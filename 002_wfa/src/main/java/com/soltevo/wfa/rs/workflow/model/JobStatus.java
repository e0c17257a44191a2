/*
 * Holds the status report of one job execution. JAXB writes it to XML through field access and
 * Jackson writes it to JSON. Lombok generates its accessors, equality and both constructors. Two
 * key/value lists carry the job's user inputs and returned values, and a nested element carries
 * its progress.
 */
package com.soltevo.wfa.rs.workflow.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.rs.model.KeyAndValuePair;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "jobStatus")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class JobStatus {

    @ApiModelProperty(value = "Status of the job. Possible values are: SCHEDULED, PENDING, EXECUTING, COMPLETED, FAILED, ABORTING, CANCELED, OBSOLETE, PAUSED, PLANNING, PARTIALLY_SUCCESSFUL.")
    private String jobStatus;
    
    @ApiModelProperty(value = "Error message if any (if the job execution failed).")
    private String errorMessage;

    private String jobType;

    @ApiModelProperty(value = "Schedule type, e.g. Cron, Daily, Delayed, Immediate and Recurring.")
    private String scheduleType;
    
    @ApiModelProperty(value = "Name of the schedule.")
    private String scheduleName;
    
    @ApiModelProperty(value = "Instance Id of the schedule.")
    private Integer scheduleInstanceId;
    
    @ApiModelProperty(value = "Actual start time of job execution.")
    private String startTime;
    
    @ApiModelProperty(value = "Actual time when the job execution completed.")
    private String endTime;
    
    @ApiModelProperty(value = "Planned time for job execution.")
    private String plannedExecutionTime;
    
    @ApiModelProperty(value = "Comment supplied by the client while executing the job.")
    private String comment;

    private String phase;

    @ApiModelProperty(value = "User who submitted the job.")
    private String submittedBy;
    
    /**
     * JSON names this list userInputValues to match the XML wrapper, while in XML each item is a
     * userInputEntry element.
     */
    @XmlElement(name = "userInputEntry")
    @XmlElementWrapper(name = "userInputValues")
    @JsonProperty(value = "userInputValues")
    private List<KeyAndValuePair> userInputs;

    /**
     * In XML the wrapper and each item share the name returnParameters, so each item sits one
     * level inside an element of the same name.
     */
    @XmlElement(name = "returnParameters")
    @XmlElementWrapper(name = "returnParameters")
    @JsonProperty(value = "returnParameters")
    private List<KeyAndValuePair> returnParameters;

    @XmlElement(name = "workflow-execution-progress")
    private WorkflowExecutionProgress workflowExecutionProgress;

}
