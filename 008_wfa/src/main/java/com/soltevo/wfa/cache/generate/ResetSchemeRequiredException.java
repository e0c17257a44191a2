package com.soltevo.wfa.cache.generate;

/**
 * 
 * Exception class that indicates a scheme has to be dropped from the <i>WFA Cache</i> schema before it can be recreated
 */
@SuppressWarnings("serial")
public class ResetSchemeRequiredException extends RuntimeException {
	/**
	 * Unchecked, so it needs no throws clause. The message is passed unchanged.
	 */
	public ResetSchemeRequiredException(String message) {
		super(message);
	}
}
