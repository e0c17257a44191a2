/*
 * Carries a workflow function to REST clients as XML or JSON, with no logic of its own. This
 * covers its ids, name, MVEL body, argument count, certification and version, plus lock and update
 * details.
 */
package com.soltevo.wfa.rs.function.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.soltevo.wfa.common.jaxb.JAXBCustomDateAdapter;
import com.soltevo.wfa.rs.model.Version;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Data;

import org.jboss.resteasy.links.RESTServiceDiscovery;

/**
 * A function that workflow expressions call, defined in MVEL.
 */
@XmlRootElement(name = "function")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "function")
@Data
public class FunctionRepresentation {

    @XmlElement
    private int id;

    /**
     * The UUID is an attribute of the function element, while the numeric id is a child element.
     */
    @XmlAttribute
    @ApiModelProperty(value = "UUID that uniquely identifies the function.")
    private String uuid;

    @XmlElement
    private String name;

    @XmlElement
    private String description;

    @XmlElement
    @ApiModelProperty(value = "MVEL definition of the function.")
    private String mvelDefinition;

    /**
     * Primitive int, so an omitted count reads as 0.
     */
    @XmlElement
    @ApiModelProperty(value = "Number of arguments of the function.")
    private int argumentNumber;

    @XmlElement
    @ApiModelProperty(value = "Certified by, possible values are: NONE, PS, COMMUNITY, USER_LOCKED and NETAPP.")
    private String certification;

    @XmlElement
    @ApiModelProperty(value = "Entity version of the function.")
    private Version version;

    /**
     * JSON leaves lockedBy out while it is null; JAXB likewise writes no element for a null field.
     */
    @XmlElement
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String lockedBy;

    @XmlElement
    private String updatedBy;

    /**
     * In XML the date goes through JAXBCustomDateAdapter instead of JAXB's default date form.
     */
    @XmlElement
    @XmlJavaTypeAdapter(JAXBCustomDateAdapter.class)
    private Date updatedOn;

    @XmlElementRef
    @JsonIgnore
    private RESTServiceDiscovery rest;
}
