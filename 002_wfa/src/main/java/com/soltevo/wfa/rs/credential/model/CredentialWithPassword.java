package com.soltevo.wfa.rs.credential.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Used to set the password on credential creation (but not return it on the GET operation)
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CredentialWithPassword extends Credential {

    @XmlElement
    String password;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        throw new IllegalArgumentException("It is illegal to set password");
    }
}
