/*
 * Enumerates user roles, each carrying the lowercase EJB role names it grants: the roles passed to
 * its constructor, followed by its own name.
 */
package com.soltevo.wfa.users;

import java.util.ArrayList;
import java.util.List;

/**
 * Enum representing the different role types
 */
public enum  UserRoleType {

    Guest,
    Operator(Guest),
    Approver(Operator, Guest),
    Architect(Approver, Operator, Guest),
    /**
     * Admin's list becomes [guest, approver, operator, architect, admin]; constants name only
     * earlier constants, which are already constructed.
     */
    Admin(Guest, Approver, Operator, Architect),
    System,
    Backup;

    private List<String> ejbRoles;

    UserRoleType(UserRoleType... additionalRoles) {
        ejbRoles = new ArrayList<>(additionalRoles.length + 1);
        for (UserRoleType additionalRole : additionalRoles) {
            ejbRoles.add(additionalRole.name().toLowerCase());
        }
        ejbRoles.add(name().toLowerCase());
    }

    public List<String> getEjbRoles() {
        return ejbRoles;
    }
}
