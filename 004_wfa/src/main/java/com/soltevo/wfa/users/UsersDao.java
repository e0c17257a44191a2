/*
 * Local EJB contract for finding, saving and removing users, checking passwords, and handling LDAP
 * and predefined users; only method signatures are declared.
 */
package com.soltevo.wfa.users;

import java.util.List;

import javax.ejb.Local;

@Local
public interface UsersDao
{
     List<User> getAll();

     List<User> getAllUsersOfType( UserRoleType userRoleType );

     void removeUser( int id );

     User getUser( int id );

     User getUserByName( String name );

     void saveUser( User user );

     /**
      * Returns nothing, so an implementation can signal a rejected password only by throwing.
      */
     void validateUserPassword( String password );

     String getPasswordPoliciesString();

     void saveUser( User user, boolean bNotifyUser );

     User getCurrentUser();

     List<User> getPreDefinedUsers();

     User persistLdapUser( String name, String password, UserRoleType userRoleType );

     boolean validatePassword( int id, String password );

     void makeSureNonUpgradeableUsersExistsAfterRestore( List<User> users );

     List<User> getNonUpgradeableUsers();

     List<User> getAllOperatorAndApproverUsers();

     String getGroupNameForUser(User user);
}
