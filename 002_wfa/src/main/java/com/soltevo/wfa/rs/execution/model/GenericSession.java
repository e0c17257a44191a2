/*
 * Holds the UUID of a generic execution session, plus REST links that are written to XML only.
 */
package com.soltevo.wfa.rs.execution.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.jboss.resteasy.links.RESTServiceDiscovery;

/**
 * A generic execution session, opened by a script that calls WFA outside a command.
 */
@XmlRootElement(name = "genericSession")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "genericSession")
@NoArgsConstructor
@Data
public class GenericSession {

    @XmlElement
    private String uuid;

    @XmlElementRef
    @JsonIgnore
    private RESTServiceDiscovery rest;

    public GenericSession(String uuid) {
        this.uuid = uuid;
    }
}
