/*
 * Data carrier describing one command, meaning its identifiers, type, string form and key/value
 * arguments, serialized to XML and JSON under the same hyphenated names. Two int fields stay in
 * memory only and are dropped by both formats. The REST discovery field appears only in XML.
 * Lombok generates accessors, toString and equality over every instance field, so two objects can
 * serialize identically yet compare unequal when their hidden fields differ.
 */
package com.soltevo.wfa.rs.workflow.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.rs.model.KeyAndValuePair;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.jboss.resteasy.links.RESTServiceDiscovery;

@XmlRootElement(name="command-execution-arguments")
@XmlAccessorType(XmlAccessType.FIELD)
@Getter
@Setter
@ToString
@EqualsAndHashCode
@ApiModel("commandExecutionArguments")
public class CommandExecutionArguments {

    @XmlElement(name="command-uuid")
    @JsonProperty("command-uuid")
    private String commandUuid;

    @XmlElement(name="command-name")
    @JsonProperty("command-name")
    private String commandName;

    @XmlElement(name="command-display-name")
    @JsonProperty("command-display-name")
    private String commandDisplayName;

    @XmlElement(name="command-string-representation")
    @JsonProperty("command-string-representation")
    private String stringRepresentation;

    @XmlElement(name="command-type")
    @JsonProperty("command-type")
    private String commandType;

    /**
     * Starts as an empty list, so objects built by either constructor return a non-null list until
     * a setter replaces it.
     */
    @XmlElement(name="argument")
    @XmlElementWrapper(name="arguments")
    @JsonProperty("arguments")
    private List<KeyAndValuePair> arguments = new ArrayList<KeyAndValuePair>();

    /**
     * Excluded from XML and JSON, so an instance read back from either format has 0 here.
     */
    @JsonIgnore
    @XmlTransient
    private int workflowExecutionId;

    @XmlTransient
    @JsonIgnore
    private int commandIndex;

    /**
     * XmlElementRef takes the element name from RESTServiceDiscovery's own XML mapping rather than
     * from this field, and Jackson leaves the field out.
     */
    @XmlElementRef
    @JsonIgnore
    private RESTServiceDiscovery rest;

    /**
     * The no-argument constructor lets JAXB and Jackson create instances before filling fields.
     */
    public CommandExecutionArguments() {
    }

    /**
     * Sets only the five descriptive strings, leaving arguments empty, both ints at 0 and rest
     * null.
     */
    public CommandExecutionArguments(String commandUuid, String commandName, String commandDisplayName, String stringRepresentation, String commandType) {
        this.commandUuid = commandUuid;
        this.commandName = commandName;
        this.commandDisplayName = commandDisplayName;
        this.stringRepresentation = stringRepresentation;
        this.commandType = commandType;
    }
}
