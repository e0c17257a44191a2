/*
 * Describes one entity returned by a search; it is filled through Lombok setters and sent as XML
 * or JSON under a searchResult root.
 */
package com.soltevo.wfa.rs.search.model;

import com.soltevo.wfa.rs.model.Version;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * RESTFul resource to represent one entity found by a search.
 */
@XmlRootElement(name = "searchResult")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "searchResult")
@Data
public class SearchResult {
    /**
     * A string here, whereas the detail models in this code use int ids.
     */
    @XmlElement
    private String id;

    @XmlElement
    @ApiModelProperty("Name of the entity.")
    private String name;

    @XmlElement
    @ApiModelProperty("Type of the entity, e.g. Workflow, Finder.")
    private String type;

    @XmlElement
    @ApiModelProperty("Entity version; absent for entities without one.")
    private Version version;

    /**
     * One string holds all the scheme names rather than a list, and this class does not define how
     * they are separated.
     */
    @XmlElement
    @ApiModelProperty("Names of the schemes the entity refers to.")
    private String schemeNames;
}
