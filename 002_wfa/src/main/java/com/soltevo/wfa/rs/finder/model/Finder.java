/*
 * Describes a finder: a named, versioned group of filters over one dictionary item, plus the names
 * of the inputs it needs. The fields map straight to XML elements and attributes and, through the
 * generated accessors, to JSON. Collection fields use their plural wrapper names as JSON keys.
 */
package com.soltevo.wfa.rs.finder.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.rs.model.Version;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

import org.jboss.resteasy.links.RESTServiceDiscovery;

@XmlRootElement(name = "finder")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "finder")
@Data
public class Finder {

    /**
     * Marked as the JAXB identifier and written as an attribute of finder rather than as a child
     * element, so other XML content can refer to this object by id.
     */
    @XmlID
    @XmlAttribute
    @ApiModelProperty(value = "UUID that uniquely identifies the finder.")
    private String id;

    @XmlElement
    @ApiModelProperty(value = "Name of the finder.")
    private String name;

    @XmlElement
    @ApiModelProperty(value = "Fully qualified name of the dictionary item (e.g. cm_storage.aggregate) that this finder is used to find resources.")
    private String dictionaryName;

    @XmlElement
    @ApiModelProperty(value = "Entity version of the finder.")
    private Version version;

    @XmlElement
    @ApiModelProperty(value = "Certified by, possible values are: NONE, PS, COMMUNITY, USER_LOCKED and NETAPP.")
    private String certification;

    @XmlElement(name = "filter")
    @XmlElementWrapper(name = "filters")
    @JsonProperty(value = "filters")
    @ApiModelProperty(value = "A logical grouping of filters corresponding to the same dictionary item that together forms this dictionary item finder.")
    private List<Filter> filters = new LinkedList<>();

    /**
     * A TreeSet keeps the names sorted and drops duplicates, so the output follows string order,
     * not insertion order. Adding null throws NullPointerException.
     */
    @XmlElement(name = "parameter")
    @XmlElementWrapper(name = "parameters")
    @JsonProperty(value = "parameters")
    @ApiModelProperty(value = "A set of strings that specifies the input parameters that need to be passed as input to the finder.")
    private Set<String> parameters = new TreeSet<>();

    /**
     * RESTEasy link data that XML writes as its own referenced element and JSON leaves out. It
     * still counts in the generated equals and hashCode.
     */
    @XmlElementRef
    @JsonIgnore
    private RESTServiceDiscovery rest;
}
