/*
 * Carries a remote system credential between REST clients and the server as XML or JSON, as a
 * Lombok bean with no logic. The ip field holds an address or a pattern, and matchType names which
 * of EXACT or PATTERN applies. There are two protocol lists: one for the settings of the remote
 * system type and one for those stored on the credential itself.
 */
package com.soltevo.wfa.rs.credential.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.command.model.CommandCredentialMatchType;
import com.soltevo.wfa.command.model.ConnectionProtocolDetail;
import com.soltevo.wfa.command.model.ConnectionType;
import com.soltevo.wfa.common.ssl.CertificateResponse;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

import org.jboss.resteasy.links.RESTServiceDiscovery;

/**
 * Credential of a remote system (storage controller, host), identified by name or IP address.
 * The password is read from requests and returned to the script call-backs only.
 */
@XmlRootElement(name = "credential")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "credential")
@Data
public class Credential {

    @XmlElement
    @ApiModelProperty(value = "Name of the credential.")
    private String name;

    /**
     * XmlID makes ip the key by which other elements of the same XML document can refer to this
     * credential, so it should be unique within one document. JAXB requires such a field to be a
     * String.
     */
    @XmlID
    @XmlElement
    @ApiModelProperty(value = "IP address or pattern of the remote system.")
    private String ip;

    @XmlElement
    @ApiModelProperty(value = "Match type. Possible values are: EXACT and PATTERN.")
    private CommandCredentialMatchType matchType;

    @XmlElement
    @ApiModelProperty(value = "Connection type. Possible values are: ONTAP, DFM, VIRTUAL_CENTER, OTHER and CUSTOM.")
    private ConnectionType connectionType;

    @XmlElement
    @ApiModelProperty(value = "Name of the remote system type.")
    private String remoteSystemType;

    @XmlElement
    @ApiModelProperty(value = "UUID of the remote system type.")
    private String remoteSystemTypeUuid;

    @XmlElement
    private String userName;

    @XmlElement
    private String password;

    /**
     * Starts as an empty list, so a request that omits the element leaves an empty list rather
     * than null. In XML, one connectionProtocolDetail per entry sits inside
     * connectionProtocolDetails.
     */
    @XmlElement(name = "connectionProtocolDetail")
    @XmlElementWrapper(name = "connectionProtocolDetails")
    @JsonProperty("connectionProtocolDetails")
    @ApiModelProperty(value = "Protocols of the remote system type with this credential's ports and timeouts.")
    private List<ConnectionProtocolDetail> connectionProtocolDetails = new ArrayList<>();

    /**
     * Same element type as connectionProtocolDetails but a separate list, holding the settings
     * kept on the credential. It appears under protocolDetails/protocolDetail in XML and also
     * starts empty.
     */
    @XmlElement(name = "protocolDetail")
    @XmlElementWrapper(name = "protocolDetails")
    @JsonProperty("protocolDetails")
    @ApiModelProperty(value = "Protocol settings stored on this credential.")
    private List<ConnectionProtocolDetail> protocolDetails = new ArrayList<>();

    /**
     * Null when there is no certificate to show, in which case JAXB writes no element.
     */
    @XmlElement
    @ApiModelProperty(value = "Certificate of the remote system, when it is not trusted yet.")
    private CertificateResponse certificate;

    /**
     * Primitive, so an omitted value reads as false.
     */
    @XmlElement
    @ApiModelProperty(value = "Whether the remote system's certificate is to be trusted.")
    private boolean trustCertificate;

    /**
     * Link data appears only in XML; JSON output skips it.
     */
    @XmlElementRef
    @JsonIgnore
    private RESTServiceDiscovery rest;
}
