package com.soltevo.wfa.command.execution;

import com.soltevo.wfa.common.WfaException;

/**
 * A command could not be found, validated or executed.
 */
public class CommandExecutionException extends WfaException {

    private String stdOut;

    public CommandExecutionException(String message) {
        super(message);
    }

    public CommandExecutionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param stdOut what the command wrote to its standard output before it failed
     */
    public CommandExecutionException(String message, String stdOut) {
        super(message);
        this.stdOut = stdOut;
    }

    public String getStdOut() {
        return stdOut;
    }
}
