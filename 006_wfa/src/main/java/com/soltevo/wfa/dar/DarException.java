/*
 * Reports a failure to read, extract from or close a DAR, optionally wrapping the underlying
 * cause.
 */
package com.soltevo.wfa.dar;

import com.soltevo.wfa.common.WfaException;

public class DarException extends WfaException {

	public DarException(String msg) {
		super(msg);
	}

	public DarException(String msg, Throwable e) {
		super(msg, e);
	}

}
