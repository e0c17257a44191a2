package com.soltevo.wfa.cache.generate;

/**
 * 
 * Exception class that indicates no operation should be performed as there is no need to change the <i>WFA Cache</i>
 * schema
 */
@SuppressWarnings("serial")
public class NoSchemeChangeRequiredException extends RuntimeException {
	/**
	 * Unchecked, so it propagates without throws clauses. The message is passed unchanged.
	 */
	public NoSchemeChangeRequiredException(String message) {
		super(message);
	}
}
