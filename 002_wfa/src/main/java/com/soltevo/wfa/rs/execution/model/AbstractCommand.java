package com.soltevo.wfa.rs.execution.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlID;

import lombok.Data;

import org.jboss.resteasy.links.RESTServiceDiscovery;

/**
 * The execution instance of a command as a running script sees it. The id is the execution
 * instance UUID, which fills the path of the links to the script call-backs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public abstract class AbstractCommand {

    @XmlID
    @XmlElement
    @ApiModelProperty(value = "Execution instance UUID.")
    private String id;

    @XmlElement
    private String userName;

    @XmlElement
    private String workflowName;

    @XmlElement
    private String commandName;

    @XmlElement
    private int jobId;

    @XmlElement
    private int workflowId;

    @XmlElementRef
    @JsonIgnore
    private RESTServiceDiscovery rest;
}
