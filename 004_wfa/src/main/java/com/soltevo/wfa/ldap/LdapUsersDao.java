/*
 * Declares the local EJB contract for stored LDAP settings, groups and servers. It reads and
 * writes the whole LdapConfigurationDto, finds, saves and removes LdapGroup rows by id, name, role
 * or member user name, and saves, fetches or removes server entries.
 */
package com.soltevo.wfa.ldap;

import com.soltevo.wfa.ldap.config.LdapConfiguration;
import com.soltevo.wfa.users.UserRoleType;

import java.util.List;

import javax.ejb.Local;

@Local
public interface LdapUsersDao extends LdapConfiguration {

    LdapConfigurationDto getLdapConfigurationDto();

    void setLdapConfigurationDto(LdapConfigurationDto ldapConfigurationDto);

    LdapGroup getGroupByName(String name);

    void saveGroup(LdapGroup group);

    LdapGroup getGroup(int id);

    void removeGroup(int id);

    /**
     * One role applies to every name in the list, so groups of different roles need separate
     * calls.
     */
    void addGroupsByRole(List<String> groupNames, UserRoleType userRoleType);

    List<LdapGroup> getAllGroups();

    List<LdapGroup> getAllOperatorAndApproverGroups();

    List<LdapGroup> getAllApproverGroups();

    void removeAllGroups();

    LdapGroup getGroupByUserName(String userName);

    void removeAllLdapServers();

    void saveLdapServers(List<com.soltevo.wfa.ldap.config.LdapServer> ldapServers);

    void saveLdapServer(com.soltevo.wfa.ldap.config.LdapServer ldapServer);

    /**
     * The unqualified LdapServer here and below resolves to com.soltevo.wfa.ldap.LdapServer. That
     * is a different type from the config.LdapServer taken by the save methods.
     */
    void removeLdapServer(LdapServer ldapServer);

    LdapServer getLdapServer(String id);
}
