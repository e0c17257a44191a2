package com.soltevo.wfa.engine.monitoring.model.table;

import com.seldania.util.MapOfLists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A table of an execution: one column per command (by alias) and one row per workflow row, each
 * row a map from column to cell value. It is stored serialized, so it stays Serializable.
 */
public class MonitoringTable<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> commands = new ArrayList<String>();

    private List<Map<String, T>> rows = new ArrayList<Map<String, T>>();

    private Map<String, String> aliasesByCommandUuid = new HashMap<String, String>();

    private Map<String, String> aliasesByChildWorkflowUuid = new HashMap<String, String>();

    // The preview's parameter columns of each command alias.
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

    @Override
    public String toString() {
        return "MonitoringTable{commands=" + commands + ", rows=" + rows + "}";
    }
}
