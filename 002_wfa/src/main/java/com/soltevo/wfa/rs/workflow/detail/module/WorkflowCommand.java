/*
 * Describes one command step inside a workflow, serialised to XML and JSON and given Lombok
 * accessors and constructors. It carries the command definition and alias, breakpoint settings,
 * and an optional nested workflow, which makes a command tree possible.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

import com.soltevo.wfa.rs.command.model.CommandDefinition;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "workflowCommand")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WorkflowCommand {
    /**
     * A primitive int, so it reads 0 when no id element is present.
     */
    @XmlElement
    private int id;

    @XmlElement(name = "uuid")
    private String uuid;

    @XmlElement(name = "commandDefinition")
    private CommandDefinition commandDefinition;

    @XmlElement(name = "commandAlias")
    private String commandAlias;

    // is this command's breakpoint enabled? if so break before this command
    @XmlElement(name = "breakpointBeforeCommand")
    private boolean breakpointBeforeCommand;

    /**
     * Comment and condition go with the breakpoint flag; the flag alone decides whether the
     * breakpoint is enabled.
     */
    @XmlElement(name = "breakpointComment")
    private String breakpointComment;

    @XmlElement(name = "breakpointCondition")
    private ExecutionCondition breakpointCondition; 

    // this is null if there is no child
    @XmlElement(name = "childWorkflow")
    private WorkflowDetailRepresentation childWorkflow;

    /**
     * A primitive boolean, so an absent element unmarshals as false.
     */
    @XmlElement(name = "compatible")
    private boolean compatible;
}
