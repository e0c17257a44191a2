/*
 * Lists one dependency of an entity being packed; it is filled through Lombok setters and sent as
 * XML or JSON.
 */
package com.soltevo.wfa.rs.pack.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

import org.jboss.resteasy.links.RESTServiceDiscovery;

/**
 * An entity that another entity depends on, as shown when packing it.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "packMemberInfo")
@Data
public class PackMemberInfo {

    @XmlElement
    private String className;

    @XmlElement
    private String name;

    @XmlElement
    private String description;

    /**
     * A plain string here, unlike the structured Version that EntityInfo uses.
     */
    @XmlElement
    private String version;

    /**
     * RESTEasy link discovery data, included in XML through the element reference and left out of
     * JSON.
     */
    @XmlElementRef
    @JsonIgnore
    private RESTServiceDiscovery rest;
}
