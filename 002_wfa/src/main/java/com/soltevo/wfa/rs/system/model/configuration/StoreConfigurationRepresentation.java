/*
 * Models store settings (a url, an on/off flag, a refresh interval, and the result of the last
 * update), bound to XML under store_configuration and to JSON with matching names through JAXB,
 * Jackson and Lombok.
 */
package com.soltevo.wfa.rs.system.model.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@XmlRootElement(name = "store_configuration")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "StoreConfigurationRepresentation")
public class StoreConfigurationRepresentation {
    @XmlElement(name = "url")
    @JsonProperty(value = "url")
    private String url;
       
    @XmlElement(name = "enabled")
    @JsonProperty(value = "enabled")
    private boolean enabled;
    
    @XmlElement(name = "refreshFrequencyHours")
    @JsonProperty(value = "refreshFrequencyHours")
    private int refreshFrequencyHours;

    /**
     * Because lastUpdateTimestamp is a primitive long, it reads 0 rather than null when the input
     * has none, while the two message strings stay null instead.
     */
    @XmlElement(name = "lastUpdateTimestamp")
    @JsonProperty(value = "lastUpdateTimestamp")
    private long lastUpdateTimestamp;

    @XmlElement(name = "lastUpdateErrorMessage")
    @JsonProperty(value = "lastUpdateErrorMessage")
    private String lastUpdateErrorMessage;

    @XmlElement(name = "alertMessage")
    @JsonProperty(value = "alertMessage")
    private String alertMessage;
}
