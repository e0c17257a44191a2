/*
 * Exception for AutoSupport failures, carrying a message and optionally an underlying cause, both
 * handed to WfaException.
 */
package com.soltevo.wfa.asup;

import com.soltevo.wfa.common.WfaException;

/**
 * Exceptions thrown by the AutoSupport package.
 * 
 */
public class AsupException extends WfaException {
    
    public AsupException(String message) {
        super(message);
    }
    
    public AsupException(String message, Throwable cause) {
        super(message, cause);
    }

}
