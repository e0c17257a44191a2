/*
 * Returns the outcome of a resource selector test as column names, rows and a reasonForNoResult
 * text. Lombok generates the accessors and both constructors.
 */
package com.soltevo.wfa.rs.workflow.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.rs.finder.model.Row;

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

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "resourceSelectorTestResult")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ResourceSelectorTestResult {
    /**
     * Both lists start empty under the no-argument constructor, so callers can add to them at
     * once. The all-argument constructor overwrites them with whatever it is given, null included.
     */
    @XmlElement(name = "column")
	@XmlElementWrapper(name = "columns")
    @JsonProperty("columns")
    @ApiModelProperty("Contains column description of the output columns of the finder result.")
    private List<String> columns = new ArrayList<String>();
    
    /**
     * XML wraps each entry as a row inside rows, and JSON names the array rows. A LinkedList backs
     * it by default, so index lookups take linear time.
     */
    @XmlElement(name = "row")
    @XmlElementWrapper(name = "rows")
    @JsonProperty("rows")
    @ApiModelProperty("Array of rows. Each row contains exactly one output dictionary item that matches all the criteria within the finder.")
    private List<Row> rows = new LinkedList<Row>();
    
    @XmlElement
    private String reasonForNoResult;
}
