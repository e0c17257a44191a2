/*
 * Reports an acquisition job's status, timing, error and next planned run to REST clients, as a
 * bean with no logic. Times come both as text and as numeric stamps.
 */
package com.soltevo.wfa.rs.datasource.model;

import com.soltevo.wfa.job.model.JobStatus;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * Status of an acquisition job run, with the next planned run.
 */
@XmlRootElement(name = "acquisitionJobStatus")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "acquisitionJobStatus")
@Data
public class AcquisitionJobStatus {

    @XmlElement
    @ApiModelProperty(value = "Status of the job.")
    private JobStatus status;

    @XmlElement
    @ApiModelProperty(value = "Start time of the job.")
    private String startTime;

    /**
     * Primitive long written next to the text startTime; it reads as 0 when never set.
     */
    @XmlElement
    private long startTimeStamp;

    /**
     * Whole seconds in an int, 0 when unset.
     */
    @XmlElement
    @ApiModelProperty(value = "Duration of the job in seconds.")
    private int duration;

    @XmlElement
    @ApiModelProperty(value = "Error message of a failed job.")
    private String errorMessage;

    @XmlElement
    @ApiModelProperty(value = "Next planned run of the job.")
    private String plannedExecution;

    /**
     * Numeric companion of the text plannedExecution, in the same way as startTimeStamp; 0 when
     * unset.
     */
    @XmlElement
    private long plannedExecutionTimeStamp;

    @XmlElement
    @ApiModelProperty(value = "Schedule type of the job.")
    private String scheduleType;
}
