/*
 * Carries a host name with a user name and password as XML or JSON, as a Lombok bean without
 * logic. The password is serialized like the other two fields.
 */
package com.soltevo.wfa.rs.execution.model;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * Host and user credentials of a remote system type.
 */
@XmlRootElement(name = "hostUserCredentials")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "hostUserCredentials")
@Data
public class HostUserCredentials {

    @XmlElement
    private String hostName;

    @XmlElement
    private String userName;

    @XmlElement
    private String password;
}
