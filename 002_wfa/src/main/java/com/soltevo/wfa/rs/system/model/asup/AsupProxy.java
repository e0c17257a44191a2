/*
 * Carries the AutoSupport proxy host and port as a nested XML type rather than a root element, so
 * it appears only inside an enclosing element.
 */
package com.soltevo.wfa.rs.system.model.asup;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The proxy server AutoSupport messages are sent through.
 */
@XmlType(name = "proxy")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "proxy")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AsupProxy {

    @XmlElement(name = "host")
    @ApiModelProperty(value = "Host name or IP address of the proxy server.")
    private String host;

    /**
     * Held as a string, so this class accepts any text and checks no port range.
     */
    @XmlElement(name = "port")
    @ApiModelProperty(value = "Port of the proxy server.")
    private String port;
}
