package com.soltevo.wfa.engine.context;

import com.soltevo.wfa.common.WfaException;

/**
 * Thrown when an expression or a variable of the context can not be resolved or registered.
 */
public class ContextException extends WfaException {

    public ContextException(String message) {
        super(message);
    }

    public ContextException(String message, Throwable cause) {
        super(message, cause);
    }
}
