/*
 * Holds a snapshot of a workflow run: the command now running, its position, the total number of
 * commands, and a nested progress object for that command. It can be built in one step through the
 * four-argument constructor, or built empty and filled field by field through the setters.
 */
package com.soltevo.wfa.ws.model;

/**
 * Bean class to expose current workflow step to the webservice
 */
public class WorkflowExecutionProgress {

    private String currentCommand;

    private int currentCommandIndex;

    private int commandsNumber;

    private CommandExecutionProgress commandExecutionProgress;

    /**
     * Leaves both counters at 0 and both references null until the setters are called.
     */
    public WorkflowExecutionProgress() { }
    /**
     * Stores each argument as given, with no checks, so any of them may be null or out of range.
     */
    public WorkflowExecutionProgress(String currentCommand, int currentCommandIndex, int commandsNumber, CommandExecutionProgress commandExecutionProgress) {
        this.currentCommand = currentCommand;
        this.currentCommandIndex = currentCommandIndex;
        this.commandsNumber = commandsNumber;
        this.commandExecutionProgress = commandExecutionProgress;
    }

    public String getCurrentCommand() {
        return currentCommand;
    }

    public void setCurrentCommand(String currentCommand) {
        this.currentCommand = currentCommand;
    }

    public int getCurrentCommandIndex() {
        return currentCommandIndex;
    }

    public void setCurrentCommandIndex(int currentCommandIndex) {
        this.currentCommandIndex = currentCommandIndex;
    }

    public int getCommandsNumber() {
        return commandsNumber;
    }

    public void setCommandsNumber(int commandsNumber) {
        this.commandsNumber = commandsNumber;
    }

    public CommandExecutionProgress getCommandExecutionProgress() {
        return commandExecutionProgress;
    }

    public void setCommandExecutionProgress(CommandExecutionProgress commandExecutionProgress) {
        this.commandExecutionProgress = commandExecutionProgress;
    }
}
