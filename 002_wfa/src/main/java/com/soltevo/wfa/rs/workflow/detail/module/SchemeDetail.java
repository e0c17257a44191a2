/*
 * Describes a scheme for transfer by its uuid, names, description, scheme type, certification and
 * version, as a JAXB and Swagger data object with Lombok accessors and constructors.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.finders.model.scheme.SchemeType;
import com.soltevo.wfa.rs.model.Version;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel("schemeDetail")
public class SchemeDetail {

    /**
     * The scheme is identified by its uuid; its database id is not sent.
     */
    @XmlElement
    private String uuidScheme;

    @XmlElement
    private String name;

    @XmlElement
    private String prettyName;

    @XmlElement
    private String description;

    @XmlElement
    private SchemeType schemeType;

    /**
     * Held as the Certification type itself, while Filter and Finder carry only its constant name
     * as a string.
     */
    @XmlElement
    private Certification certification;

    @XmlElement
    private Version version;
}
