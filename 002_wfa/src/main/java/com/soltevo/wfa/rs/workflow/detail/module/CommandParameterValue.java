/*
 * REST-side form of a command parameter value, serialized to XML by JAXB. Its tranform method
 * builds a new instance from the persisted engine object of the same simple name. It copies the id
 * and value, then rebuilds the parameter definition as a ParameterDefinitionDetail.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

import com.soltevo.wfa.common.WfaException;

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
@ApiModel("commandParameterValue")
public class CommandParameterValue {

    @XmlElement
    private int id;

    @XmlElement(name = "parameterDefinition")
    private ParameterDefinitionDetail parameterDefinition;

    @XmlElement(name = "value")
    private String value;

    /**
     * Reads nothing from this instance and always returns a fresh object, so any instance can act
     * as the converter; null input yields null rather than an exception.
     */
    public CommandParameterValue tranform(com.soltevo.wfa.engine.workflow.simple.CommandParameterValue commandParameterValueDb) {
        if (commandParameterValueDb == null) {
            return null;
        }

        // The definition is dereferenced repeatedly below, so a missing one is rejected with
        // WfaException instead of surfacing as a NullPointerException.
        if (commandParameterValueDb.getParameterDefinition() == null) {
            throw new WfaException("Command Parameter definition should not be null.");
        }

        CommandParameterValue commandParameterValue = new CommandParameterValue();
        commandParameterValue.setId(commandParameterValueDb.getId());
        commandParameterValue.setValue(commandParameterValueDb.getValue());
        // A separate ParameterDefinitionDetail is filled from eight getters, so the result does
        // not hold the engine definition object itself; enum values are assigned exactly as the
        // getter returns them.
        ParameterDefinitionDetail parameterDefinitionNew = new ParameterDefinitionDetail();
        parameterDefinitionNew.setId(commandParameterValueDb.getParameterDefinition().getId());
        parameterDefinitionNew.setUuid(commandParameterValueDb.getParameterDefinition().getUuid());
        parameterDefinitionNew.setName(commandParameterValueDb.getParameterDefinition().getName());
        parameterDefinitionNew.setDefaultValue(commandParameterValueDb.getParameterDefinition().getDefaultValue());
        parameterDefinitionNew.setDescription(commandParameterValueDb.getParameterDefinition().getDescription());
        parameterDefinitionNew.setMandatory(commandParameterValueDb.getParameterDefinition().isMandatory());
        parameterDefinitionNew.setEnumValues(commandParameterValueDb.getParameterDefinition().getEnumValues());
        parameterDefinitionNew.setType(commandParameterValueDb.getParameterDefinition().getType());
        commandParameterValue.setParameterDefinition(parameterDefinitionNew);

        return commandParameterValue;
    }
}
