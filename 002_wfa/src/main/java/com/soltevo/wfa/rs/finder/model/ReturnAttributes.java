/*
 * Wraps a list of attribute names. XML writes them as returnedAttribute elements inside a
 * returnedAttributes wrapper, and JSON writes them under returnedAttributes.
 */
package com.soltevo.wfa.rs.finder.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement(name = "returnAttributes")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "returnAttributes")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReturnAttributes {

    /**
     * Unlike the lists in the other models, this one has no initial value, so after the
     * no-argument constructor it is null until set.
     */
    @XmlElement(name = "returnedAttribute")
    @XmlElementWrapper(name = "returnedAttributes")
    @JsonProperty(value = "returnedAttributes")
    private List<String> returnedAttributes;
}
