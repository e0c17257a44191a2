/*
 * Wrapper for the credentials section, whose entries are written as credential elements named
 * after the field.
 */
package com.soltevo.wfa.asup.providers.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "credentialsType", propOrder = {
        "credential"
})
public class CredentialsType {

    protected List<CredentialType> credential;

    // Creates the list on first use and returns that live instance, so callers add credentials to
    // it directly.
    public List<CredentialType> getCredential() {
        if (credential == null) {
            credential = new ArrayList<CredentialType>();
        }
        return this.credential;
    }

}
