package com.soltevo.wfa.ldap;

import com.soltevo.wfa.common.WfaException;

/**
 * Unchecked failure of an LDAP lookup or of the LDAP login setup.
 */
public class LdapException extends WfaException {

	public LdapException(String message) {
		super(message);
	}

	public LdapException(String message, Throwable cause) {
		super(message, cause);
	}
}
