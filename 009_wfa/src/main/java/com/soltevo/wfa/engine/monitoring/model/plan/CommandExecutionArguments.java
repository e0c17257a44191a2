/*
 * Describes one command's entry in an execution plan as a Serializable value: definition
 * identifier, row and column, alias, arguments, breakpoint flag, failure strategy, instance
 * status, reservation id and a child workflow result link. Hibernate Search indexes the argument
 * map through the built-in map bridge and the standard analyzer. The child result is carried
 * across serialization only as its Integer id, because the object reference is transient. Equality
 * and hashing cover every field except that reference.
 */
package com.soltevo.wfa.engine.monitoring.model.plan;

import com.soltevo.wfa.command.execution.instance.ExecutionInstanceStatus;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.engine.workflow.simple.FailureStrategy;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.hibernate.search.annotations.Analyzer;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.FieldBridge;
import org.hibernate.search.bridge.builtin.impl.BuiltinMapBridge;

/**
 * Contains information of a specific command execution in the plan.
 */

public class CommandExecutionArguments implements Serializable {
    /**
     * Fixed, so that serialized forms stay readable as long as the class changes compatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Holds the command definition identifier; both the Uuid and the deprecated Name accessors
     * read and write this one field.
     */
    private String commandDefinitionName;
    private int rowNumber;
    private int columnNumber;
    private String commandAlias;
    /**
     * Defaults to a TreeMap, so iteration, toString and indexing see sorted keys. Constructors and
     * setArguments store the caller's map by reference, which may be unsorted or null.
     */
    @Field
    @FieldBridge(impl = BuiltinMapBridge.class)
    @Analyzer(impl = StandardAnalyzer.class)
    private Map<String, String> arguments = new TreeMap<String, String>();
    /**
     * When true, the entry asks for a pause before this command runs; it defaults to false.
     */
    private boolean breakBeforeCommand;
    /**
     * Boxed, so null means no child workflow; equals compares this id rather than the child result
     * object.
     */
    private Integer childWorkflowExecutionResultId;

    /**
     * Java serialization drops this field, so a deserialized copy has null here while keeping the
     * id above.
     */
    private transient WorkflowExecutionResult childWorkflowExecutionResult;

    /**
     * Defaults to ABORT in every constructor unless a caller sets another strategy.
     */
    private FailureStrategy failureStrategy = FailureStrategy.ABORT;

    /**
     * Null until set; isSkipped reads it.
     */
    private ExecutionInstanceStatus executionInstanceStatus;
    private int reservationId = 0;

    /**
     * Leaves every field at its default: empty TreeMap, ABORT, no alias, position 0,0, reservation
     * 0.
     */
    public CommandExecutionArguments() {

    }

    /**
     * Keeps the default empty TreeMap and position 0,0.
     */
    public CommandExecutionArguments(String commandDefinitionUuid, String commandAlias) {

        this.commandDefinitionName = commandDefinitionUuid;
        this.commandAlias = commandAlias;
    }

    /**
     * Sets no alias; the given map replaces the default TreeMap by reference.
     */
    public CommandExecutionArguments(String commandDefinitionUuid, Map<String, String> arguments) {

        this.commandDefinitionName = commandDefinitionUuid;
        this.arguments = arguments;
    }

    public CommandExecutionArguments(String commandDefinitionUuid, String commandAlias, Map<String, String> arguments) {
        this.commandDefinitionName = commandDefinitionUuid;
        this.commandAlias = commandAlias;
        this.arguments = arguments;
    }

    /**
     * The only constructor that sets the grid position; the others leave row and column at 0.
     */
    public CommandExecutionArguments(String commandDefinitionUuid, String commandAlias,
            Map<String, String> arguments, int rowNumber, int columnNumber) {
        this.commandDefinitionName = commandDefinitionUuid;
        this.rowNumber = rowNumber;
        this.columnNumber = columnNumber;
        this.commandAlias = commandAlias;
        this.arguments = arguments;
    }

    public String getCommandDefinitionUuid() {
        return commandDefinitionName;
    }

    public void setCommandDefinitionUuid(String commandDefinitionUuid) {
        this.commandDefinitionName = commandDefinitionUuid;
    }

    /**
     * @deprecated Use {@link #getCommandDefinitionUuid()} instead
     */
    @Deprecated
    public String getCommandDefinitionName() {
        return commandDefinitionName;
    }

    /**
     * @deprecated Use {@link #setCommandDefinitionUuid(String)} instead
     */
    @Deprecated
    public void setCommandDefinitionName(String commandDefinitionName) {
        this.commandDefinitionName = commandDefinitionName;
    }

    /**
     * Returns the live map, so changes through it alter this entry, its equals result and its
     * hash.
     */
    public Map<String, String> getArguments() {
        return arguments;
    }

    public void setArguments(Map<String, String> arguments) {
        this.arguments = arguments;
    }

    public String getCommandAlias() {
        return commandAlias;
    }

    public void setCommandAlias(String commandAlias) {
        this.commandAlias = commandAlias;
    }

    public int getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(int rowNumber) {
        this.rowNumber = rowNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public void setColumnNumber(int columnNumber) {
        this.columnNumber = columnNumber;
    }

    public boolean isBreakBeforeCommand() {
        return breakBeforeCommand;
    }

    public void setBreakBeforeCommand(boolean breakBeforeCommand) {
        this.breakBeforeCommand = breakBeforeCommand;
    }

    public Integer getChildWorkflowExecutionResultId() {
        return childWorkflowExecutionResultId;
    }

    public void setChildWorkflowExecutionResultId(Integer childWorkflowExecutionResultId) {
        this.childWorkflowExecutionResultId = childWorkflowExecutionResultId;
    }

    public WorkflowExecutionResult getChildWorkflowExecutionResult() {
        return childWorkflowExecutionResult;
    }

    public void setChildWorkflowExecutionResult(WorkflowExecutionResult childWorkflowExecutionResult) {
        this.childWorkflowExecutionResult = childWorkflowExecutionResult;
    }

    public FailureStrategy getFailureStrategy() {
        return failureStrategy;
    }

    public void setFailureStrategy(FailureStrategy failureStrategy) {
        this.failureStrategy = failureStrategy;
    }

    public ExecutionInstanceStatus getExecutionInstanceStatus() {
        return executionInstanceStatus;
    }

    public void setExecutionInstanceStatus(final ExecutionInstanceStatus executionInstanceStatus) {
        this.executionInstanceStatus = executionInstanceStatus;
    }

    public int getReservationId() {
        return reservationId;
    }

    public void setReservationId(int reservationId) {
        this.reservationId = reservationId;
    }

    /**
     * True only for SKIPPED; a null status or any other value counts as not skipped.
     */
    public boolean isSkipped() {
        return ExecutionInstanceStatus.SKIPPED == executionInstanceStatus;
    }

    /**
     * Compares all serialized fields and skips the transient child result. Two entries with the
     * same child id are equal whether or not one has the result object attached.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        CommandExecutionArguments that = (CommandExecutionArguments) o;

        if (breakBeforeCommand != that.breakBeforeCommand)
            return false;
        if (columnNumber != that.columnNumber)
            return false;
        if (rowNumber != that.rowNumber)
            return false;
        if (arguments != null ? !arguments.equals(that.arguments) : that.arguments != null)
            return false;
        if (childWorkflowExecutionResultId != null ?
                !childWorkflowExecutionResultId.equals(that.childWorkflowExecutionResultId) :
                that.childWorkflowExecutionResultId != null)
            return false;
        if (commandAlias != null ? !commandAlias.equals(that.commandAlias) : that.commandAlias != null)
            return false;
        if (commandDefinitionName != null ? !commandDefinitionName.equals(that.commandDefinitionName) :
                that.commandDefinitionName != null)
            return false;
        // Both fields are enums, so identity comparison suffices and also handles null on either
        // side.
        if (failureStrategy != that.failureStrategy)
            return false;
        if (executionInstanceStatus != that.executionInstanceStatus)
            return false;
        if (reservationId != that.reservationId)
            return false;

        return true;
    }

    /**
     * Uses the same fields as equals, each folded with multiplier 31, with nulls as 0 and the flag
     * as 1 or 0. Changing any of them, including through the live argument map, changes the hash.
     */
    @Override
    public int hashCode() {
        int result = commandDefinitionName != null ? commandDefinitionName.hashCode() : 0;
        result = 31 * result + rowNumber;
        result = 31 * result + columnNumber;
        result = 31 * result + (commandAlias != null ? commandAlias.hashCode() : 0);
        result = 31 * result + (arguments != null ? arguments.hashCode() : 0);
        result = 31 * result + (breakBeforeCommand ? 1 : 0);
        result = 31 * result + (childWorkflowExecutionResultId != null ? childWorkflowExecutionResultId.hashCode() : 0);
        result = 31 * result + (failureStrategy != null ? failureStrategy.hashCode() : 0);
        result = 31 * result + (executionInstanceStatus != null ? executionInstanceStatus.hashCode() : 0);
        result = 31 * result + reservationId;
        return result;
    }

    /**
     * Labels the identifier commandDefinitionUuid, matching the preferred accessor rather than the
     * field name.
     */
    @Override
    public String toString() {
        return "CommandExecutionArguments{" + "commandDefinitionUuid='" + commandDefinitionName + '\''
                + ", rowNumber=" + rowNumber + ", columnNumber=" + columnNumber + ", commandAlias='" + commandAlias
                + '\'' + ", arguments=" + arguments + ", breakBeforeCommand=" + breakBeforeCommand
                + ", childWorkflowExecutionResultId=" + childWorkflowExecutionResultId + ", failureStrategy="
                + failureStrategy + ", executionInstanceStatus=" + executionInstanceStatus + ",reservationId="
                + reservationId + '}';
    }
}
