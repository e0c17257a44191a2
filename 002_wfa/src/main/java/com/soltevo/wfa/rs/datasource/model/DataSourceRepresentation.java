/*
 * Wraps a list of key/value pairs so that it serializes as one data source collection: JAXB writes
 * each item as a "dataSource" element inside a "dataSources" wrapper, and Jackson names the JSON
 * property "dataSources". Lombok's @Data generates the accessors, equals, hashCode and toString,
 * and the no-argument constructor lets frameworks create an empty instance before filling the
 * field.
 */
package com.soltevo.wfa.rs.datasource.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.rs.model.KeyAndValuePair;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * Abstraction for a representation of data sources.
 */
@Data
@XmlRootElement
@XmlAccessorType(value=XmlAccessType.FIELD)
@ApiModel(value = "dataSourceRepresentation")
public class DataSourceRepresentation {

    /** List of data sources. */
	@XmlElement(name = "dataSource")
    @XmlElementWrapper(name = "dataSources")
    @JsonProperty(value = "dataSources")
    @ApiModelProperty(value = "A collection of KeyAndValuePair items. "
            + "Each item specifies an data source and the corresponding value.")
    List<KeyAndValuePair> dataSources;

    /**
     * Constructor of Data SourceRepresentation.
     *
     * @param dataSources List of data sources.
     */
    public DataSourceRepresentation(final List<KeyAndValuePair> dataSources) {
        // The caller's list reference is stored as given, so later changes to that list show
        // through here, and a null argument leaves the field null.
        this.dataSources = dataSources;
    }

    /**
     * Default Constructor.
     */
    public DataSourceRepresentation() {
    }
}
