/*
 * Unchecked exception carrying only a message, thrown by the license service.
 */
package com.soltevo.wfa.ui.license;

public class LicenseException extends RuntimeException {
	public LicenseException(String message) {
		super(message);
	}
}
