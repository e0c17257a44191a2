package com.soltevo.wfa.rs.remotesystemtype.model;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * This RS entity is used in the connectivity test request for the system type using Perl scripts
 */
@XmlRootElement(name = "perlScriptConnectivityTestRequest")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel("perlScriptConnectivityTestRequest")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PerlScriptConnectivityTestRequest {
    @XmlElement
    private String hostNameIp;
    @XmlElement
    private String userName;
    @XmlElement
    private String password;
    @XmlElement
    RemoteSystemType remoteSystemType;
}
