package com.soltevo.wfa.rs.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * RESTFul resource to represent an entity version x.y.z, with elements for major, minor and revision.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "version")
@Data
@NoArgsConstructor
public class Version {
    @XmlElement
    private int major;

    @XmlElement
    private int minor;

    @XmlElement
    private int revision;

    public Version(com.soltevo.wfa.common.entity.Version version) {
        this.major = version.getMajor();
        this.minor = version.getMinor();
        this.revision = version.getRevision();
    }

    /** The x.y.z form that the entities store. */
    @JsonIgnore
    public String getVersionString() {
        return major + "." + minor + "." + revision;
    }
}
