package com.soltevo.wfa.common;

import javax.ejb.ApplicationException;

/**
 * {@code NoObjectFoundExcpetion} will mostly be thrown when a specific object is not found
 */
@ApplicationException
public class NoObjectFoundException extends WfaException {
    /**
     * Constructs a {@code NoObjectFoundException} with the specified detailed message.
     * 
     * @param message
     */
    public NoObjectFoundException(String message) {
        // As an @ApplicationException it reaches EJB callers unwrapped and, by default, does not
        // force a rollback.
        super(message);
    }
    
}
