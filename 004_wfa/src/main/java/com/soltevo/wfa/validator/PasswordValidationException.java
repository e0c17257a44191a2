package com.soltevo.wfa.validator;

import com.soltevo.wfa.common.WfaException;

/**
 * Thrown when a password does not satisfy the configured password policy.
 */

public class PasswordValidationException extends WfaException {
    /**
     * Construct an instance with the given message.
     *
     * @param msg the exception message
     */
    public PasswordValidationException(String msg) {
        super(msg);
    }
}
