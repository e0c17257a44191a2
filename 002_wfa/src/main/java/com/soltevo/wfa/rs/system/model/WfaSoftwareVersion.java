package com.soltevo.wfa.rs.system.model;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Represents WFA software version.
 * 
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "wfaSoftwareVersion")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WfaSoftwareVersion {

    // Major version of WFA.
    private String majorVersion;

    // Minor version of WFA.
    private String minorVersion;

    // Maintenance version of WFA.
    private String maintenanceVersion;

    // Configuration version of WFA.
    private String configurationVersion;

    // Content version of WFA.
    private String contentVersion;

    // Build number of WFA.
    private String buildNumber;
}
