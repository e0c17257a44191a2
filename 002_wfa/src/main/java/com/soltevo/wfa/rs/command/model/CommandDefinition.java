/*
 * Carries a command definition in and out of the REST layer as XML and JSON. JAXB binds the fields
 * directly because of field access, and Jackson reads and writes through the getters and setters
 * that Lombok generates, along with equals, hashCode, toString and both constructors. The three
 * collections are wrapped in plural XML elements with singular item names, and Jackson uses the
 * same plural names as keys. Each field is independent, so no call order is required.
 */
package com.soltevo.wfa.rs.command.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.command.model.CommandType;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.jaxb.JAXBCustomDateAdapter;
import com.soltevo.wfa.rs.model.Version;
import com.soltevo.wfa.rs.workflow.detail.module.CommandImplementationDetail;
import com.soltevo.wfa.rs.workflow.detail.module.CommandParameterMappingDetail;
import com.soltevo.wfa.rs.workflow.detail.module.ParameterDefinitionDetail;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jboss.resteasy.links.RESTServiceDiscovery;

/**
 * Data object that represents the representation of a command definition.
 */
@XmlRootElement(name = "commandDefinition")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "commandDefinition")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CommandDefinition {

    @XmlElement
    @ApiModelProperty(value = "Id of the command.")
    private int id;

    @XmlElement
    @ApiModelProperty(value = "Uuid of the command.")
    private String uuid;

    @XmlElement
    @ApiModelProperty(value = "Name of the command.")
    private String name;

    /**
     * Defaults to an empty string, so an instance built with the no-arg constructor, or read from
     * input without this element, holds "" rather than null; the all-args constructor stores
     * whatever it is given, including null.
     */
    @XmlElement
    private String schemeNames = "";

    @XmlElement
    @ApiModelProperty(value = "Description of the command.")
    private String description;

    @XmlElement
    private Certification certification;

    @XmlElement
    @ApiModelProperty(value = "Reservation script of the command.")
    private String reservationScript;

    @XmlElement
    private String congruenceTest;

    @XmlElement
    private String stringRepresentation;

    @XmlElement
    private String platformCompatible;

    @XmlElement
    private String reservationRepresentation;

    /**
     * Produces XML such as parameter-definitions wrapping parameter-definition items, and a JSON
     * key of the same plural name; as a Set it keeps elements that are equal by equals only once.
     */
    @XmlElement(name = "parameter-definition")
    @XmlElementWrapper(name = "parameter-definitions")
    @JsonProperty("parameter-definitions")
    private Set<ParameterDefinitionDetail> parameters;

    @XmlElement(name = "parameter-mapping")
    @XmlElementWrapper(name = "parameter-mappings")
    @JsonProperty("parameter-mappings")
    private Set<CommandParameterMappingDetail> commandParameterMappings;

    @XmlElement(name = "command-implementation")
    @XmlElementWrapper(name = "command-implementations")
    @JsonProperty("command-implementations")
    private Set<CommandImplementationDetail> commandImplementations;

    /**
     * Being a primitive, it reads as 0 rather than null when the element is absent.
     */
    @XmlElement
    private int timeoutInSeconds;

    @XmlElement
    private CommandType type;

    @XmlElement
    private int samplingIntervalInSeconds;

    @XmlElement
    private String minSoftwareVersions;

    @XmlElement
    private Version version;

    @XmlElement
    private String updatedBy;

    /**
     * The adapter controls the text form of this date in XML.
     */
    @XmlElement
    @XmlJavaTypeAdapter(JAXBCustomDateAdapter.class)
    private Date updatedOn;

    @XmlElement
    private String lockedBy;

    /**
     * The XML element name comes from the declaration on RESTServiceDiscovery itself, and
     * JsonIgnore keeps these links out of JSON output.
     */
    @XmlElementRef
    @JsonIgnore
    private RESTServiceDiscovery rest;

}
