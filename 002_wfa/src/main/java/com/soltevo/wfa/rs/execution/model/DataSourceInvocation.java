/*
 * Gives a running acquisition script the name, host and port of the data source it reads. It also
 * carries REST links, which appear in XML only.
 */
package com.soltevo.wfa.rs.execution.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

import org.jboss.resteasy.links.RESTServiceDiscovery;

/**
 * The data source an acquisition script reads, as the script's execution instance sees it.
 */
@XmlRootElement(name = "dataSourceInvocation")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "dataSourceInvocation")
@Data
public class DataSourceInvocation {

    /**
     * XmlID lets other elements of the same XML document refer to this invocation by its id.
     */
    @XmlID
    @XmlElement
    private String id;

    @XmlElement
    private String dataSourceName;

    @XmlElement
    private String host;

    /**
     * Primitive int, 0 when unset.
     */
    @XmlElement
    private int port;

    @XmlElementRef
    @JsonIgnore
    private RESTServiceDiscovery rest;
}
