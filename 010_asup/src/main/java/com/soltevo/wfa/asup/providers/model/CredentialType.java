/*
 * Binds one credential entry of the system support XML: its connection type, address and host
 * name. It carries no secret field.
 */
package com.soltevo.wfa.asup.providers.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "credentialType", propOrder = {"type", "ipAddress", "hostName"})
@Data
public class CredentialType {

    protected String type;

    // The field is written as ip_address because of this name.
    @XmlElement(name = "ip_address")
    protected String ipAddress;

    @XmlElement(name = "host_name")
    protected String hostName;
}
