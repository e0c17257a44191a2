/*
 * Checks that LdapUsersDaoImpl.getEjbRoleNames maps each role name to the set of EJB role names it
 * grants.
 */
package com.soltevo.wfa.users;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soltevo.wfa.ldap.LdapUsersDaoImpl;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class UserRoleTypeTest {

    /** The LDAP login module grants these EJB roles through LdapUsersDao.getEjbRoleNames. */
    @Test
    void eachRoleExpandsToTheRolesBelowIt() {
        // Built with its no-argument constructor, so role mapping needs no injected state.
        LdapUsersDaoImpl dao = new LdapUsersDaoImpl();
        assertEquals(set("guest"), dao.getEjbRoleNames("Guest"));
        assertEquals(set("guest", "operator"), dao.getEjbRoleNames("Operator"));
        // For example, Approver grants approver plus the two roles below it, guest and operator,
        // making three names.
        assertEquals(set("guest", "operator", "approver"), dao.getEjbRoleNames("Approver"));
        assertEquals(set("guest", "operator", "approver", "architect"), dao.getEjbRoleNames("Architect"));
        assertEquals(set("guest", "operator", "approver", "architect", "admin"), dao.getEjbRoleNames("Admin"));
        // System and Backup stand outside the chain: each grants only its own role.
        assertEquals(set("system"), dao.getEjbRoleNames("System"));
        assertEquals(set("backup"), dao.getEjbRoleNames("Backup"));
    }

    private static HashSet<String> set(String... roles) {
        return new HashSet<>(Arrays.asList(roles));
    }
}
