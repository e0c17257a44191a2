/*
 * Unchecked wrapper for a filter that failed to run, thrown without marking the transaction for
 * rollback.
 */
package com.soltevo.wfa.finders.execution.impl;

import javax.ejb.ApplicationException;

@ApplicationException(rollback = false)
public class FinderExecutionException extends RuntimeException {

    public FinderExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
