package com.soltevo.wfa.common.apistats;

/**
 * Enum for different types of Web Services
 */
public enum WebServiceType {
	/**
	 * Stored by name() in the api_type column of wfa.api_stats.
	 */
	REST, SOAP
}
