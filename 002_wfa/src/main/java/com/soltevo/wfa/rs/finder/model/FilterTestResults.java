/*
 * Carries the outcome of testing one filter with client-supplied values: the filter and dictionary
 * names, the echoed inputs, the output column names, the matching rows and a reason text for an
 * empty result. JAXB binds the fields directly, and Lombok adds accessors, equals, hashCode and
 * toString, so one object serves both XML and JSON.
 */
package com.soltevo.wfa.rs.finder.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.rs.model.KeyAndValuePair;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement(name = "filterTestResults")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "filterTestResults")
@Data
public class FilterTestResults {

    @XmlElement
    @ApiModelProperty(value = "Name of the filter.")
    private String filterName;

    @XmlElement
    @ApiModelProperty(value = "Fully qualified name of the dictionary item (e.g. cm_storage.aggregate) that this filter is associated with.")
    private String dictionaryName;

    /**
     * In XML the pairs are parameter elements inside a parameters wrapper, and in JSON the key is
     * parameters rather than the field name. The list starts empty, so a fresh instance never
     * writes a null list.
     */
    @XmlElement(name = "parameter")
    @XmlElementWrapper(name = "parameters")
    @JsonProperty(value = "parameters")
    @ApiModelProperty(value = "A collection of KeyAndValuePair items. Each item specifies an input parameter and the corresponding value that was passed by the client to test the filter.")
    private List<KeyAndValuePair> parameterValues = new LinkedList<>();

    @XmlElement(name = "column")
    @XmlElementWrapper(name = "columns")
    @JsonProperty(value = "columns")
    @ApiModelProperty(value = "Contains column description of the output columns of the query result.")
    private List<String> columns = new ArrayList<>();

    @XmlElement(name = "row")
    @XmlElementWrapper(name = "rows")
    @JsonProperty(value = "rows")
    @ApiModelProperty(value = "List of rows. Each row contains exactly one output dictionary item that matches the criteria.")
    private List<Row> rows = new LinkedList<>();

    /**
     * Has no rename or API description, so both formats use the field name, and it stays null
     * unless set.
     */
    @XmlElement
    private String reasonForNoResult;
}
