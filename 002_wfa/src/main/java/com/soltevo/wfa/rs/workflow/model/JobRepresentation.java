/*
 * Represents a job as the XML root element job, with its id, workflow, status and RESTEasy link
 * discovery data.
 */
package com.soltevo.wfa.rs.workflow.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jboss.resteasy.links.RESTServiceDiscovery;

@XmlRootElement(name = "job")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "jobRepresentation")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class JobRepresentation {

    /**
     * Written as an XML attribute of job; it is a wrapper Integer, so it may be null.
     */
    @XmlAttribute
    @ApiModelProperty("Id of the job.")
    private Integer jobId;

    @XmlElement
    @ApiModelProperty("The workflow the job runs.")
    private WorkflowRepresentation workflow;

    @XmlElement
    @ApiModelProperty("Status of the job.")
    private JobStatus jobStatus;

    /**
     * RESTEasy discovery links, carried in XML through XmlElementRef but left out of JSON by
     * JsonIgnore.
     */
    @XmlElementRef
    @JsonIgnore
    private RESTServiceDiscovery rest;

    /**
     * Sets the three data fields and leaves rest null.
     */
    public JobRepresentation(Integer jobId, WorkflowRepresentation workflow, JobStatus jobStatus) {
        this.jobId = jobId;
        this.workflow = workflow;
        this.jobStatus = jobStatus;
    }
}
