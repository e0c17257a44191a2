/*
 * Carries the outcome of testing a command definition back to a REST client, written to XML
 * through JAXB field access and to JSON through Jackson. Lombok supplies accessors, equals,
 * hashCode and toString, plus a no-arg and an all-args constructor. The all-args constructor takes
 * the fields in declaration order: command name, parameters, columns, rows, reason.
 */
package com.soltevo.wfa.rs.command.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.rs.finder.model.Row;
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

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@XmlRootElement(name = "commandDefinitionTestResults")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel("commandDefinitionTestResults")
@NoArgsConstructor
@AllArgsConstructor
public class CommandDefinitionTestResults {

    @XmlElement
    @ApiModelProperty("Name of the commands.")
    private String commandName;


    /**
     * Each list is wrapped in a plural element with singular children, such as parameters holding
     * parameter entries, while the JSON key uses the plural name. The lists start empty only under
     * the no-arg constructor; the all-args constructor stores whatever is passed.
     */
    @XmlElement(name = "parameter")
    @XmlElementWrapper(name = "parameters")
    @JsonProperty("parameters")
    @ApiModelProperty("A collection of KeyAndValuePair items. Each item specifies an input parameter and " +
            "the corresponding value that was passed by the client to test the command definition.")
    private List<KeyAndValuePair> parameterValues = new LinkedList<KeyAndValuePair>();

    @XmlElement(name = "column")
    @XmlElementWrapper(name = "columns")
    @JsonProperty("columns")
    @ApiModelProperty("Contains column description of the output columns of the command result.")
    private List<String> columns = new ArrayList<String>();

    /**
     * Rows pair with the columns list above, which names the output columns of the command result.
     */
    @XmlElement(name = "row")
    @XmlElementWrapper(name = "rows")
    @JsonProperty("rows")
    @ApiModelProperty("Array of rows. Each row contains exactly one output dictionary item that "+
            "matches all the criteria within the command.")
    private List<Row> rows = new LinkedList<Row>();

    /**
     * Has no JSON or Swagger annotation, so its JSON name comes from the Lombok getter.
     */
    @XmlElement
    private String reasonForNoResult;
}
