/*
 * Mutable description of one command in a workflow: its id, description, execution condition and
 * failure strategy, the workflow command it uses, and parameters split into mapped objects and
 * other values. It holds no logic of its own. Both parameter lists start empty, and the getters
 * return the live lists, so callers can add entries in place.
 */
package com.soltevo.wfa.ui.domain.workflow;

import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.simple.CommandParameterValue;
import com.soltevo.wfa.engine.workflow.simple.ExecutionCondition;
import com.soltevo.wfa.engine.workflow.simple.FailureStrategy;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlType;

/**
 * JAXB puts this type's XML schema type in the given namespace instead of the package default.
 */
@XmlType(namespace = "com.soltevo.wfa.ui.domain.workflow")
public class CommandDetails {

	private int id;
	private String description;
	private ExecutionCondition executionCondition;

	/**
	 * These lists start empty rather than null, so a new object can be iterated or added to before
	 * any setter runs; a setter may still replace them with null.
	 */
	private List<CommandMappedObject> commandMappedObjects = new ArrayList<CommandMappedObject>();
	private List<CommandParameterValue> otherParameters = new ArrayList<CommandParameterValue>();
	/**
	 * workflowCommand and failureStrategy stay null until their setters run.
	 */
	private WorkflowCommand workflowCommand;
	private FailureStrategy failureStrategy;

	public CommandDetails() {
		super();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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
