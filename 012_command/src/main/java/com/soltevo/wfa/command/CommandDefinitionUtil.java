package com.soltevo.wfa.command;

import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandParameterMapping;
import com.soltevo.wfa.command.model.ParameterDefinition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandDefinitionUtil {

    /**
     * The names of the objects that the command's parameters are mapped to with a dictionary type.
     */
    public static Set<String> getMappedObjectNames(CommandDefinition commandDefinition) {
        Set<String> objectNames = new HashSet<>();
        for (CommandParameterMapping commandParameterMapping : commandDefinition.getCommandParameterMappings()) {
            if (commandParameterMapping.getType() != null) {
                objectNames.add(commandParameterMapping.getObjectName());
            }
        }
        return objectNames;
    }

    /**
     * The "other" parameters, those without a dictionary-typed mapping, by name. The map may be
     * changed by the caller.
     */
    public static Map<String, ParameterDefinition> getUnmappedParametersMapByName(CommandDefinition commandDefinition) {
        Map<String, ParameterDefinition> parameters = new HashMap<>();
        for (ParameterDefinition parameterDefinition : commandDefinition.getParameters()) {
            CommandParameterMapping mapping = commandDefinition.getCommandParameterMappingByParameterName(parameterDefinition.getName());
            if (mapping == null || mapping.getType() == null) {
                parameters.put(parameterDefinition.getName(), parameterDefinition);
            }
        }
        return parameters;
    }

    private CommandDefinitionUtil() {
    }
}
