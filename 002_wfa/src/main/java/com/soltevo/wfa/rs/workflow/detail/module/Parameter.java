/*
 * Describes one named parameter with its label, type-constant name, description and uuid, as a
 * JAXB and Swagger data object with Lombok accessors, equality and constructors.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel("parameter")
public class Parameter {

    @XmlElement
    private int id;

    @XmlElement
    private String name;

    @XmlElement
    private String label;

    /**
     * Name of the ParameterType constant; empty or null for none.
     */
    @XmlElement
    private String parameterType;

    @XmlElement
    private String description;

    @XmlElement
    private String uuid;

    /**
     * Delegates to the all-arguments constructor with id 0 and uuid null; for example, new
     * Parameter("host", "Host", null, "Target") gives id 0, no type and no uuid.
     */
    public Parameter(String name, String label, String parameterType, String description) {
        this(0, name, label, parameterType, description, null);
    }
}
