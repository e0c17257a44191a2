/*
 * Binds one user entry of the system support XML: name, role and ldap, each written as a text
 * element.
 */
package com.soltevo.wfa.asup.providers.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userType", propOrder = {"name", "role", "ldap"})
@Data
public class UserType {

    protected String name;

    protected String role;

    protected String ldap;
}
