package com.soltevo.wfa.cache.generate;

/**
 * 
 * Exception class that indicates a cache operation was invoked for a non-cacheable <i>DataFinder</i> schema
 */
@SuppressWarnings("serial")
public class NonCacheableSchemeException extends RuntimeException {
	/**
	 * Unchecked, so it needs no throws clause. The message is passed unchanged.
	 */
	public NonCacheableSchemeException(String message) {
		super(message);
	}
}
