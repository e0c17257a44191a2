package com.soltevo.wfa.common;

/**
 * {@code InvalidStateExcpetion} should be thrown whenever the state of the server is invalid for the requested operation
 */
public class InvalidStateException extends WfaException {
    /**
     * Constructs a {@code InvalidStateException} with the specified detailed message.
     * 
     * @param message
     */
    public InvalidStateException(String message) {
        // Message-only exception; this class offers no constructor accepting a cause.
        super(message);
    }
}
