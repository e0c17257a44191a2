/*
 * Describes one workflow execution for REST responses in XML or JSON. It holds the execution id,
 * workflow name, scheduled time, the user input values entered, a breakpoint comment, and the
 * definitions of those user inputs. It is a plain holder with no logic of its own; Lombok supplies
 * the accessors, equals, hashCode and toString.
 */
package com.soltevo.wfa.rs.workflow.execution.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.rs.model.KeyAndValuePair;
import com.soltevo.wfa.rs.workflow.detail.module.UserInputDetail;

import io.swagger.annotations.ApiModel;

import lombok.Data;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "workflow_execution_details")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "workflowExecutionDetailsRepresentation")
@Data
public class WorkflowExecutionDetailsRepresentation {
    @XmlElement(name = "workflowExecutionId")
    @JsonProperty(value = "workflowExecutionId")
    private int workflowExecutionId;

    @XmlElement(name = "workflowName")
    @JsonProperty(value = "workflowName")
    private String workflowName;

    @XmlElement(name = "scheduledFor")
    @JsonProperty(value = "scheduledFor")
    private Date scheduledFor;

    /**
     * In XML this is wrapped in a userInputValues element holding one userInputValue per pair.
     * JSON uses a single array named userInputValues.
     */
    @XmlElement(name = "userInputValue")
    @XmlElementWrapper(name = "userInputValues")
    @JsonProperty(value = "userInputValues")
    private List<KeyAndValuePair> userInputValues;

    @XmlElement(name = "breakpointComment")
    @JsonProperty(value = "breakpointComment")
    private String breakpointComment;

    @XmlElement(name = "userInputDefinition")
    @XmlElementWrapper(name = "userInputDefinitions")
    @JsonProperty(value = "userInputDefinitions")
    private List<UserInputDetail> userInputDefinitions;

    /**
     * Stores the given lists and Date by reference, so later changes the caller makes to them show
     * through this object.
     */
    public WorkflowExecutionDetailsRepresentation(int workflowExecutionId, String workflowName, Date scheduledFor, List<KeyAndValuePair> userInputValues, String breakpointComment, List<UserInputDetail> userInputDefinitions) {
        this.workflowExecutionId = workflowExecutionId;
        this.workflowName = workflowName;
        this.scheduledFor = scheduledFor;
        this.userInputValues = userInputValues;
        this.breakpointComment = breakpointComment;
        this.userInputDefinitions = userInputDefinitions;
    }

    /**
     * Lets JAXB and Jackson create an empty instance and fill its fields afterwards.
     */
    public WorkflowExecutionDetailsRepresentation() {
    }
}
