/*
 * Holds a snapshot of a running workflow for XML and JSON responses: the name of the command being
 * executed, its index, the total command count, and that command's own Progress. Lombok generates
 * the accessors and both constructors.
 */
package com.soltevo.wfa.rs.workflow.model;

import com.soltevo.wfa.rs.execution.model.Progress;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * With field access, JAXB reads the fields directly, so the XmlElement names below set the XML
 * names, and any null field is left out of the output.
 */
@XmlRootElement(name = "workflow-execution-progress")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel("workflowExecutionProgress")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class WorkflowExecutionProgress {
    
    /**
     * Name of the executed command.
     */
    @XmlElement(name = "current-command")
    private String currentCommand;

    /**
     * Index of the current command.
     */
    @XmlElement(name = "current-command-index")
    private Integer currentCommandIndex;

    /**
     * Overall commands number.
     */
    @XmlElement(name = "commands-number")
    private Integer commandsNumber;
    
    /**
     * Progress of the current command.
     */
    @XmlElement(name = "command-execution-progress")
    private Progress commandExecutionProgress;

}
