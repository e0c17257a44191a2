/*
 * Converts a workflow execution result, from either of two source model types, into a flat object
 * that JAXB writes as XML and Jackson writes as JSON. A WorkflowMonitoringDao is passed along to
 * the nested status and command-argument conversions. Each transform reads the source and maps its
 * breakpoints, command arguments, statuses, return-parameter map and user-input map into
 * list-based representation objects. It then hands all sixteen values to the full constructor in
 * field order. The receiver's own fields are never read, so transform returns a new instance
 * rather than filling in the one it is called on.
 */
package com.soltevo.wfa.rs.workflow.execution.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.rs.model.KeyAndValuePair;
import com.soltevo.wfa.rs.workflow.model.ReturnParameter;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement(name = "workflowexecutionresult")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "workflowExecutionResultRepresentation")

@Data
public class WorkflowExecutionResultRepresentation {
    @XmlElement
    private int id;
    /**
     * Written as an XML attribute of the root element, unlike id, which is written as a child
     * element.
     */
    @XmlAttribute
    @ApiModelProperty(value = "id that uniquely identifies the workflow.")
	private int workflowId;
    @XmlElement(name="workflowExecutionId")
    @ApiModelProperty(value = "id that uniquely identifies the workflow execution.")
	private int workflowExecutionId;
    @XmlElement(name="workflowName")
    @ApiModelProperty("Name of the workflow.")
	private String workflowName;
	/**
	 * Kept as text; transform stores the source timestamp's toString() form, or null when the
	 * source has no start time.
	 */
	@XmlElement(name="executionStartTime")
    @ApiModelProperty("Define start time of the workflow execution.")
	private String executionStartTime;
	@XmlElement(name = "gotToEvaluateReturnParameters")
	private boolean gotToEvaluateReturnParameters;
	@XmlElement(name = "childWorkflowExecutionResult")
	private boolean childWorkflowExecutionResult;
    @XmlElement(name="workflowExecutionStatus")
    private WorkflowExecutionStatus workflowExecutionStatus;

	/**
	 * The wrapper produces XML like
	 * <commandExecutionArguments><commandExecutionArgument>…</commandExecutionArgument></commandExecutionArguments>,
	 * while JSON uses the plural wrapper name as the key.
	 */
	@XmlElement(name="commandExecutionArgument")
	@XmlElementWrapper(name="commandExecutionArguments")
	@JsonProperty("commandExecutionArguments")
	private List<CommandExecutionArguments> commandExecutionArguments;

	@XmlElement(name="returnParameter")
	@XmlElementWrapper(name = "returnParameters")
	@JsonProperty("returnParameters")
	private List<ReturnParameter> returnParameters;
	@XmlElement(name = "preview")
	private MonitoringTable<String> preview;
	@XmlElement(name = "overview")
	private MonitoringTable<String> overview;
	/**
	 * These initial empty lists only survive when the no-argument constructor is used; the full
	 * constructor replaces them with whatever it is given.
	 */
	@XmlElement(name = "breakPointCommand")
	@XmlElementWrapper(name="breakPointCommands")
	@JsonProperty("breakPointCommands")
	private List<WorkflowExecutionBreakpoint> breakPointCommands = new ArrayList<>();
	@XmlElement(name = "command_status")
	@XmlElementWrapper(name = "commands_status")
	@JsonProperty("commands_status")
	private List<CommandStatus> commandsStatus = new ArrayList<>();
	@XmlElement(name = "failed_Command")
	@XmlElementWrapper(name = "failed_Commands")
	@JsonProperty("failed_Commands")
	private List<CommandStatus> failedCommands = new ArrayList<>();
	/**
	 * Wrapper and item share the name userInputs, so each pair is written nested as
	 * <userInputs><userInputs>…</userInputs></userInputs>.
	 */
	@XmlElement(name = "userInputs")
	@XmlElementWrapper(name = "userInputs")
	@JsonProperty("userInputs")
	private List<KeyAndValuePair> userInputs;

	/**
	 * Maps the engine's monitoring result. Every collection and map it streams must be non-null,
	 * since calling stream() or entrySet() on null throws NullPointerException. These are
	 * breakpoints, command arguments, return parameters, command statuses, failed commands and
	 * user input. Empty ones simply yield empty lists.
	 */
	public WorkflowExecutionResultRepresentation transform(WorkflowExecutionResult workflowExecutionResult, WorkflowMonitoringDao workflowMonitoringDao) {

		// A missing start time stays null instead of becoming the text "null" that toString on a
		// null reference could not produce anyway.
		String startTime = null;
		if (workflowExecutionResult.getExecutionStartTime() != null) {
			startTime = workflowExecutionResult.getExecutionStartTime().toString();
		}

        // Only the display name and comment of each breakpoint are carried over; the list keeps
        // the source order.
        List<WorkflowExecutionBreakpoint> workflowExecutionBreakpoints = workflowExecutionResult
                .getBreakPointCommands().stream()
                .map(workflowBreakPoint -> new WorkflowExecutionBreakpoint(workflowBreakPoint.getDisplayName(),
                        workflowBreakPoint.getComment()))
                .collect(Collectors.toList());

		// Each argument is converted by its own transform, which receives the same DAO so it can
		// look up whatever it needs.
		List<CommandExecutionArguments> commandExecutionArguments = workflowExecutionResult
				.getCommandExecutionArguments().stream()
				.map(commandExecutionArgument -> new CommandExecutionArguments()
						.transform(commandExecutionArgument, workflowMonitoringDao))
				.collect(Collectors.toList());

		// Arguments are positional and must follow the constructor's parameter order. Swapping two
		// lists of the same element type, such as commandsStatus and failedCommands, would still
		// compile but put the entries in the wrong XML and JSON element.
		WorkflowExecutionResultRepresentation workflowExecutionResultRepresentation = new WorkflowExecutionResultRepresentation(
				workflowExecutionResult.getId(),
				workflowExecutionResult.getWorkflowId(),
				workflowExecutionResult.getWorkflowExecutionId(),
				workflowExecutionResult.getWorkflowName(),
				startTime,
				workflowExecutionResult.isGotToEvaluateReturnParameters(),
				workflowExecutionResult.isChildWorkflowExecutionResult(),
				new WorkflowExecutionStatus().transform(
						workflowExecutionResult.getWorkflowExecutionStatus(), workflowMonitoringDao),
				commandExecutionArguments,
				convertMapToListOfReturnParameter(workflowExecutionResult.getReturnParameters()),
				new MonitoringTable().transform(workflowExecutionResult.getPreview()),
				new MonitoringTable().transform(workflowExecutionResult.getOverview()),
                workflowExecutionBreakpoints,
                workflowExecutionResult.getCommandsStatus().stream().map(command -> new CommandStatus(command))
						.collect(Collectors.toList()),
                workflowExecutionResult.getFailedCommands().stream().map(failedCommand -> new CommandStatus(failedCommand))
                        .collect(Collectors.toList()),
                workflowExecutionResult.getUserInput().entrySet().stream().map(userInputs -> new KeyAndValuePair(userInputs.getKey(),userInputs.getValue()))
                        .collect(Collectors.toList())
		);
		return workflowExecutionResultRepresentation;
	}

	/**
	 * Turns each map entry into a ReturnParameter with 0 as its first value and an empty string as
	 * its last. For example, {"count"="3"} becomes ReturnParameter(0, "count", "3", ""). List
	 * order follows the map's own iteration order.
	 */
	private List<ReturnParameter> convertMapToListOfReturnParameter(Map<String, String> returnParameters) {
		return returnParameters.entrySet().stream()
				.map(returnParameter -> new ReturnParameter(0,
				returnParameter.getKey(), returnParameter.getValue(), "")).collect(Collectors.toList());
	}

	/**
	 * Same mapping for the UI domain's result type, with the same non-null requirements on its
	 * collections and maps. The only difference in reading the source is that the flag comes from
	 * getGotToEvaluateReturnParameters rather than an is-prefixed getter. Since both overloads
	 * call the full constructor, any field added to the representation has to be supplied in both.
	 */
	public WorkflowExecutionResultRepresentation transform(com.soltevo.wfa.ui.domain.workflow.monitoring.WorkflowExecutionResult workflowExecutionResult, WorkflowMonitoringDao workflowMonitoringDao) {

		String startTime = null;
		if (workflowExecutionResult.getExecutionStartTime() != null) {
			startTime = workflowExecutionResult.getExecutionStartTime().toString();
		}

		List<WorkflowExecutionBreakpoint> workflowExecutionBreakpoints = workflowExecutionResult
				.getBreakPointCommands().stream()
				.map(workflowBreakPoint -> new WorkflowExecutionBreakpoint(workflowBreakPoint.getDisplayName(),
						workflowBreakPoint.getComment()))
				.collect(Collectors.toList());

		List<CommandExecutionArguments> commandExecutionArguments = workflowExecutionResult
				.getCommandExecutionArguments().stream()
				.map(commandExecutionArgument -> new CommandExecutionArguments()
						.transform(commandExecutionArgument, workflowMonitoringDao))
				.collect(Collectors.toList());

		WorkflowExecutionResultRepresentation workflowExecutionResultRepresentation = new WorkflowExecutionResultRepresentation(
				workflowExecutionResult.getId(),
				workflowExecutionResult.getWorkflowId(),
				workflowExecutionResult.getWorkflowExecutionId(),
				workflowExecutionResult.getWorkflowName(),
				startTime,
				workflowExecutionResult.getGotToEvaluateReturnParameters(),
				workflowExecutionResult.isChildWorkflowExecutionResult(),
				new WorkflowExecutionStatus().transform(
						workflowExecutionResult.getWorkflowExecutionStatus(), workflowMonitoringDao),
				commandExecutionArguments,
				convertMapToListOfReturnParameter(workflowExecutionResult.getReturnParameters()),
				new MonitoringTable().transform(workflowExecutionResult.getPreview()),
				new MonitoringTable().transform(workflowExecutionResult.getOverview()),
				workflowExecutionBreakpoints,
				workflowExecutionResult.getCommandsStatus().stream().map(command -> new CommandStatus(command))
						.collect(Collectors.toList()),
				workflowExecutionResult.getFailedCommands().stream().map(failedCommand -> new CommandStatus(failedCommand))
						.collect(Collectors.toList()),
				workflowExecutionResult.getUserInput().entrySet().stream().map(userInputs -> new KeyAndValuePair(userInputs.getKey(), userInputs.getValue()))
						.collect(Collectors.toList())
		);
		return workflowExecutionResultRepresentation;
	}

	/**
	 * Assigns every field as given, with no copying or null checks, so the lists passed in become
	 * the instance's own lists and later changes to them show through.
	 */
	public WorkflowExecutionResultRepresentation(int id, int workflowId, int workflowExecutionId
            , String workflowName, String executionStartTime, boolean gotToEvaluateReturnParameters, boolean childWorkflowExecutionResult
            , WorkflowExecutionStatus workflowExecutionStatus, List<CommandExecutionArguments> commandExecutionArguments
            , List<ReturnParameter> returnParameters, MonitoringTable<String> preview, MonitoringTable<String> overview
            , List<WorkflowExecutionBreakpoint> breakPointCommands,List<CommandStatus> commandsStatus, List<CommandStatus>failedCommands
            , List<KeyAndValuePair> userInputs) {
        this.id = id;
        this.workflowId = workflowId;
        this.workflowExecutionId = workflowExecutionId;
        this.workflowName = workflowName;
        this.executionStartTime = executionStartTime;
	this.gotToEvaluateReturnParameters = gotToEvaluateReturnParameters;
	this.childWorkflowExecutionResult = childWorkflowExecutionResult;
        this.workflowExecutionStatus = workflowExecutionStatus;
        this.commandExecutionArguments = commandExecutionArguments;
		this.returnParameters = returnParameters;
        this.preview = preview;
        this.overview = overview;
        this.breakPointCommands = breakPointCommands;
		this.commandsStatus = commandsStatus;
		this.failedCommands = failedCommands;
		this.userInputs = userInputs;
    }

	/**
	 * No-argument constructor that JAXB needs to create instances when reading XML. It leaves the
	 * breakpoint and both status lists empty and every other field at its default value.
	 */
	public WorkflowExecutionResultRepresentation() {
	}
}
