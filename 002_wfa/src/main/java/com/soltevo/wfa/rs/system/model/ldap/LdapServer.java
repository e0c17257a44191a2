/*
 * Describes one LDAP server connection as exchanged over REST in XML or JSON: its URL, bind
 * credentials, base distinguished name, a certificate trust flag and the server certificate.
 * Lombok's @Data generates the accessors, equals, hashCode and toString, and unknown JSON
 * properties are skipped on read.
 */
package com.soltevo.wfa.rs.system.model.ldap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.common.ssl.CertificateResponse;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

import org.jboss.resteasy.links.RESTServiceDiscovery;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "ldapServer")
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class LdapServer {

    @XmlElement
    @ApiModelProperty(value = "URL addresses of the LDAP server.", required = true, example = "ldap://<ldap-server-address>")
    private String url;
    @XmlElement
    @ApiModelProperty("Bind username")
    private String bindUsername;
    @XmlElement
    @ApiModelProperty("Bind password")
    private String bindPassword;
    @XmlElement
    @ApiModelProperty("Base Distinguished Name")
    private String baseDistinguishedName;
    @XmlElement
    @ApiModelProperty("trust certificate flag")
    private boolean trustCertificate;
    /**
     * Named certificate in both XML and JSON, whatever the field is called.
     */
    @ApiModelProperty("Server certificate.")
    @XmlElement(name="certificate")
    @JsonProperty("certificate")
    private CertificateResponse certificate;
    /**
     * Holds RESTEasy link discovery data, written as an XML element reference and left out of
     * JSON.
     */
    @XmlElementRef
    @JsonIgnore
    private RESTServiceDiscovery rest;
}
