/*
 * Describes one user input of a workflow: its names, default value, type, possible values, lock
 * and mandatory flags, and an optional conditional input with a list of conditional values. JAXB
 * maps each field, and Lombok adds accessors.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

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

@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel("userInputDetail")
public class UserInputDetail {

    @XmlElement
    private int id;

    @XmlElement
    private String uuid;

    @XmlElement
    private String name;

    @XmlElement
    private String displayName;

    @XmlElement
    private String description;

    @XmlElement
    private String defaultValue;

    @XmlElement
    private UserInputTypeDetail userInputType;

    /**
     * Possible values of the input, filled only when they were asked for.
     */
    @XmlElement(name = "value")
    @XmlElementWrapper(name = "values")
    private List<String> value;

    /**
     * A wrapper Boolean, so it can be null, unlike the primitive mandatory, which reads false when
     * absent.
     */
    @XmlElement
    private Boolean locked;

    @XmlElement
    private boolean mandatory;

    /**
     * Of the same type, so inputs can nest to any depth; JAXB writes the nested input in full.
     */
    @XmlElement
    private UserInputDetail conditionalUserInput;

    @XmlElement(name = "conditionalUserInputValue")
    @XmlElementWrapper(name = "conditionalUserInputValues")
    @JsonProperty("conditionalUserInputValues")
    private List<String> conditionalUserInputValues;
}
