/*
 * Holds a remote system type for XML and JSON exchange and has no conversion logic of its own.
 * Lombok supplies the accessors and the default constructor, and callers fill the fields. The
 * protocol details, lock and update stamps travel with the type, and the RESTEasy links are
 * written to XML only.
 */
package com.soltevo.wfa.rs.remotesystemtype.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.command.model.ConnectionProtocol;
import com.soltevo.wfa.command.model.ProtocolDetail;
import com.soltevo.wfa.common.jaxb.JAXBCustomDateAdapter;
import com.soltevo.wfa.rs.model.Version;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Data;

import org.jboss.resteasy.links.RESTServiceDiscovery;

/**
 * A remote system type: how WFA connects to a kind of remote system, with its protocols and the
 * Perl script that tests connectivity.
 */
@XmlRootElement(name = "remoteSystemType")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "remoteSystemType")
@Data
public class RemoteSystemType {

    @XmlElement
    private int id;

    @XmlAttribute
    @ApiModelProperty(value = "UUID that uniquely identifies the remote system type.")
    private String uuid;

    @XmlElement
    private String name;

    @XmlElement
    private String description;

    @XmlElement
    @ApiModelProperty(value = "Connection protocol of the remote system type.")
    private ConnectionProtocol connectionProtocol;

    /**
     * In XML each detail is a protocolDetail element inside a protocolDetails wrapper, and JSON
     * names the array protocolDetails. Because the list starts empty, the getter returns a list
     * rather than null until a setter replaces it.
     */
    @XmlElement(name = "protocolDetail")
    @XmlElementWrapper(name = "protocolDetails")
    @JsonProperty("protocolDetails")
    @ApiModelProperty(value = "Default ports and timeouts of the protocols.")
    private List<ProtocolDetail> protocolDetails = new ArrayList<>();

    @XmlElement
    @ApiModelProperty(value = "Perl script that tests connectivity to a remote system of this type.")
    private String connectivityScript;

    @XmlElement
    @ApiModelProperty(value = "Certified by, possible values are: NONE, PS, COMMUNITY, USER_LOCKED and NETAPP.")
    private String certification;

    @XmlElement
    @ApiModelProperty(value = "Entity version of the remote system type.")
    private Version version;

    /**
     * Left out of JSON while null, so an unlocked type shows no lockedBy key; XML also omits a
     * null element.
     */
    @XmlElement
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String lockedBy;

    @XmlElement
    private String updatedBy;

    /**
     * The XML form of the date goes through JAXBCustomDateAdapter rather than the default date
     * format.
     */
    @XmlElement
    @XmlJavaTypeAdapter(JAXBCustomDateAdapter.class)
    private Date updatedOn;

    /**
     * RESTEasy link data, written in XML through the element reference and hidden from JSON.
     */
    @XmlElementRef
    @JsonIgnore
    private RESTServiceDiscovery rest;
}
