/*
 * REST form of an entity that uses the one being saved, marshalled by JAXB from its fields. Lombok
 * supplies the accessors, equals and the no-argument constructor JAXB needs. The other constructor
 * copies each value from the UI domain object of the same name.
 */
package com.soltevo.wfa.rs;

import com.soltevo.wfa.common.entity.Certification;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * RESTFul resource to represent an entity that uses the one being saved: its current version and the version
 * that saving raises it to.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "immediateParentInfo")
@Data
@NoArgsConstructor
public class ImmediateParentInfo {
    /**
     * A primitive, so it is 0 when the element is absent.
     */
    @XmlElement
    private int id;

    @XmlElement
    private String displayName;

    @XmlElement
    private String name;

    @XmlElement
    private Certification certification;

    @XmlElement
    private String version;

    @XmlElement
    private String autoUpdatedVersion;

    /**
     * Copies all six values one to one; a null argument throws NullPointerException.
     */
    public ImmediateParentInfo(com.soltevo.wfa.ui.domain.ImmediateParentInfo immediateParentInfo) {
        this.id = immediateParentInfo.getId();
        this.displayName = immediateParentInfo.getDisplayName();
        this.name = immediateParentInfo.getName();
        this.certification = immediateParentInfo.getCertification();
        this.version = immediateParentInfo.getVersion();
        this.autoUpdatedVersion = immediateParentInfo.getAutoUpdatedVersion();
    }
}
