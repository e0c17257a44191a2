/*
 * Holds one monitoring view's table in five collections, each starting empty and replaced or read
 * through plain getters and setters: the command list, the rows, two UUID-to-alias maps and the
 * per-command columns. The type parameter T is the type of each cell value in a row map.
 */
package com.soltevo.wfa.ui.domain.workflow.monitoring;

import com.seldania.util.MapOfLists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UI form of the engine's monitoring table: the command aliases, the columns of each command and one
 * map per row from column to value.
 */
public class MonitoringTable<T> {
	private List<String> commands = new ArrayList<String>();
	/**
	 * Each row maps a column key to a value of type T; nothing here checks that the keys match the
	 * columns listed for any command.
	 */
	private List<Map<String, T>> rows = new ArrayList<Map<String, T>>();
	/**
	 * Maps a command's UUID to the alias shown for it.
	 */
	private Map<String, String> aliasesByCommandUuid = new HashMap<String, String>();
	/**
	 * Same as above, but for child workflows, keyed by their UUID.
	 */
	private Map<String, String> aliasesByChildWorkflowUuid = new HashMap<String, String>();
	private MapOfLists<String, String> commandToColumns = new MapOfLists<String, String>();

	public List<String> getCommands() {
		return commands;
	}

	public void setCommands(List<String> commands) {
		this.commands = commands;
	}

	public List<Map<String, T>> getRows() {
		return rows;
	}

	public void setRows(List<Map<String, T>> rows) {
		this.rows = rows;
	}

	public Map<String, String> getAliasesByCommandUuid() {
		return aliasesByCommandUuid;
	}

	public void setAliasesByCommandUuid(Map<String, String> aliasesByCommandUuid) {
		this.aliasesByCommandUuid = aliasesByCommandUuid;
	}

	public Map<String, String> getAliasesByChildWorkflowUuid() {
		return aliasesByChildWorkflowUuid;
	}

	public void setAliasesByChildWorkflowUuid(Map<String, String> aliasesByChildWorkflowUuid) {
		this.aliasesByChildWorkflowUuid = aliasesByChildWorkflowUuid;
	}

	public MapOfLists<String, String> getCommandToColumns() {
		return commandToColumns;
	}

	public void setCommandToColumns(MapOfLists<String, String> commandToColumns) {
		this.commandToColumns = commandToColumns;
	}
}
