/*
 * Carries four workflow job settings, one flag and three integer limits, as a bean that JAXB
 * writes as a workflow_job_configuration XML element and Jackson writes as JSON. Each field is
 * published under its own name in both formats. Lombok generates the accessors, equality and the
 * empty constructor that deserialization uses.
 */
package com.soltevo.wfa.rs.system.model.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement(name = "workflow_job_configuration")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "workflowJobConfig")
@Data
@NoArgsConstructor
public class WorkflowJobConfig {

    @XmlElement(name = "allowOperatorsToApproveWorkflows")
    @JsonProperty("allowOperatorsToApproveWorkflows")
    private boolean allowOperatorsToApproveWorkflows;

    @XmlElement(name = "obsoleteInterval")
    @JsonProperty("obsoleteInterval")
    private int obsoleteInterval;

    @XmlElement(name = "finderMaxResults")
    @JsonProperty("finderMaxResults")
    private int finderMaxResults;

    @XmlElement(name = "workflowJobExecutionMaxRecords")
    @JsonProperty("workflowJobExecutionMaxRecords")
    private int workflowJobExecutionMaxRecords;

    /**
     * Fills every field in the order given. Because the three int parameters share a type,
     * swapping two of them at a call site still compiles.
     */
    public WorkflowJobConfig(boolean allowOperatorsToApproveWorkflows, int obsoleteInterval, int finderMaxResults, int workflowJobExecutionMaxRecords)
    {
        this.allowOperatorsToApproveWorkflows = allowOperatorsToApproveWorkflows;
        this.obsoleteInterval = obsoleteInterval;
        this.finderMaxResults = finderMaxResults;
        this.workflowJobExecutionMaxRecords = workflowJobExecutionMaxRecords;
    }
}
