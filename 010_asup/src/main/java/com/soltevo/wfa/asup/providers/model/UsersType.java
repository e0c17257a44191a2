/*
 * Wrapper for the users section, whose entries are written as user elements named after the field.
 */
package com.soltevo.wfa.asup.providers.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "usersType", propOrder = {
        "user"
})
public class UsersType {

    protected List<UserType> user;

    // Creates the list on first use and returns the live instance, so users added to it are
    // marshalled.
    public List<UserType> getUser() {
        if (user == null) {
            user = new ArrayList<UserType>();
        }
        return this.user;
    }

}
