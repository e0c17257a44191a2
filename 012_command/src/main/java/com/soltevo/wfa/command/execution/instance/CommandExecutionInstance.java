package com.soltevo.wfa.command.execution.instance;

import javax.persistence.Entity;

/**
 * The execution instance of a command run on its own, e.g. from the command editor.
 */
@Entity
public class CommandExecutionInstance extends ExecutionInstance {

    private String commandName;
    private String userName;

    public CommandExecutionInstance() {
    }

    public CommandExecutionInstance(String commandName, String userName) {
        this.commandName = commandName;
        this.userName = userName;
    }

    @Override
    protected String getSpecificUri() {
        return "/command";
    }

    @Override
    public String getCommandName() {
        return commandName;
    }

    @Override
    public String getLogMessageHeader() {
        return commandName;
    }
}
