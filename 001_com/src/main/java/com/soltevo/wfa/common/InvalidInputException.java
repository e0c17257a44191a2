package com.soltevo.wfa.common;

/**
 * {@code InvalidInputException} will be thrown if an input is incorrect.
 */
public class InvalidInputException extends WfaException {
    /**
     * Constructs a {@code InvalidInputException} with the specified detailed message.
     * 
     * @param message
     */
    public InvalidInputException(String message) {
        // Carries only a message; there is no constructor that takes a cause.
        super(message);
    }
}
