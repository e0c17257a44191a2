package com.soltevo.wfa.rs.system.model.asup;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.rs.NoBodySupported;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Represents AutoSupport configuration details.
 * 
 * <p>
 * <b>Model Content:</b><br>
 * <ul>
 * <li><i>IsEnabled</i> - Determines whether AutoSupport is enabled or not</li>
 * <li><i>Protocol</i> - Protocol used for AutoSupport</li>
 * <li><i>Destination</i> - Destination URL</li>
 * <li><i>Content</i> - Type of content</li>
 * <li><i>SenderMailAddress</i> - Email address of the sender</li>
 * <li><i>Scheduler</i> - Schedule time at which AutoSupport will be sent</li>
 * <li><i>Proxy</i> - Details about the AutoSupport proxy server</li>
 * <li><i>Runtime</i> - AutoSupport runtime details</li>
 * </ul>
 * </p>
 */
@XmlRootElement(name = "asup-configuration")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "asupConfiguration")
@NoBodySupported
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AsupConfiguration {

    /**
     * This is a primitive, so a request that omits "enabled" binds as false rather than failing
     * validation. Lombok names the accessors isEnabled() and setEnabled().
     */
    @XmlElement(name = "enabled")
    @JsonProperty(value = "enabled")
    @ApiModelProperty(value = "Determines whether AutoSupport is enabled or not.")
    private boolean isEnabled;

    /**
     * The value must match an AsupProtocol constant name exactly. A null value is rejected during
     * validation.
     */
    @NotNull
    @ApiModelProperty(value = "Protocol used for AutoSupport. Possible values")
    private AsupProtocol protocol;

    @NotNull
    @ApiModelProperty(value = "Destination URL. AutoSupport message will be sent to this URL.", required = true)
    private String destination;

    @NotNull
    @ApiModelProperty(value = "Type of content of the AutoSupport message. Possible values", required = true)
    private AsupContent content;

    @XmlElement(name = "sender-mail-address")
    @JsonProperty(value = "sender-mail-address")
    @ApiModelProperty(value = "Email address of the sender.")
    private String senderMailAddress;

    @NotNull
    @Valid
    @ApiModelProperty(value = "Schedule time at which AutoSupport will be sent.")
    private AsupScheduler scheduler;

    @ApiModelProperty(value = "Details about the AutoSupport proxy server.")
    private AsupProxy proxy;

    @NotNull
    @Valid
    @ApiModelProperty(value = "AutoSupport runtime details.")
    private AsupRuntime runtime;
}
