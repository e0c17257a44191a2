/*
 * Bundles an LDAP configuration with a user name and password so that all three arrive in one XML
 * or JSON request body.
 */
package com.soltevo.wfa.rs.system.model.ldap;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * An LDAP configuration to test, with the user that logs in through it.
 */
@XmlRootElement(name = "LdapConfigurationPresentation")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "LdapConfigurationPresentation")
@Data
public class LdapConfigurationPresentation {

    /**
     * The required flags only mark these fields in the Swagger model; nothing here rejects a body
     * that lacks them.
     */
    @XmlElement
    @ApiModelProperty(value = "LDAP configuration to test.", required = true)
    private LdapConfiguration ldapConfiguration;

    @XmlElement
    @ApiModelProperty(value = "Name of the user to authenticate.", required = true)
    private String userName;

    @XmlElement
    @ApiModelProperty(value = "Password of the user.", required = true)
    private String password;
}
