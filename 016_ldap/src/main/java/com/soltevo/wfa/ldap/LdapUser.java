package com.soltevo.wfa.ldap;

import java.util.Set;

/**
 * A user found in LDAP: the name it logged in with, its mail and the DNs of its groups (the user's
 * own DN included), plus the base DN of the server that found it.
 */
public class LdapUser {

	private final String name;
	private final String email;
	private final Set<String> fullyQualifiedGroupNames;
	private String baseDN;

	public LdapUser(String name, String email, Set<String> fullyQualifiedGroupNames) {
		this.name = name;
		this.email = email;
		this.fullyQualifiedGroupNames = fullyQualifiedGroupNames;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public Set<String> getFullyQualifiedGroupNames() {
		return fullyQualifiedGroupNames;
	}

	public String getBaseDN() {
		return baseDN;
	}

	public void setBaseDN(String baseDN) {
		this.baseDN = baseDN;
	}

	@Override
	public String toString() {
		return "LdapUser{name='" + name + "', email='" + email + "', baseDN='" + baseDN
				+ "', fullyQualifiedGroupNames=" + fullyQualifiedGroupNames + "}";
	}
}
