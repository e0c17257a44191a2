/*
 * Carries a filter's identity, the dictionary item it returns, its version, its certification and
 * its input parameter names to REST clients as XML or JSON. It is a Lombok bean with no logic.
 */
package com.soltevo.wfa.rs.finder.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.rs.model.Version;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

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

/**
 * Filter resource (list view) bound by field, in the form of its sibling Finder.
 */
@XmlRootElement(name = "filter")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "filter")
@Data
public class Filter {

    /**
     * The UUID is both an XML attribute and the XmlID, so other elements of the same XML document
     * can refer to the filter by it.
     */
    @XmlID
    @XmlAttribute
    @ApiModelProperty(value = "UUID that uniquely identifies the filter.")
    private String id;

    @XmlElement
    @ApiModelProperty(value = "Name of the filter.")
    private String name;

    @XmlElement
    @ApiModelProperty(value = "Fully qualified name of the dictionary item (e.g. cm_storage.aggregate) that this filter returns.")
    private String dictionaryName;

    @XmlElement
    @ApiModelProperty(value = "Entity version of the filter.")
    private Version version;

    @XmlElement
    @ApiModelProperty(value = "Certified by, possible values are: NONE, PS, COMMUNITY, USER_LOCKED and NETAPP.")
    private String certification;

    /**
     * Starts as a TreeSet, so names added to it come out sorted and without duplicates; adding
     * volume, aggregate and volume yields aggregate, volume. A TreeSet refuses null entries with
     * NullPointerException. The setter can replace it with any Set, which then keeps its own
     * ordering.
     */
    @XmlElement(name = "parameter")
    @XmlElementWrapper(name = "parameters")
    @JsonProperty(value = "parameters")
    @ApiModelProperty(value = "A set of strings that specifies the input parameters of the filter.")
    private Set<String> parameters = new TreeSet<>();

    /**
     * Links are written to XML only.
     */
    @XmlElementRef
    @JsonIgnore
    private RESTServiceDiscovery rest;
}
