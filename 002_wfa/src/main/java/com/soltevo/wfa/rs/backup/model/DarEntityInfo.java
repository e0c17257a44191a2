/*
 * Holds one entity's descriptive details for XML and JSON exchange, with each field mapped under
 * its own name in both formats. Lombok generates the accessors, equality, hashing and the
 * no-argument and all-argument constructors, the latter taking fields in declaration order from
 * type to platformCompatible.
 */
package com.soltevo.wfa.rs.backup.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement(name = "dar_entity_info")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "darEntityInfo")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class DarEntityInfo {

    @XmlElement(name = "type")
    @JsonProperty("type")
    private String type;

    @XmlElement(name = "name")
    @JsonProperty("name")
    private String name;

    @XmlElement(name = "uuid")
    @JsonProperty("uuid")
    private String uuid;

    @XmlElement(name = "certification")
    @JsonProperty("certification")
    private String certification;

    @XmlElement(name = "existenceState")
    @JsonProperty("existenceState")
    private String existenceState;

    @XmlElement(name = "existingVersion")
    @JsonProperty("existingVersion")
    private String existingVersion;

    @XmlElement(name = "darVersion")
    @JsonProperty("darVersion")
    private String darVersion;

    /**
     * Being a primitive boolean, this reads false whenever input omits it, and can never be null.
     */
    @XmlElement(name = "platformCompatible")
    @JsonProperty("platformCompatible")
    private boolean platformCompatible;
}
