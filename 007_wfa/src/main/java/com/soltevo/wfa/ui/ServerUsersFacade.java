/*
 * Remote contract for user and LDAP group administration, covering users, passwords and
 * password-policy text, LDAP groups, and operator and approver listings.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.ldap.LdapGroup;
import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UserRoleType;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;
import org.w3c.dom.Document;

@Local
@RemoteDestination
public interface ServerUsersFacade {

    void removeUsers(int[] userIds);

    /**
     * The listing methods return DOM Documents, while single lookups return User or LdapGroup
     * objects.
     */
    Document getAllUsers();

    Document getAllUsersOfType(UserRoleType userRoleType);

    User getUser(int userId);

    void saveUser(User user);

    void saveUser(User user, String password);

    User getCurrentUser();

    void validateUserPassword(String password);

    String getPasswordPoliciesString();

    Document getAllOperatorAndApproverUsers();

    void saveLdapGroup(LdapGroup ldapGroup);

    void removeLdapGroup(int id);

    Document getAllLdapGroups();

    LdapGroup getLdapGroup(int id);

    Document getAllOperatorAndApproverGroups();
}
