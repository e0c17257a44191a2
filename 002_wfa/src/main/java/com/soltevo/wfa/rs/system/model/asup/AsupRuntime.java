package com.soltevo.wfa.rs.system.model.asup;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Represents AutoSupport runtime details associated with the WFA server.
 * 
 * <p>
 * <b>Model Content:</b><br>
 * <ul>
 * <li><i>Site</i> - Installation site of the WFA server</li>
 * <li><i>Company</i> - Name of the company</li>
 * <li><i>Host</i> - Host name of the WFA server</li>
 * <li><i>SystemId</i> - Unique identifier of the WFA server</li>
 * <li><i>OperatingSystem</i> - Name and version of the operating system running on the server</li>
 * <li><i>IsHaConfigured</i> - Determines whether HA is configured or not</li>
 * <li><i>Url</i> - WFA server URL</li>
 * </ul>
 * </p>
 */
@XmlType(name = "runtime")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "runtime")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AsupRuntime {

    @NotNull
    @ApiModelProperty(value = "Installation site name of the OnCommand Workflow Automation (WFA) server.")
    private String site;

    @NotNull
    @ApiModelProperty(value = "Name of the company which has specified during installation.")
    private String company;

    @NotNull
    @ApiModelProperty(value = "Name of the host that is running the WFA server.")
    private String host;

    /**
     * The wire name is "system-id" in both XML and JSON.
     */
    @XmlElement(name = "system-id")
    @JsonProperty(value = "system-id")
    @NotNull
    @ApiModelProperty(value = "Unique identifier of the WFA server. This Id is used when you restore the configuration "
            + "on a different system.")
    private String systemId;

    @NotNull
    @ApiModelProperty(value = "Name and version of the operating system that is running the WFA server.")
    private String os;

    @XmlElement(name = "ha-configured")
    @JsonProperty(value = "ha-configured")
    @ApiModelProperty(value = "Determines whether High Availability (HA) is configured for the WFA server or not.")
    private boolean haConfigured;

    @NotNull
    @ApiModelProperty(value = "URL of the WFA server.")
    private String url;
}
