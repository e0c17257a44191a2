package com.soltevo.wfa.tracker;

import com.soltevo.wfa.common.WfaException;

import javax.ejb.ApplicationException;

/**
 * Thrown when an execution instance UUID is unknown, no longer in progress or expired.
 */
@ApplicationException
public class InvalidUUIDException extends WfaException {

	public InvalidUUIDException(String theMessage) {
		super(theMessage);
	}

}
