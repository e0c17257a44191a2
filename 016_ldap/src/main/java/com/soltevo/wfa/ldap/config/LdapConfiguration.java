/*
 * Declares read access to the LDAP login settings: server URLs and server list, attribute names,
 * search timeout, and the group names for each role. It also declares persist for the
 * administrator credentials, the administrators group and the domain.
 */
package com.soltevo.wfa.ldap.config;

import java.util.List;
import java.util.Set;

/**
 * Interface to access LDAP settings 
 *
 */
public interface LdapConfiguration {
	
	
	Set<String> getExcludedLocalUserNames();
	public void persist(String adminName, String adminPassword, String administratorsGroupName, String domain);
	public boolean isLdapLoginEnabled();
	public String[] getLdapServerUrlArray();
	public String getUsernameAttribute();
	public int getSearchTimeOutMillis();
	public String getDistinguishedNameAttribute();
	public String getMailAttribute();
	public String getGroupMembershipAttribute();
	public Set<String> getEjbRoleNames(String roleNamePrefix);
	public String getAdministratorsGroups();
	public String getArchitectsGroups();
	public String getOperatorsGroups();
	public String getApproversGroups();
	public String getGuestsGroups();
	public List<LdapServer> getLdapServers();
}
