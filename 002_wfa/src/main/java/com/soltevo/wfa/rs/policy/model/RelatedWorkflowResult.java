/*
 * Wraps the names of workflows that reference a policy so they serialize as one document, with
 * Lombok supplying accessors and both constructors.
 */
package com.soltevo.wfa.rs.policy.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * POJO class to store list of Workflow names which have references to the policy.
 */

@XmlRootElement(name = "relatedWorkflow")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@NoArgsConstructor
@AllArgsConstructor
@ApiModel("relatedWorkflow")
public class RelatedWorkflowResult {

    /**
     * XML nests each name as a relatedWorkflow element inside a relatedWorkflows wrapper, and JSON
     * exposes the same list as relatedWorkflows.
     */
    @XmlElement(name = "relatedWorkflow")
    @XmlElementWrapper(name = "relatedWorkflows")
    @JsonProperty("relatedWorkflows")
    private List<String> relatedWorkflows;

}
