package com.soltevo.wfa.ui;

/**
 * Thrown on failed attempt to execute an already executing job.
 */
public class JobExecutingException extends RuntimeException {
    /**
     * Unchecked, so callers up the stack do not have to declare it.
     */
    public JobExecutingException(String message) {
        super(message);
    }
}
