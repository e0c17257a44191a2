/*
 * Signals a failed clone, with a message and, optionally, the cause behind it.
 */
package com.soltevo.wfa.common.clone;

import com.soltevo.wfa.common.WfaException;

public class CloneException extends WfaException {

    public CloneException(String message) {
        super(message);
    }

    public CloneException(String message, Throwable cause) {
        super(message, cause);
    }

}
