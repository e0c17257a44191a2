/*
 * Mutable bean with a no-argument constructor and a getter and setter for each of its four fields:
 * name, role, categories and the ldap flag.
 */
package com.soltevo.wfa.model;

import com.soltevo.wfa.users.UserRoleType;

/**
 * A user as the user web service returns it.
 */
public class User {
    private String name;
    private UserRoleType role;
    private String[] categories;
    private boolean ldap;

    public User() {
    }

    public User(String name, UserRoleType role, String[] categories, boolean ldap) {
        this.name = name;
        this.role = role;
        this.categories = categories;
        this.ldap = ldap;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UserRoleType getRole() {
        return role;
    }

    public void setRole(UserRoleType role) {
        this.role = role;
    }

    /**
     * Returns the stored array itself. setCategories and the constructor keep the caller's array
     * uncopied, so changes on either side show through.
     */
    public String[] getCategories() {
        return categories;
    }

    public void setCategories(String[] categories) {
        this.categories = categories;
    }

    public boolean isLdap() {
        return ldap;
    }

    public void setLdap(boolean ldap) {
        this.ldap = ldap;
    }

}
