/*
 * Groups, under one id, a map from command alias to command details with a RowLoopInfo and an
 * execution condition. The map getter returns the live map, so callers edit it in place.
 */
package com.soltevo.wfa.ui.domain.workflow;

import com.soltevo.wfa.engine.workflow.simple.ExecutionCondition;

import java.util.HashMap;
import java.util.Map;

public class Row {

	private int id;
	private Map<String, CommandDetails> commandAliasToCommandDetails;
	private RowLoopInfo rowLoopInfo;
	private ExecutionCondition executionCondition;

	/**
	 * The no-argument constructor makes an empty HashMap ready to fill. The other constructor
	 * keeps the caller's map reference, so a null map stays null and later changes to that map
	 * show here.
	 */
	public Row() {
		super();
		commandAliasToCommandDetails = new HashMap<String, CommandDetails>();
	}

	public Row(int id, RowLoopInfo rowLoopInfo, Map<String, CommandDetails> commandAliasToCommandDetails,
			ExecutionCondition executionCondition) {
		super();
		this.id = id;
		this.rowLoopInfo = rowLoopInfo;
		this.commandAliasToCommandDetails = commandAliasToCommandDetails;
		this.executionCondition = executionCondition;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public RowLoopInfo getRowLoopInfo() {
		return rowLoopInfo;
	}

	public void setRowLoopInfo(RowLoopInfo rowLoopInfo) {
		this.rowLoopInfo = rowLoopInfo;
	}

	public Map<String, CommandDetails> getCommandAliasToCommandDetails() {
		return commandAliasToCommandDetails;
	}

	public void setCommandAliasToCommandDetails(Map<String, CommandDetails> commandAliasToCommandDetails) {
		this.commandAliasToCommandDetails = commandAliasToCommandDetails;
	}

	public ExecutionCondition getExecutionCondition() {
		return executionCondition;
	}

	public void setExecutionCondition(ExecutionCondition executionCondition) {
		this.executionCondition = executionCondition;
	}
}
