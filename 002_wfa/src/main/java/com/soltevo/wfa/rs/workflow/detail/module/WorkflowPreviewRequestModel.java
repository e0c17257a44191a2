/*
 * Holds a workflow's detail representation and a workflow input together as one request body; JAXB
 * reads and writes the fields directly, and Lombok generates accessors, equals, hashCode and
 * toString.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

import com.soltevo.wfa.rs.workflow.model.WorkflowInput;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement(name = "workflowPreviewRequestModel")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "workflowPreviewRequestModel")
@Data
@NoArgsConstructor
public class WorkflowPreviewRequestModel {
    @XmlElement
    private WorkflowDetailRepresentation workflowDetailRepresentation;
    @XmlElement
    private WorkflowInput workflowInput;

    /**
     * Stores both references as given, with no copy and no null check.
     */
    public WorkflowPreviewRequestModel(WorkflowDetailRepresentation workflowDetailRepresentation,
            WorkflowInput workflowInput) {
        this.workflowDetailRepresentation = workflowDetailRepresentation;
        this.workflowInput = workflowInput;
    }
}
