/*
 * One result row: an optional selected flag and its cells as key and value pairs.
 */
package com.soltevo.wfa.rs.finder.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.rs.model.KeyAndValuePair;

import io.swagger.annotations.ApiModel;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
@ApiModel(value = "row")
@Data
public class Row {

    @XmlAttribute
    private Boolean selected;

    /**
     * Cells have no wrapper, so each cell element sits directly inside the row, while JSON holds
     * the whole list under cell.
     */
    @XmlElement(name = "cell")
    @JsonProperty(value = "cell")
    private List<KeyAndValuePair> cells = new LinkedList<>();
}
