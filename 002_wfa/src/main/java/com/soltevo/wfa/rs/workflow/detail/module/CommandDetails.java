/*
 * Describes one command step of a workflow for REST responses: its description, execution
 * condition, mapped objects, extra parameters, the command with its alias, and the failure
 * strategy. JAXB reads the fields directly, and Lombok's @Data supplies accessors, equals,
 * hashCode and toString.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.engine.workflow.simple.FailureStrategy;

import io.swagger.annotations.ApiModel;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel("commandDetails")
public class CommandDetails {
    
    @XmlElement
    private int id;
    @XmlElement(name = "description")
    private String description;
    /**
     * In XML this element is named executionCondition_commandDetails rather than after the field.
     */
    @XmlElement(name = "executionCondition_commandDetails")
    private ExecutionCondition executionCondition;
    
    /**
     * In XML each entry is a commandMappedObject element inside one commandMappedObjects wrapper,
     * and JSON uses the plural name for the array. The empty default list lets an instance built
     * with the no-argument constructor be filled without a null check.
     */
    @XmlElement(name = "commandMappedObject")
    @XmlElementWrapper(name = "commandMappedObjects")
    @JsonProperty("commandMappedObjects")
    private List<CommandMappedObject> commandMappedObjects = new ArrayList<>();
    
    /**
     * Serialized the same way: otherParameter elements inside an otherParameters wrapper, and an
     * otherParameters array in JSON.
     */
    @XmlElement(name = "otherParameter")
    @XmlElementWrapper(name = "otherParameters")
    @JsonProperty("otherParameters")
    private List<CommandParameterValue> otherParameters = new ArrayList<>();
    
    @XmlElement(name = "workflowCommand")
    private WorkflowCommand workflowCommand;
    @XmlElement(name = "workflowCommandAlias")
    private String workflowCommandAlias;
    @XmlElement(name = "failureStrategy")
    private FailureStrategy failureStrategy;
    
    public CommandDetails(){}
    
    /**
     * Stores the given lists as passed, so a null argument replaces the empty default list.
     */
    public CommandDetails(int id, String description, ExecutionCondition executionCondition,
                          List<CommandMappedObject> commandMappedObjects, List<CommandParameterValue> otherParameters,
                          WorkflowCommand workflowCommand, String workflowCommandAlias, FailureStrategy failureStrategy) {
        this.id = id;
        this.description = description;
        this.executionCondition = executionCondition;
        this.commandMappedObjects = commandMappedObjects;
        this.otherParameters = otherParameters;
        this.workflowCommand = workflowCommand;
        this.workflowCommandAlias = workflowCommandAlias;
        this.failureStrategy = failureStrategy;
    }
}
