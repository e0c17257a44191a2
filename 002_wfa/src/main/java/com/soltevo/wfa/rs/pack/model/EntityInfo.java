/*
 * Describes one pack member for XML or JSON. Lombok supplies the accessors and only the default
 * constructor, so callers fill it through setters.
 */
package com.soltevo.wfa.rs.pack.model;

import com.soltevo.wfa.rs.model.Version;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * An entity that is a member of a pack.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "entityInfo")
@Data
public class EntityInfo {

    /**
     * Written as an XML attribute of the entityInfo element, while the other fields are child
     * elements.
     */
    @XmlAttribute
    @ApiModelProperty(value = "UUID of the entity.")
    private String uuid;

    @XmlElement
    private String name;

    @XmlElement
    @ApiModelProperty(value = "Display name of the entity's type.")
    private String type;

    @XmlElement
    private String description;

    @XmlElement
    @ApiModelProperty(value = "Certified by, possible values are: NONE, PS, COMMUNITY, USER_LOCKED and NETAPP.")
    private String certification;

    /**
     * Uses the REST Version type, so it serializes as separate major, minor and revision values
     * rather than an x.y.z string.
     */
    @XmlElement
    @ApiModelProperty(value = "Entity version.")
    private Version version;
}
