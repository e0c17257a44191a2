/*
 * Carries the syslog target and its minimum level as XML under the syslog_configuration root or as
 * JSON, with matching names in both forms.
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

/**
 * The syslog server WFA logs to, with the lowest level it sends.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@XmlRootElement(name = "syslog_configuration")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "SyslogConfigurationRepresentation")
public class SyslogConfigurationRepresentation {

    /**
     * Named enable, not enabled as in the mail configuration, so clients must send this exact key.
     * Lombok gives it the getter isEnable.
     */
    @XmlElement(name = "enable")
    @JsonProperty(value = "enable")
    private boolean enable;

    @XmlElement(name = "host")
    @JsonProperty(value = "host")
    private String host;

    /**
     * Any string is accepted, and no level names are checked here.
     */
    @XmlElement(name = "level")
    @JsonProperty(value = "level")
    private String level;
}
