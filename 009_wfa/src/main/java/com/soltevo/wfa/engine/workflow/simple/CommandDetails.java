/*
 * Describes one command step of a workflow as a JPA entity that is also bound to XML. It holds a
 * description, an optional execution condition, an ordered list of mapped objects, further
 * parameter values, a reference to the workflow command it runs and a failure strategy that starts
 * as ABORT. The lookup methods scan these lists linearly and return the first match or null.
 * equals and hashCode cover the same content fields and leave out id, so two copies with equal
 * content compare equal whether saved or not.
 */
package com.soltevo.wfa.engine.workflow.simple;

import com.soltevo.wfa.engine.workflow.table.ExecutionConditionFunctionNamesBridge;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.FieldBridge;
import org.hibernate.search.annotations.IndexedEmbedded;


@Entity
@Table(catalog = "wfa", name = "workflow_command_details")
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class CommandDetails {

    /**
     * Not written to XML, so commands read from XML carry id 0 until persisted.
     */
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    /**
     * Has no mapping annotations, so field access maps it as a plain column and XML element.
     */
    private String description;

    /**
     * Owned one-to-one and cascaded. For search it is indexed as a single field produced by the
     * bridge class.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "workflow_execution_condition_id")
    @XmlElement(name = "execution-condition")
    @Field
    @FieldBridge(impl=ExecutionConditionFunctionNamesBridge.class)
    private ExecutionCondition executionCondition;

    /**
     * The position column stores each list index, so the order of mapped objects survives a save
     * and reload. The list is loaded eagerly with a separate select.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @Fetch(FetchMode.SELECT)
    @JoinColumn(name = "workflow_command_details_id", referencedColumnName = "id")
    @IndexColumn(name = "position")
    @XmlElement(name = "command-mapped-object")
    @XmlElementWrapper(name = "command-mapped-objects")
    @IndexedEmbedded
    private List<CommandMappedObject> commandMappedObjects = new ArrayList<>();

    /**
     * Has no index column, so no position column records the order of these values between saves.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "workflow_command_details_id", referencedColumnName = "id")
    @XmlElement(name = "command-parameter-value")
    @XmlElementWrapper(name = "other-parameters")
    @IndexedEmbedded
    private List<CommandParameterValue> otherParameters = new ArrayList<>();

    /**
     * In XML only the ID of a workflow command defined elsewhere in the document is written, so
     * that command must be marshalled with its XmlID as well.
     */
    @ManyToOne
    @JoinColumn(name = "workflow_command_id")
    @XmlElement(name = "workflow-command")
    @XmlIDREF
    private WorkflowCommand workflowCommand;

    /**
     * Stored by enum constant name, so renaming a FailureStrategy constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    @XmlAttribute
    private FailureStrategy failureStrategy = FailureStrategy.ABORT;

    public CommandDetails() {
    }

    public CommandDetails(WorkflowCommand workflowCommand) {
        this.workflowCommand = workflowCommand;
    }

    /**
     * Matches on objectName in list order; a mapped object with a null objectName throws
     * NullPointerException.
     */
    public CommandMappedObject getCommandMappedObjectByObjectName(String objectName) {
        for (CommandMappedObject commandMappedObject : commandMappedObjects) {
            if (commandMappedObject.getObjectName().equals(objectName)) {
                return commandMappedObject;
            }
        }
        return null;
    }

    /**
     * Reaches the name through each value's parameter definition; a null definition or name throws
     * NullPointerException.
     */
    public CommandParameterValue getOtherParameterByName(String otherParameterName) {
        for (CommandParameterValue otherParameter : otherParameters) {
            if (otherParameter.getParameterDefinition().getName().equals(otherParameterName)) {
                return otherParameter;
            }
        }
        return null;
    }

    /**
     * Same scan as the name lookup, but compares the definition's uuid.
     */
    public CommandParameterValue getOtherParameterByUuid(String uuid) {
        for (CommandParameterValue otherParameter : otherParameters) {
            if (otherParameter.getParameterDefinition().getUuid().equals(uuid)) {
                return otherParameter;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so an instance of a subclass never equals a
        // CommandDetails.
        if (o == null || getClass() != o.getClass()) return false;

        CommandDetails that = (CommandDetails) o;

        // Lists compare element by element in order, so the same mapped objects in another order
        // are not equal.
        if (commandMappedObjects != null ? !commandMappedObjects.equals(that.commandMappedObjects) : that.commandMappedObjects != null)
            return false;
        if (description != null ? !description.equals(that.description) : that.description != null) return false;
        if (executionCondition != null ? !executionCondition.equals(that.executionCondition) : that.executionCondition != null)
            return false;
        if (failureStrategy != that.failureStrategy) return false;
        if (otherParameters != null ? !otherParameters.equals(that.otherParameters) : that.otherParameters != null)
            return false;
        if (workflowCommand != null ? !workflowCommand.equals(that.workflowCommand) : that.workflowCommand != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds each field in with the usual factor 31, using 0 for null, over the same fields as
        // equals.
        int result = description != null ? description.hashCode() : 0;
        result = 31 * result + (executionCondition != null ? executionCondition.hashCode() : 0);
        result = 31 * result + (commandMappedObjects != null ? commandMappedObjects.hashCode() : 0);
        result = 31 * result + (otherParameters != null ? otherParameters.hashCode() : 0);
        result = 31 * result + (workflowCommand != null ? workflowCommand.hashCode() : 0);
        result = 31 * result + (failureStrategy != null ? failureStrategy.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "CommandDetails{" +
                "description='" + description + '\'' +
                ", executionCondition=" + executionCondition +
                ", commandMappedObjects=" + commandMappedObjects +
                ", otherParameters=" + otherParameters +
                ", workflowCommand=" + workflowCommand +
                ", failureStrategy=" + failureStrategy +
                ", id=" + id +
                '}';
    }

    /**
     * Follows the command to its command definition; throws NullPointerException when no workflow
     * command is set, as after the no-arg constructor.
     */
    public String getCommandUuid() {
        return workflowCommand.getCommandDefinition().getUuid();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ExecutionCondition getExecutionCondition() {
        return executionCondition;
    }

    public void setExecutionCondition(ExecutionCondition executionCondition) {
        this.executionCondition = executionCondition;
    }

    public List<CommandMappedObject> getCommandMappedObjects() {
        return commandMappedObjects;
    }

    public void setCommandMappedObjects(List<CommandMappedObject> commandMappedObjects) {
        this.commandMappedObjects = commandMappedObjects;
    }

    public List<CommandParameterValue> getOtherParameters() {
        return otherParameters;
    }

    public void setOtherParameters(List<CommandParameterValue> otherParameters) {
        this.otherParameters = otherParameters;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    public WorkflowCommand getWorkflowCommand() {
        return workflowCommand;
    }

    public void setWorkflowCommand(WorkflowCommand workflowCommand) {
        this.workflowCommand = workflowCommand;
    }

    public FailureStrategy getFailureStrategy() {
        return failureStrategy;
    }

    public void setFailureStrategy(FailureStrategy failureStrategy) {
        this.failureStrategy = failureStrategy;
    }
}
