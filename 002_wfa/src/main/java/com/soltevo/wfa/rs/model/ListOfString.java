/*
 * Wraps a list of strings for REST bodies. In XML the strings appear as value elements inside a
 * values wrapper, and in JSON they appear under a values property. Lombok generates the accessors
 * and both constructors.
 */
package com.soltevo.wfa.rs.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * RESTFul resource to represent a set of strings.
 * 
 */
@XmlRootElement
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "listOfString")
@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class ListOfString {
    /**
     * A null list and an empty list may serialize differently.
     */
    @XmlElement(name = "value")
    @XmlElementWrapper(name = "values")
    @JsonProperty(value = "values")
    private List<String> stringList;
}
