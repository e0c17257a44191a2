/*
 * A persistent, XML-serializable entry for one command in a workflow. It holds a reference to a
 * CommandDefinition plus an optional alias, breakpoint settings and an optional child workflow.
 * The definition and the child workflow are written to XML as ID references, and uuid is the ID
 * that other elements use to point at this command. getCommandAlias falls back to the definition's
 * display name when no alias is set. equals and hashCode cover six persisted settings and leave
 * out id, uuid and the in-memory compatible flag.
 */
package com.soltevo.wfa.engine.workflow.simple;

import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.common.entity.FunctionNameAnalyzer;
import com.soltevo.wfa.engine.workflow.table.ExecutionConditionFunctionNamesBridge;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.search.annotations.Analyzer;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.FieldBridge;
import org.hibernate.search.annotations.IndexedEmbedded;

/**
 * A CommandDefinition together with a number of settings.
 *
 */
@Entity
@Table(catalog = "wfa")
@XmlType
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@XmlAccessorType(XmlAccessType.FIELD)
public class WorkflowCommand {
    /**
     * Generated on insert, hidden from XML and not part of equality.
     */
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    /**
     * Many commands may point at the same definition. XmlIDREF writes only its ID, so the
     * definition itself is serialized elsewhere in the document.
     */
    @ManyToOne
    @JoinColumn(name = "command_definition_id")
    @XmlElement(name = "command-definition")
    @XmlIDREF
    @IndexedEmbedded
    private CommandDefinition commandDefinition;

    /**
     * May be null. The getter then falls back to the definition's display name, but equals,
     * hashCode and toString use this raw value.
     */
    @XmlAttribute
    private String commandAlias;

    /**
     * Stored in a column declared as bool. No constructor sets it, so it starts as false.
     */
    @Column(columnDefinition = "bool")
    @XmlAttribute
    private boolean breakpointBeforeCommand;

    @XmlAttribute
    @Field(analyzer = @Analyzer(impl = FunctionNameAnalyzer.class))
    private String breakpointComment;

    /**
     * Indexed through ExecutionConditionFunctionNamesBridge rather than embedded. It starts as a
     * new AlwaysCondition that neither constructor replaces, and cascade ALL saves it with the
     * command.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "breakpoint_execution_condition_id")
    @XmlElement(name = "execution-condition")
    @Field
    @FieldBridge(impl = ExecutionConditionFunctionNamesBridge.class)
    private ExecutionCondition breakpointCondition = new AlwaysCondition();

    /**
     * Serves as the XmlID that XmlIDREF fields elsewhere resolve against. equals ignores it, so
     * two commands with different uuids can still be equal.
     */
    @XmlAttribute
    @XmlID
    private String uuid;

    /**
     * Neither persisted nor serialized and left out of equals and hashCode. It is false after each
     * load or unmarshal until setCompatible changes it.
     */
    @XmlTransient
    @Transient
    private boolean compatible = false;

    /**
     * Written as an XML attribute holding the referenced workflow's ID. It is null when the
     * command has no child workflow.
     */
    @ManyToOne
    @JoinColumn(name = "child_workflow_id")
    @XmlAttribute(name = "child-workflow")
    @XmlIDREF
    private TabularWorkflow childWorkflow;

    /**
     * Default constructor used for Hibernate
     */
    public WorkflowCommand() {

    }

    /**
     * Creates a new WorkflowCommand with the given {@link com.soltevo.wfa.command.model.CommandDefinition} and alias.
     * @param commandAlias - command alias, user defined name for this command
     * @param commandDefinition - a command definition to be referred to
     */
    public WorkflowCommand(String commandAlias, CommandDefinition commandDefinition) {
        this.commandAlias = commandAlias;
        this.commandDefinition = commandDefinition;
    }

    /**
     * Creates a new WorkflowCommand with a given {@link com.soltevo.wfa.command.model.CommandDefinition}.
     * @param commandDefinition - a command definition to be referred to
     *
     */
    public WorkflowCommand(CommandDefinition commandDefinition) {
        this.commandDefinition = commandDefinition;
    }

    public CommandDefinition getCommandDefinition() {
        return commandDefinition;
    }

    public void setCommandDefinition(CommandDefinition commandDefinition) {
        this.commandDefinition = commandDefinition;
    }

    public String getCommandAlias() {
        // For example, with a null alias and a definition whose display name is "Create volume",
        // this returns "Create volume" while the field stays null. If both the alias and
        // commandDefinition are null, this throws a NullPointerException.
        return commandAlias != null ? commandAlias : commandDefinition.getDisplayName();
    }

    public void setCommandAlias(String commandAlias) {
        this.commandAlias = commandAlias;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public TabularWorkflow getChildWorkflow() {
        return childWorkflow;
    }

    public void setChildWorkflow(TabularWorkflow childWorkflow) {
        this.childWorkflow = childWorkflow;
    }

    public void setCompatible(boolean compatible) {
        this.compatible = compatible;
    }

    public boolean isCompatible() {
        return compatible;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * An execution condition for the workflow breakpoint.
     */
    public ExecutionCondition getBreakpointCondition() {
        return breakpointCondition;
    }

    /**
     * Sets an execution condition for this workflow breakpoint.
     */
    public void setBreakpointCondition(ExecutionCondition breakpointCondition) {
        this.breakpointCondition = breakpointCondition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        WorkflowCommand that = (WorkflowCommand) o;

        // Compares the same six fields as hashCode, each null-safely. A command with a null alias
        // is not equal to one whose alias is set to the definition's display name, even though
        // getCommandAlias returns the same text for both.
        if (breakpointBeforeCommand != that.breakpointBeforeCommand) {
            return false;
        }
        if (breakpointComment != null ? !breakpointComment.equals(that.breakpointComment) : that.breakpointComment != null) {
            return false;
        }
        if (childWorkflow != null ? !childWorkflow.equals(that.childWorkflow) : that.childWorkflow != null) {
            return false;
        }
        if (commandAlias != null ? !commandAlias.equals(that.commandAlias) : that.commandAlias != null) {
            return false;
        }
        if (commandDefinition != null ? !commandDefinition.equals(that.commandDefinition) : that.commandDefinition != null) {
            return false;
        }
        if (breakpointCondition != null ? !breakpointCondition.equals(that.breakpointCondition) : that.breakpointCondition != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same six fields as equals, with the boolean adding 1 or 0 and each null
        // counting as 0.
        int result = commandDefinition != null ? commandDefinition.hashCode() : 0;
        result = 31 * result + (commandAlias != null ? commandAlias.hashCode() : 0);
        result = 31 * result + (breakpointBeforeCommand ? 1 : 0);
        result = 31 * result + (breakpointComment != null ? breakpointComment.hashCode() : 0);
        result = 31 * result + (childWorkflow != null ? childWorkflow.hashCode() : 0);
        result = 31 * result + (breakpointCondition != null ? breakpointCondition.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints the raw alias, so an unset alias appears as 'null' rather than the display-name
        // fallback.
        return "WorkflowCommand{" +
                "id=" + id +
                ", commandDefinition=" + commandDefinition +
                ", commandAlias='" + commandAlias + '\'' +
                ", breakpointBeforeCommand=" + breakpointBeforeCommand +
                ", breakpointComment='" + breakpointComment + '\'' +
                ", childWorkflow=" + childWorkflow +
                ", breakpointCondition=" + breakpointCondition +
                '}';
    }
}
