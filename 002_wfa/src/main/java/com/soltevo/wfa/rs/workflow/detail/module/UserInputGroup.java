/*
 * Groups user inputs under a name with an expand-by-default flag, as a JAXB and Swagger data
 * object with Lombok accessors.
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

@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel("userInputGroup")
public class UserInputGroup {

    @XmlElement
    private int id;

    @XmlElement
    private String name;

    @XmlElement
    private Boolean expandByDefault;

    /**
     * Starts empty for the no-argument constructor; the JSON name is pinned to userInputs, which
     * matches the XML wrapper.
     */
    @XmlElement(name = "userInput")
    @XmlElementWrapper(name = "userInputs")
    @JsonProperty("userInputs")
    private List<UserInputDetail> userInputs = new ArrayList<>();

    /**
     * An unset flag reads as false.
     */
    public boolean isExpandByDefault() {
        // Boolean.TRUE.equals avoids unboxing null: null and FALSE give false, and TRUE gives
        // true.
        return Boolean.TRUE.equals(expandByDefault);
    }
}
