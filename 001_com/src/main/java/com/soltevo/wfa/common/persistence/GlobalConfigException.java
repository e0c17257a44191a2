package com.soltevo.wfa.common.persistence;

import com.soltevo.wfa.common.WfaException;

import javax.ejb.ApplicationException;

/**
 * Thrown when a global config variable cannot be read, written or removed.
 */
@ApplicationException(rollback=false)
public class GlobalConfigException extends WfaException{
	/**
	 * @param message the message
	 */
	public GlobalConfigException(String message) {
		// rollback=false on this application exception means an EJB caller receives it unwrapped
		// and its transaction is not marked for rollback.
		super(message);
	}
	/**
	 * @param message the message of the exception
	 * @param cause the cause of the exception
	 */
	public GlobalConfigException(String message, Throwable cause) {
		super(message, cause);
	}


}
