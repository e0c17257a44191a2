/*
 * Describes one user input for the REST layer as the XML root element userInput: its names, type,
 * default and allowed values, table columns, conditional input and values, query settings, group
 * and flags. Columns and the conditional input are UserInput objects themselves, so the structure
 * nests. JAXB maps each field, and Lombok adds accessors.
 */
package com.soltevo.wfa.rs.workflow.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement(name = "userInput")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "userInput")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserInput {

    @XmlElement
    @ApiModelProperty("Name of the user input, without a leading $.")
    private String name;

    @XmlElement
    @ApiModelProperty("Name shown for the user input.")
    private String displayName;

    @XmlElement
    @ApiModelProperty("Description of the user input.")
    private String description;

    @XmlElement
    @ApiModelProperty("Default value of the user input.")
    private String defaultValue;

    @XmlElement
    @ApiModelProperty("Type of the user input, e.g. STRING, ENUM, QUERY, TABLE.")
    private String type;

    /**
     * Written as allowedValues wrapping one value element per entry, and named allowedValues in
     * JSON too.
     */
    @XmlElement(name = "value")
    @XmlElementWrapper(name = "allowedValues")
    @JsonProperty("allowedValues")
    @ApiModelProperty("Possible values of the user input.")
    private List<String> allowedValues;

    /**
     * The field is named column, but the XML wrapper and the JSON name are both columns, with one
     * column element per entry.
     */
    @XmlElement(name = "column")
    @XmlElementWrapper(name = "columns")
    @JsonProperty("columns")
    @ApiModelProperty("Columns of a table user input.")
    private List<UserInput> column;

    @XmlElement
    @ApiModelProperty("User input whose values decide whether this one is shown.")
    private UserInput conditionalUserInput;

    @XmlElement
    @ApiModelProperty("Whether a value must be given.")
    private boolean mandatory;

    @XmlElement
    @ApiModelProperty("Row selection of query user inputs.")
    private String rowSelectionType;

    @XmlElement
    @ApiModelProperty("Query of query user inputs.")
    private String query;

    /**
     * Refers to the group by name rather than nesting the group itself.
     */
    @XmlElement
    @ApiModelProperty("Name of the group the user input belongs to.")
    private String groupName;

    /**
     * A primitive here, so it reads false when absent, while UserInputGroup keeps it as a nullable
     * Boolean.
     */
    @XmlElement
    @ApiModelProperty("Whether the group is expanded by default.")
    private boolean expandByDefault;

    /**
     * A wrapper Boolean, so it can be null, unlike mandatory.
     */
    @XmlElement
    @ApiModelProperty("Whether the value is locked.")
    private Boolean locked;

    @XmlElement(name = "conditionalUserInputValue")
    @XmlElementWrapper(name = "conditionalUserInputValues")
    @JsonProperty("conditionalUserInputValues")
    @ApiModelProperty("Values of the conditional user input for which this one is shown.")
    private List<String> conditionalUserInputValues;
}
