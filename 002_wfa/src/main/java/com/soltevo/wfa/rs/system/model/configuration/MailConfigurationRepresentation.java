/*
 * Carries the mail server settings as XML under the mail_configuration root or as JSON, and each
 * field has the same name in both forms.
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
 * The mail server WFA sends notifications through. The password is only read from requests.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@XmlRootElement(name = "mail_configuration")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "MailConfigurationRepresentation")
public class MailConfigurationRepresentation {

    /**
     * The all-arguments constructor follows the field order: enabled, serverAddress, senderEmail,
     * userName, password.
     */
    @XmlElement(name = "enabled")
    @JsonProperty(value = "enabled")
    private boolean enabled;

    /**
     * A free string; nothing here checks the address format or splits off a port.
     */
    @XmlElement(name = "serverAddress")
    @JsonProperty(value = "serverAddress")
    private String serverAddress;

    @XmlElement(name = "senderEmail")
    @JsonProperty(value = "senderEmail")
    private String senderEmail;

    @XmlElement(name = "userName")
    @JsonProperty(value = "userName")
    private String userName;

    @XmlElement(name = "password")
    @JsonProperty(value = "password")
    private String password;
}
