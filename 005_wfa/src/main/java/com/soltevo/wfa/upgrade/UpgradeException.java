package com.soltevo.wfa.upgrade;

import com.soltevo.wfa.common.WfaException;

/**
 * Failure of an upgrade step, of an upgrade path computation or of reading the versions to upgrade from.
 */
public class UpgradeException extends WfaException {

    public UpgradeException(String message) {
        super(message);
    }

    public UpgradeException(String message, Throwable cause) {
        super(message, cause);
    }
}
