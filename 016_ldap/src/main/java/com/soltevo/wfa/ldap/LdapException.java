package com.soltevo.wfa.ldap;

/**
 * Unchecked failure of an LDAP lookup or of the LDAP login setup. It is no WfaException: 002
 * LdapResource catches WfaException and LdapException apart.
 */
public class LdapException extends RuntimeException {

	public LdapException(String message) {
		super(message);
	}

	public LdapException(String message, Throwable cause) {
		super(message, cause);
	}
}
