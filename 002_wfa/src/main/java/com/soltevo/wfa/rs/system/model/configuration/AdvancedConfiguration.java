/*
 * Carries advanced settings, three integers and the installed packs, as a REST model that
 * serializes to XML and JSON. The convert method builds a fresh instance from raw values, and the
 * pack DAO helps turn each domain pack into the REST Pack type.
 */
package com.soltevo.wfa.rs.system.model.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.packs.PackDao;
import com.soltevo.wfa.rs.pack.model.Pack;

import io.swagger.annotations.ApiModel;

import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement(name = "advanced_configuration")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel("advancedConfiguration")
public @Data @NoArgsConstructor @AllArgsConstructor class AdvancedConfiguration {

    @XmlElement(name = "cacheJobExecutionMaxRecords")
    @JsonProperty("cacheJobExecutionMaxRecords")
    private int cacheJobExecutionMaxRecords;

    @XmlElement(name = "acquisitionNotificationThreshold")
    @JsonProperty("acquisitionNotificationThreshold")
    private int acquisitionNotificationThreshold;

    @XmlElement(name = "acquisitionNotificationIntervalFactor")
    @JsonProperty("acquisitionNotificationIntervalFactor")
    private int acquisitionNotificationIntervalFactor;

    @XmlElement(name = "installedPacks")
    @JsonProperty("installedPacks")
    private List<Pack> installedPacks;

    /**
     * Ignores the state of the instance it is called on and returns a new one. The packs list must
     * not be null, or stream() throws NullPointerException, and an empty list yields an empty one.
     */
    public AdvancedConfiguration convert(int cacheJobExecutionMaxRecords, int acquisitionNotificationThreshold, int acquisitionNotificationIntervalFactor,
                                         List<com.soltevo.wfa.packs.Pack> installedPacks, PackDao packDao){
        // Arguments go by position to the Lombok all-args constructor, which follows field
        // declaration order, so reordering the fields would silently swap these ints. The stream
        // keeps the pack order.
        return new AdvancedConfiguration(
                cacheJobExecutionMaxRecords,
                acquisitionNotificationThreshold,
                acquisitionNotificationIntervalFactor,
                installedPacks.stream().map(pack -> new Pack().convert(pack, packDao)).collect(Collectors.toList()));
    }
}
