/*
 * Describes one step of a workflow as a mutable bean: which CommandDefinition runs, the alias for
 * the step, and whether to pause before it, under what ExecutionCondition and with what comment.
 * It can also hold an optional nested child Workflow. It declares no equals, hashCode or toString,
 * so instances compare and hash by identity, which is also how Workflow.equals ends up matching
 * its command lists.
 */
package com.soltevo.wfa.ui.domain.workflow;

import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.engine.workflow.simple.ExecutionCondition;

import javax.xml.bind.annotation.XmlType;

/**
 * This class defines an instance of a command in a workflow. Note that this class does not define the actual command to be executed, this detail is defined in the commandDefinition field.
 *
 */
@XmlType(namespace="com.soltevo.wfa.ui.domain.workflow")
public class WorkflowCommand {

    private int id;
    private String uuid;
    private CommandDefinition commandDefinition;
    private String commandAlias;
    private boolean breakpointBeforeCommand;
    private String breakpointComment;
    /**
     * Stored independently of breakpointBeforeCommand; this class does not tie the two together.
     */
    private ExecutionCondition breakpointCondition;
    /**
     * A child Workflow may hold commands with further children, and nothing here limits the
     * nesting depth.
     */
    private Workflow childWorkflow;
    /**
     * Starts false and only setCompatible changes it; nothing in this class computes it.
     */
    private boolean compatible = false;

    public void setCompatible (boolean compatible) {
        this.compatible = compatible;
    }

    public boolean isCompatible() {
        return this.compatible;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public CommandDefinition getCommandDefinition() {
        return commandDefinition;
    }

    public void setCommandDefinition(CommandDefinition commandDefinition) {
        this.commandDefinition = commandDefinition;
    }

    public String getCommandAlias() {
        return commandAlias;
    }

    public void setCommandAlias(String commandAlias) {
        this.commandAlias = commandAlias;
    }

    public boolean isBreakpointBeforeCommand() {
        return breakpointBeforeCommand;
    }

    public void setBreakpointBeforeCommand(boolean breakpointBeforeCommand) {
        this.breakpointBeforeCommand = breakpointBeforeCommand;
    }

    public String getBreakpointComment() {
        return breakpointComment;
    }

    public void setBreakpointComment(String breakpointComment) {
        this.breakpointComment = breakpointComment;
    }

    public Workflow getChildWorkflow() {
        return childWorkflow;
    }

    public void setChildWorkflow(Workflow childWorkflow) {
        this.childWorkflow = childWorkflow;
    }

    public void setBreakpointCondition(ExecutionCondition executionCondition) {
        this.breakpointCondition = executionCondition;
    }

    public ExecutionCondition getBreakpointCondition() {
        return breakpointCondition;
    }
}
