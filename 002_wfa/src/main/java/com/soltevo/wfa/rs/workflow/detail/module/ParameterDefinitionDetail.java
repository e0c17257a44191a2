/*
 * Describes a command parameter definition with its type, default value, enumeration values and
 * mandatory flag, as a JAXB and Swagger data object with Lombok accessors.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

import com.soltevo.wfa.command.model.CommandParameterType;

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
@ApiModel("parameterDefinitionDetail")
public class ParameterDefinitionDetail {

    @XmlElement
    private int id;

    @XmlElement
    private String uuid;

    @XmlElement
    private String name;

    @XmlElement
    private String description;

    /**
     * Held as CommandParameterType itself rather than as a constant name in a string.
     */
    @XmlElement
    private CommandParameterType type;

    @XmlElement
    private String defaultValue;

    /**
     * All enumeration values are kept in this one string.
     */
    @XmlElement
    private String enumValues;

    @XmlElement
    private boolean mandatory;
}
