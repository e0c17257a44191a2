/*
 * Plain data holder for one command row in a workflow: an id, a display name, the
 * CommandDefinition it runs, and a breakpoint flag with its comment. It has no logic; each field
 * is read and written only through its getter and setter.
 */
package com.soltevo.wfa.ui.domain.workflow;

import com.soltevo.wfa.command.model.CommandDefinition;

public class CommandColumns {

	private int id;
	private String displayName;
	private CommandDefinition commandDefinition;
	private String breakpointComment;
	private boolean breakpointBeforeCommand;
	
	/**
	 * The boolean flag comes before the comment string here, the reverse of the field order, so
	 * check argument order at call sites.
	 */
	public CommandColumns(int id, String displayName, CommandDefinition commandDefinition, boolean breakpointBeforeCommand, String breakpointComment) {
		this.id = id;
		this.displayName = displayName;
		this.commandDefinition = commandDefinition;
		this.breakpointComment = breakpointComment;
		this.breakpointBeforeCommand = breakpointBeforeCommand;
	}
	
	/**
	 * Leaves id at 0, the flag false and the object fields null until the setters fill them.
	 */
	public CommandColumns() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public CommandDefinition getCommandDefinition() {
		return commandDefinition;
	}

	public void setCommandDefinition(CommandDefinition commandDefinition) {
		this.commandDefinition = commandDefinition;
	}

	public String getBreakpointComment() {
		return breakpointComment;
	}

	public void setBreakpointComment(String breakpointComment) {
		this.breakpointComment = breakpointComment;
	}

	public boolean isBreakpointBeforeCommand() {
		return breakpointBeforeCommand;
	}

	public void setBreakpointBeforeCommand(boolean breakpointBeforeCommand) {
		this.breakpointBeforeCommand = breakpointBeforeCommand;
	}
}
