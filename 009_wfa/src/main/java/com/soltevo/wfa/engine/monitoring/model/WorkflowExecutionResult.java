/*
 * Persists and indexes the results of one workflow execution. Most collection data is held twice:
 * a transient object used in memory and a @Lob byte array that the database stores. Nothing here
 * converts between the two, so an array must hold the serialized object before saving, and after
 * loading the transient fields keep their empty defaults until they are filled from the arrays.
 * The overview and argument arrays pass through MonitoringTableBridge and
 * CommandExecutionArgumentsBridge so that command names and argument values become searchable.
 * getWorkflowExecutionStatus refreshes the status's step details from commandExecutionArguments on
 * every call.
 */
package com.soltevo.wfa.engine.monitoring.model;

import com.soltevo.wfa.common.entity.WfaAnalyzer;
import com.soltevo.wfa.engine.monitoring.model.plan.CommandExecutionArguments;
import com.soltevo.wfa.engine.monitoring.model.table.MonitoringTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.Type;
import org.hibernate.search.annotations.Analyzer;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.FieldBridge;
import org.hibernate.search.annotations.Indexed;
import org.hibernate.search.annotations.IndexedEmbedded;
import org.hibernate.search.annotations.Store;
import org.hibernate.search.bridge.builtin.IntegerBridge;

/**
 * Model object to represent the results of the executed workflow.
 */
@NamedQueries(
        {
                // Returns every result row for one execution id, sorted by the child flag
                // ascending, so with false ordered before true the parent's result comes ahead of
                // child results.
                @NamedQuery(name = WorkflowExecutionResult.GET_RESULT_BY_EXECUTION_ID,
                        query = "SELECT wer FROM WorkflowExecutionResult AS wer " +
                                "WHERE wer.workflowExecutionId = :workflowExecutionId " +
                                "ORDER BY wer.isChildWorkflowExecutionResult ASC ")
        }
)
@Entity
@Table(catalog = "wfa")
@Indexed
@Analyzer(impl = WfaAnalyzer.class)
public class WorkflowExecutionResult {

    // Callers pass this constant to look up the named query, which keeps the lookup and the
    // annotation on the same name.
    public static final String GET_RESULT_BY_EXECUTION_ID = "GET_RESULT_BY_EXECUTION_ID";

    // The generated key is left out of equals, hashCode and toString, so two results are compared
    // by their content alone.
    @Id
    @GeneratedValue
    private int id;
    /**
     * The id of the workflow for which the monitoring fields are kept.
     */
    private Integer workflowId;
    /**
     * The id of the execution for which the monitoring fields are kept.
     */
    @Column(name = "job_execution_id") @Field(store = Store.YES) @FieldBridge(impl = IntegerBridge.class)
    private int workflowExecutionId;
    /**
     * The name of the workflow it belongs to.
     */
    @Field(store = Store.YES)
    private String workflowName;
    /**
     * The time when the workflow execution was started
     */
    @Type(type = "com.soltevo.wfa.common.persistence.DateAsBigInt")
    private Date executionStartTime;

    /**
     * Whether the workflow execution was planned considering reservations
     */
    @Column(columnDefinition="bool")
    private boolean plannedConsideringReservations;

    /**
     * The details of the status for the current execution
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "workflow_execution_status_id")
    private WorkflowExecutionStatus workflowExecutionStatus;

    /**
     * A list of breakpoint steps
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @IndexColumn(name="position")
    @JoinColumn(name = "workflow_execution_result_id", referencedColumnName = "id")
    private List<WorkflowExecutionBreakpoint> breakPointCommands = new ArrayList<>();

    /**
     * Field used for serialization/deserialization of overview data
     */
    @Lob @Field @FieldBridge(impl = MonitoringTableBridge.class)
    private byte[] serializableOverview = new byte[0];

    /**
     * Data used for the Overview UI table.
     */
    @Transient @IndexedEmbedded
    private MonitoringTable<String> overview = new MonitoringTable<>();

    /**
     * Field used for serialization/deserialization of preview data
     */
    @Lob
    private byte[] serializablePreview = new byte[0];

    /**
     * Data used for the Preview UI table.
     */
    @Transient
    private MonitoringTable<String> preview = new MonitoringTable<>();

    /**
     * Field used for serialization/deserialization of commandExecutionArguments data
     */
    @Lob @Field @FieldBridge(impl = CommandExecutionArgumentsBridge.class)
    private byte[] serializableCommandExecutionArguments = new byte[0];

    /**
     * The arguments and status of each executed command.
     */
    @Transient @IndexedEmbedded
    private List<CommandExecutionArguments> commandExecutionArguments = new ArrayList<>();

    /**
     * Field used for serialization/deserialization of return parameters data
     */
    @Lob
    private byte[] serializableReturnParameters = new byte[0];

    /**
     * The parameters that this workflow returns after its execution
     */
    @Transient
    private Map<String, String> returnParameters = new HashMap<>();

    // Serialized form of workflowConstants, stored as a LOB and empty by default; unlike the
    // overview array it has no search bridge.
    @Lob
    private byte[] serializableWorkflowConstants = new byte[0];
    // Only the array above reaches the database; this map is what equals, hashCode and toString
    // read.
    @Transient
    private Map<String, String> workflowConstants = new HashMap<>();

    /**
     * Field used for serialization/deserialization of user input data
     */
    @Lob
    private byte[] serializableUserInput = new byte[0];

    /**
     * The user input values
     */
    @Transient
    private Map<String, String> userInput = new HashMap<>();

    // Serialized form of commandsStatus; empty until it is filled, and not indexed.
    @Lob
    private byte[] serializableCommandsStatus = new byte[0];

    /**
     * List [name, status] of commands
     */
    @Transient
    private List<Map<String, Boolean>> commandsStatus = new ArrayList<>();


    // Serialized form of failedCommands; empty until it is filled, and not indexed.
    @Lob
    private byte[] serializableFailedCommands = new byte[0];

    /**
     * List [name, true/false] of commands that failed
     */
    @Transient
    private List<Map<String, Boolean>> failedCommands = new ArrayList<>();

    // Persisted as a plain column but ignored by equals, hashCode and toString.
    private boolean gotToEvaluateReturnParameters;

    // The named query sorts on this flag; isChild/setChild and
    // isChildWorkflowExecutionResult/setChildWorkflowExecutionResult both read and write it.
    private boolean isChildWorkflowExecutionResult;

    /**
     * @return the id property value
     */
    public int getId() {
        return id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    /**
     * @return the workflowId property value
     */
    public int getWorkflowId() {
        // Unboxes the Integer field, so calling this before any workflow id is set throws
        // NullPointerException.
        return workflowId;
    }

    /**
     * @param workflowId the new workflowId property value
     */
    public void setWorkflowId(final int workflowId) {
        this.workflowId = workflowId;
    }

    /**
     * @return the workflowExecutionId property value
     */
    public int getWorkflowExecutionId() {
        // This value is stored in the search index and is the parameter the named query filters
        // on.
        return workflowExecutionId;
    }

    /**
     * @param workflowExecutionId the new workflowExecutionId property value
     */
    public void setWorkflowExecutionId(final int workflowExecutionId) {
        this.workflowExecutionId = workflowExecutionId;
    }

    /**
     * @return the workflowName property value
     */
    public String getWorkflowName() {
        return workflowName;
    }

    /**
     * @param workflowName the new workflowName property value
     */
    public void setWorkflowName(final String workflowName) {
        this.workflowName = workflowName;
    }

    /**
     * @return the details of the status for the current execution
     */
    public WorkflowExecutionStatus getWorkflowExecutionStatus() {
        // rebuild the step details from the command execution arguments that have a status
        workflowExecutionStatus.getStepExecutionDetails().clear();
        // Clearing before the loop makes each call replace the details rather than append to them,
        // and it requires workflowExecutionStatus to be non-null or the call throws
        // NullPointerException.
        for (CommandExecutionArguments commandExecutionArguments : getCommandExecutionArguments()) {
            // Only commands that have a status produce a detail; for example, three arguments with
            // one null status give two details, in list order.
            if (commandExecutionArguments.getExecutionInstanceStatus() != null) {
                workflowExecutionStatus.getStepExecutionDetails().add(new StepExecutionDetail(commandExecutionArguments.getRowNumber(),
                        commandExecutionArguments.getColumnNumber(), commandExecutionArguments.getExecutionInstanceStatus()));
            }
        }
        // The returned object is the field itself, so the rebuilt details are visible to anyone
        // holding this status.
        return workflowExecutionStatus;
    }

    // Setting a new status does not rebuild its details; that happens on the next call to the
    // getter.
    public void setWorkflowExecutionStatus(WorkflowExecutionStatus workflowExecutionStatus) {
        this.workflowExecutionStatus = workflowExecutionStatus;
    }

    public List<WorkflowExecutionBreakpoint> getBreakPointCommands() {
        // Returns the live list; the position index column stores each element's list index, so
        // reordering the list changes the stored positions.
        return breakPointCommands;
    }

    public void setBreakPointCommands(List<WorkflowExecutionBreakpoint> breakPointCommands) {
        this.breakPointCommands = breakPointCommands;
    }

    public byte[] getSerializableOverview() {
        // The array is returned without a copy, so writing into it changes the entity's stored
        // bytes.
        return serializableOverview;
    }

    public void setSerializableOverview(byte[] serializableOverview) {
        // The bridge casts the deserialized bytes to MonitoringTable, so the array must be empty
        // or hold a serialized MonitoringTable for indexing to work.
        this.serializableOverview = serializableOverview;
    }

    public MonitoringTable<String> getOverview() {
        // This field is transient and therefore never saved itself; only serializableOverview is
        // written to the database.
        return overview;
    }

    public void setOverview(MonitoringTable<String> overview) {
        this.overview = overview;
    }

    public byte[] getSerializablePreview() {
        // Preview bytes are stored but have no search bridge, so preview contents cannot be found
        // by search.
        return serializablePreview;
    }

    public void setSerializablePreview(byte[] serializablePreview) {
        this.serializablePreview = serializablePreview;
    }

    public MonitoringTable<String> getPreview() {
        return preview;
    }

    public void setPreview(MonitoringTable<String> preview) {
        this.preview = preview;
    }

    public byte[] getSerializableCommandExecutionArguments() {
        return serializableCommandExecutionArguments;
    }

    public void setSerializableCommandExecutionArguments(byte[] serializableCommandExecutionArguments) {
        // The bridge casts the deserialized bytes to a List of CommandExecutionArguments, so the
        // array must be empty or hold one.
        this.serializableCommandExecutionArguments = serializableCommandExecutionArguments;
    }

    public List<CommandExecutionArguments> getCommandExecutionArguments() {
        // Returns the live list, which getWorkflowExecutionStatus also reads; changes here alter
        // the step details rebuilt on the next status read.
        return commandExecutionArguments;
    }

    public List<CommandExecutionArguments> getCommandExecutionArgumentsFrom(int startIndex) {
        // Returns a view backed by the list rather than a copy; for example, with size 5 and
        // startIndex 2 it holds elements 2 to 4, and startIndex 5 gives an empty view. A negative
        // index or one above the size throws IndexOutOfBoundsException, and adding to or removing
        // from the list itself invalidates the view.
        return commandExecutionArguments.subList(startIndex, commandExecutionArguments.size());
    }

    public void setCommandExecutionArguments(List<CommandExecutionArguments> commandExecutionArguments) {
        // A replaced list is what the next getWorkflowExecutionStatus call rebuilds the step
        // details from.
        this.commandExecutionArguments = commandExecutionArguments;
    }

    public Date getExecutionStartTime() {
        return executionStartTime;
    }

    public void setExecutionStartTime(Date executionStartTime) {
        this.executionStartTime = executionStartTime;
    }

    public byte[] getSerializableReturnParameters() {
        return serializableReturnParameters;
    }

    public void setSerializableReturnParameters(byte[] serializableReturnParameters) {
        // The return-parameter bytes are stored but not indexed, and they match returnParameters
        // only if the caller serialized that map into them.
        this.serializableReturnParameters = serializableReturnParameters;
    }

    public Map<String, String> getReturnParameters() {
        return returnParameters;
    }

    public void setReturnParameters(Map<String, String> returnParameters) {
        this.returnParameters = returnParameters;
    }

    public byte[] getSerializableUserInput() {
        return serializableUserInput;
    }

    public void setSerializableUserInput(byte[] serializableUserInput) {
        this.serializableUserInput = serializableUserInput;
    }

    public Map<String, String> getUserInput() {
        return userInput;
    }

    public void setUserInput(Map<String, String> userInput) {
        // Replacing the map does not update serializableUserInput; the two stay separate until the
        // caller serializes it.
        this.userInput = userInput;
    }

    public byte[] getSerializableCommandsStatus() {
        return serializableCommandsStatus;
    }

    public void setSerializableCommandsStatus(byte[] serializableCommandsStatus) {
        this.serializableCommandsStatus = serializableCommandsStatus;
    }

    public List<Map<String, Boolean>> getCommandsStatus() {
        return commandsStatus;
    }

    public void setCommandsStatus(List<Map<String, Boolean>> commandsStatus) {
        // As with the other pairs, this list is not saved unless it is also serialized into
        // serializableCommandsStatus.
        this.commandsStatus = commandsStatus;
    }

    public byte[] getSerializableFailedCommands() {
        return serializableFailedCommands;
    }

    public void setSerializableFailedCommands(byte[] serializableFailedCommands) {
        this.serializableFailedCommands = serializableFailedCommands;
    }

    public List<Map<String, Boolean>> getFailedCommands() {
        return failedCommands;
    }

    public void setFailedCommands(List<Map<String, Boolean>> failedCommands) {
        this.failedCommands = failedCommands;
    }

    public void setPlannedConsideringReservations(boolean plannedConsideringReservations) {
        this.plannedConsideringReservations = plannedConsideringReservations;
    }

    public boolean isPlannedConsideringReservations() {
        // This flag is persisted as a bool column but does not take part in equals or hashCode.
        return plannedConsideringReservations;
    }

    public byte[] getSerializableWorkflowConstants() {
        return serializableWorkflowConstants;
    }

    public void setSerializableWorkflowConstants(byte[] serializableWorkflowConstants) {
        this.serializableWorkflowConstants = serializableWorkflowConstants;
    }

    public Map<String, String> getWorkflowConstants() {
        return workflowConstants;
    }

    public void setWorkflowConstants(Map<String, String> workflowConstants) {
        this.workflowConstants = workflowConstants;
    }

    public boolean isGotToEvaluateReturnParameters() {
        return gotToEvaluateReturnParameters;
    }

    public void setGotToEvaluateReturnParameters(boolean gotToEvaluateReturnParameters) {
        this.gotToEvaluateReturnParameters = gotToEvaluateReturnParameters;
    }

    // The same field is also exposed through isChild and setChild, so either pair changes what the
    // named query sorts on.
    public boolean isChildWorkflowExecutionResult() {
        return isChildWorkflowExecutionResult;
    }

    public void setChildWorkflowExecutionResult(boolean childWorkflowExecutionResult) {
        isChildWorkflowExecutionResult = childWorkflowExecutionResult;
    }

    /**
     * Checks if this execution result is of a child workflow.
     */
    public boolean isChild() {
        // Same value as isChildWorkflowExecutionResult.
        return isChildWorkflowExecutionResult;
    }

    /**
     * Sets if this execution result is of a child workflow.
     */
    public void setChild( boolean isChild ) {
        // Same effect as setChildWorkflowExecutionResult.
        this.isChildWorkflowExecutionResult = isChild;
    }

    // Compares 14 fields: the ids, name, start time, status and every transient collection. It
    // skips the generated id, all byte arrays and the three boolean flags, so results differing
    // only there are equal.
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        WorkflowExecutionResult that = (WorkflowExecutionResult) o;

        // The primitive execution id is checked first, because it is cheap and most likely to
        // differ.
        if (workflowExecutionId != that.workflowExecutionId)
            return false;
        // Each check below treats two nulls as equal and one null as different, then falls back to
        // the field's own equals.
        if (commandExecutionArguments != null ? !commandExecutionArguments.equals(that.commandExecutionArguments)
                : that.commandExecutionArguments != null)
            return false;
        if (commandsStatus != null ? !commandsStatus.equals(that.commandsStatus) : that.commandsStatus != null)
            return false;
        if (failedCommands != null ? !failedCommands.equals(that.failedCommands) : that.failedCommands != null)
            return false;
        if (executionStartTime != null ? !executionStartTime.equals(that.executionStartTime) : that.executionStartTime != null)
            return false;
        if (overview != null ? !overview.equals(that.overview) : that.overview != null)
            return false;
        if (preview != null ? !preview.equals(that.preview) : that.preview != null)
            return false;
        if (returnParameters != null ? !returnParameters.equals(that.returnParameters) : that.returnParameters != null)
            return false;
        if (workflowConstants != null ? !workflowConstants.equals(that.workflowConstants) : that.workflowConstants != null )
            return false;
        if (userInput != null ? !userInput.equals(that.userInput) : that.userInput != null)
            return false;
        // Reads the status field directly rather than through its getter, so comparing two results
        // never rebuilds their step details.
        if (workflowExecutionStatus != null ? !workflowExecutionStatus.equals(that.workflowExecutionStatus) : that.workflowExecutionStatus != null)
            return false;
        if (workflowId != null ? !workflowId.equals(that.workflowId) : that.workflowId != null)
            return false;
        if (workflowName != null ? !workflowName.equals(that.workflowName) : that.workflowName != null)
            return false;
        // List equality depends on order, so the same breakpoints in a different order make two
        // results unequal.
        if (breakPointCommands != null ? !breakPointCommands.equals(that.breakPointCommands)
                : that.breakPointCommands != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same 14 fields that equals compares, so equal results get equal hashes.
        // Because the collections are mutable, changing them after a result is put in a hash-based
        // set or map changes its hash.
        int result = workflowId != null ? workflowId.hashCode() : 0;
        // Each step multiplies by 31 and adds the next field's hash; for example, workflowId 7 and
        // execution id 3 give 7 × 31 + 3 = 220 at this point.
        result = 31 * result + workflowExecutionId;
        result = 31 * result + (workflowName != null ? workflowName.hashCode() : 0);
        result = 31 * result + (executionStartTime != null ? executionStartTime.hashCode() : 0);
        result = 31 * result + (workflowExecutionStatus != null ? workflowExecutionStatus.hashCode() : 0);
        result = 31 * result + (overview != null ? overview.hashCode() : 0);
        result = 31 * result + (preview != null ? preview.hashCode() : 0);
        result = 31 * result + (commandExecutionArguments != null ? commandExecutionArguments.hashCode() : 0);
        result = 31 * result + (returnParameters != null ? returnParameters.hashCode() : 0);
        result = 31 * result + (workflowConstants != null ? workflowConstants.hashCode() : 0);
        result = 31 * result + (userInput != null ? userInput.hashCode() : 0);
        result = 31 * result + (commandsStatus != null ? commandsStatus.hashCode() : 0);
        result = 31 * result + (breakPointCommands != null ? breakPointCommands.hashCode() : 0);
        result = 31 * result + (failedCommands != null ? failedCommands.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Reads the status field directly, so printing a result never triggers the rebuild in
        // getWorkflowExecutionStatus. The generated id, the byte arrays and the boolean flags are
        // left out of the text.
        return "WorkflowExecutionResult{" +
                "workflowId=" + workflowId +
                ", workflowExecutionId=" + workflowExecutionId +
                ", workflowName='" + workflowName + '\'' +
                ", executionStartTime=" + executionStartTime +
                ", workflowExecutionStatus=" + workflowExecutionStatus +
                ", overview=" + overview +
                ", preview=" + preview +
                ", commandExecutionArguments=" + commandExecutionArguments +
                ", returnParameters=" + returnParameters +
                ", workflowConstants=" + workflowConstants +
                ", userInput=" + userInput +
                ", commandsStatus=" + commandsStatus +
                ", breakPointCommands=" + breakPointCommands +
                ", failedCommands=" + failedCommands +
                '}';
    }
}
