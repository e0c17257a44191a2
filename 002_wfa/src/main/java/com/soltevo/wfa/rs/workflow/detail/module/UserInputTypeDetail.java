/*
 * Holds the settings of one user input type as a plain record, read and written as XML through
 * JAXB field access and as JSON through Jackson. Lombok generates the accessors, equals, hashCode
 * and both constructors. Fields are grouped by the kind of input type they serve, so most stay
 * null for any one instance.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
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
@ApiModel(value = "userInputTypeDetail")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserInputTypeDetail {
    // generic user type parameters
    @XmlElement
    private int id;

    // enum type
    @XmlElement(name = "value")
    @XmlElementWrapper(name="enumValues")
    private List<String> enumValues;

    // file type
    @XmlElementWrapper(name = "columnNames")
    @XmlElement(name = "columnName")
    @JsonProperty("columnNames")
    private List<String> columnNames;

    // native type
    @XmlElement
    private String type;

    /**
     * The bounds are kept as strings, not numbers, so their meaning and parsing are left to the
     * code that reads the native type.
     */
    @XmlElement
    private String lowerBound;

    @XmlElement
    private String upperBound;

    // custom regex type
    @XmlElement
    private String regularExpression;

    // dictionary render query type
    @XmlElement(name = "query")
    private String query;

    // table of tables type
    @XmlElement(name = "rowSelectionType")
    private String rowSelectionType;

    /**
     * Starts as an empty list, so an instance built with the no-argument constructor never has
     * null columns; the all-arguments constructor stores whatever list it is given, null included.
     */
    @XmlElement(name = "column")
    @XmlElementWrapper(name="columns")
    @JsonProperty("columns")
    private List<UserInputDetail> columns = new ArrayList<>();

    /**
     * A Boolean wrapper rather than a primitive, so a missing element stays null instead of
     * reading as false.
     */
    @XmlElement(name = "viewAsRadio")
    private Boolean viewAsRadio;

    // dictionary type
    @XmlElement(name = "dictionaryEntry")
    private DictionaryEntryDetail dictionaryEntry;

    @XmlElement(name = "dictionaryEntryAttributes")
    private String dictionaryEntryAttributes;

    @XmlElement(name = "criteria")
    private Criteria criteria;
}
