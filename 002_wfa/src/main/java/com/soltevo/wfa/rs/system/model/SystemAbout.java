/*
 * Holds the data returned for a system "about" query, written as an XML document rooted at "about"
 * and as JSON. Field-level JAXB access and Lombok accessors serialize the fields directly. It
 * nests the software version and the AutoSupport runtime details, and carries RESTEasy link
 * discovery for XML only.
 */
package com.soltevo.wfa.rs.system.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.rs.system.model.asup.AsupRuntime;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

import org.jboss.resteasy.links.RESTServiceDiscovery;

/**
 * Represents the system about model.
 * 
 * <p>
 * <b>Model Content:</b><br>
 * <ul>
 * <li><i>WfaSoftwareVersion</i> - WFA software version</li>
 * <li><i>WfaVendor</i> - Name of the WFA vendor</li>
 * <li><i>AutoSupport Runtime</i> - WFA runtime information</li>
 * <li><i>ServerIp</i> - WFA server IP</li>
 * </ul>
 * </p>
 */
@XmlRootElement(name = "about")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "systemAbout")
@Data
public class SystemAbout {

    /**
     * The XML and JSON names are set separately, so renaming one without the other makes the two
     * formats disagree.
     */
    @XmlElement(name = "wfa-software-version")
    @JsonProperty(value = "wfa-software-version")
    @ApiModelProperty(value = "WFA software version.")
    private WfaSoftwareVersion wfaSoftwareVersion;

    @XmlElement(name = "wfa-vendor")
    @JsonProperty(value = "wfa-vendor")
    @ApiModelProperty(value = "Name of the WFA vendor.")
    private String wfaVendor;

    /**
     * Emitted as "runtime", not under the field name.
     */
    @XmlElement(name = "runtime")
    @JsonProperty(value = "runtime")
    @ApiModelProperty(value = "WFA runtime information.")
    private AsupRuntime asupRuntime;

    /**
     * Unlike the other keys, this one is camelCase.
     */
    @XmlElement(name = "serverIp")
    @JsonProperty(value = "serverIp")
    @ApiModelProperty(value = "WFA server IP.")
    private String serverIp;

    /**
     * The element name comes from the referenced type, and the JSON output leaves these links out.
     */
    @XmlElementRef
    @JsonIgnore
    private RESTServiceDiscovery rest;
}
