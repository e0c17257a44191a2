package com.soltevo.wfa.rs;

import com.soltevo.wfa.common.WfaException;

/**
 * An exception thrown by the REST components.
 * This exception is being converted to FORBIDDEN response
 */
public class UnauthorizedRestCallException extends WfaException {
    public UnauthorizedRestCallException(String message) {
        super(message);
    }

    public UnauthorizedRestCallException(String message, Throwable cause) {
        super(message, cause);
    }
}
