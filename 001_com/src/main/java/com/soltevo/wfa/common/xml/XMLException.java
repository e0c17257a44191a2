/*
 * Checked exception carrying a message and, optionally, its cause.
 */
package com.soltevo.wfa.common.xml;

public class XMLException extends Exception {

	public XMLException(String message) {
		super(message);
	}

	public XMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
