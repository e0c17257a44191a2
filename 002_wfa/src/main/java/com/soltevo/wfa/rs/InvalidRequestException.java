package com.soltevo.wfa.rs;

import com.soltevo.wfa.common.WfaException;

/**
 * An exception thrown by the REST components when the request itself is wrong.
 * This exception is being converted to BAD_REQUEST response
 */
public class InvalidRequestException extends WfaException {
    public InvalidRequestException(String message) {
        super(message);
    }

    public InvalidRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
