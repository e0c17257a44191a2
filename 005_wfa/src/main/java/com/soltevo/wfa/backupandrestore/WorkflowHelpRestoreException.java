package com.soltevo.wfa.backupandrestore;

import com.soltevo.wfa.common.WfaException;

/**
 * Signals a failure while restoring workflow help. It carries the cause when one is given.
 */
public class WorkflowHelpRestoreException extends WfaException {
    /**
     * Exception thrown in workflow help restore errors.
     *
     * @param msg the exception message.
     */
    public WorkflowHelpRestoreException(String msg) {
        super(msg);
    }

    /**
     * Exception thrown in workflow help restore errors.
     *
     * @param msg the exception message.
     * @param cause of the error.
     */
    public WorkflowHelpRestoreException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
