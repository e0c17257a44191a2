package com.soltevo.wfa.ldap;

/**
 * The LDAP group that gave a user its role, and the name of that role (a UserRoleType constant).
 */
public class LdapUserGroupAndRoleInfo {

	private final String groupName;
	private final String roleName;

	public LdapUserGroupAndRoleInfo(String groupName, String roleName) {
		this.groupName = groupName;
		this.roleName = roleName;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getRoleName() {
		return roleName;
	}
}
