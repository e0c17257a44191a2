/*
 * Signals a failure while backing up or restoring, carrying a message and, through the second
 * constructor, the underlying cause.
 */
package com.soltevo.wfa.backupandrestore;

import com.soltevo.wfa.common.WfaException;

/**
 * Exceptions generated during backup or restore.
 */
public class BackupAndRestoreException extends WfaException {
    public BackupAndRestoreException(String msg) {
        super(msg);
    }

    public BackupAndRestoreException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
