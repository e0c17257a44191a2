package com.soltevo.wfa.ldap;

import java.util.Set;

/**
 * Reads various configuration items which are used for ldap login and also 
 * updates the configuration
 *
 */
public interface LdapConfiguration {
	
	Set<String> getExcludedLocalUserNames();
	/**
	 * Arguments run key, category, value; all three are Strings, so swapping any two still
	 * compiles.
	 */
	void persist(String key, String category, String value);
	boolean isLdapLoginEnabled();
	String[] getLdapServerUrlArray();
	String getUsernameAttribute();
	/**
	 * The timeout is in milliseconds, not seconds.
	 */
	int getSearchTimeOutMillis();
	String getDistinguishedNameAttribute();
	String getMailAttribute();
	String getGroupMembershipAttribute();
	Set<String> getEjbRoleNames(String ejbroleName);
	String getAdministratorsGroups();
	String getArchitectsGroups();
	String getOperatorsGroups();
	String getGuestsGroups();
}
