package com.soltevo.wfa.common;

/**
 * {@code MethodFailureException} will be thrown when a deployed method fails.
 */
public class MethodFailureException extends WfaException {
    /**
     * Constructs a {@code MethodFailureExcpetion} with the spsecified detailed message.
     * 
     * @param message
     */
    public MethodFailureException(String message) {
        // Message-only; this class adds no constructor accepting a cause.
        super(message);
    }
}
