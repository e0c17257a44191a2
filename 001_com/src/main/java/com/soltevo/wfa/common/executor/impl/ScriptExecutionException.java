package com.soltevo.wfa.common.executor.impl;

import com.soltevo.wfa.common.WfaException;

/**
 * A specialized {@link WfaException} for Script execution.
 *
 * Adds a method to obtain a <code>String</code> from the standard output.
 *
 */
public class ScriptExecutionException extends WfaException {

    private String stdOut;

    public ScriptExecutionException(String message) {
        super(message);
    }

    public ScriptExecutionException(String message, String stdOut) {
        super(message);
        this.stdOut = stdOut;
    }

    public ScriptExecutionException(String message, Throwable cause) {
        super(message + " - " + cause.getMessage(), cause);
    }

    public String getStdOut() {
        return stdOut;
    }
}
