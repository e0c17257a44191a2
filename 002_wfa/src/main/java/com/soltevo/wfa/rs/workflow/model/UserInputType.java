/*
 * Holds a type name with optional enum values, column names, lower and upper bounds and a regular
 * expression. JAXB maps these by field access, and Lombok supplies the accessors.
 */
package com.soltevo.wfa.rs.workflow.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import lombok.Data;

@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class UserInputType {
    /**
     * Each item is written as a value element inside an enumValues wrapper.
     */
    @XmlElement(name = "value")
    @XmlElementWrapper(name = "enumValues")
    private List<String> enumValues;

    @XmlElementWrapper(name = "columnNames")
    @XmlElement(name = "columnName")
    @JsonProperty(value = "columnNames")
    private List<String> columnNames;

    @XmlElement
    private String type;
    /**
     * Both bounds are held as strings, so nothing here checks that they are numeric.
     */
    @XmlElement
    private String lowerBound;
    @XmlElement
    private String upperBound;
    @XmlElement
    private String regularExpression;
}
