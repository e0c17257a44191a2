/*
 * Runs commands and raw scripts by turning each into a ScriptDetails and handing it to the script
 * handler for the language, which a fresh ScriptHandlerFactory supplies on every call. The
 * three-argument execute forwards to the four-argument one with the definition's own command
 * language. getScriptDetails is the shared step that copies name, code, timeout and parameters out
 * of a CommandDefinition, and subclasses add the language-specific operations.
 */
package com.soltevo.wfa.command.execution.impl.executors;

import com.soltevo.wfa.command.execution.CommandExecutor;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.common.entity.ScriptLanguage;
import com.soltevo.wfa.common.executor.Parameter;
import com.soltevo.wfa.common.executor.ParameterType;
import com.soltevo.wfa.common.executor.ScriptDetails;
import com.soltevo.wfa.common.executor.ScriptHandlerFactory;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public abstract class CommandExecutorImpl implements CommandExecutor {
    private static Logger logger = Logger.getLogger(CommandExecutorImpl.class);

    public CommandExecutorImpl() {
    }

    @Override
    public Map<String, String> execute(CommandDefinition commandDefinition, Map<String, String> arguments, String uri, ScriptLanguage scriptLanguage) {
        logger.debug("Executing command '" + commandDefinition.getName() + "':" + scriptLanguage);
        // The handler's result map is returned unchanged. The code chosen is the definition's text
        // for scriptLanguage, which need not match the definition's own command language.
        return new ScriptHandlerFactory().getScriptHandler(scriptLanguage).execute(getScriptDetails(commandDefinition, scriptLanguage), arguments, uri);
    }

    @Override
    public Map<String, String> execute(CommandDefinition commandDefinition, Map<String, String> arguments, String uri) {
        return execute(commandDefinition, arguments, uri, commandDefinition.getCommandLanguage());
    }

    @Override
    public Map<String, String> execute(String scriptName, ScriptLanguage scriptLanguage, String scriptContent, String uri, int timeoutInSeconds) {
        logger.debug("Executing script '" + scriptName + "':" + scriptLanguage);
        ScriptDetails scriptDetails = new ScriptDetails();
        scriptDetails.setScriptName(scriptName);
        scriptDetails.setScriptCode(scriptContent);
        scriptDetails.setTimeoutInSeconds(timeoutInSeconds);
        scriptDetails.setScriptLanguage(scriptLanguage);
        // Raw scripts carry no declared parameters and run with an empty, immutable argument map.
        return new ScriptHandlerFactory().getScriptHandler(scriptLanguage).execute(scriptDetails, Collections.emptyMap(), uri);
    }

    protected ScriptDetails getScriptDetails(CommandDefinition commandDefinition, ScriptLanguage scriptLanguage) {
        ScriptDetails scriptDetails = new ScriptDetails();
        scriptDetails.setScriptName(commandDefinition.getName());
        scriptDetails.setScriptCode(commandDefinition.getCommand(scriptLanguage));
        scriptDetails.setTimeoutInSeconds(commandDefinition.getTimeoutInSeconds());
        scriptDetails.setScriptLanguage(scriptLanguage);
        // Each command parameter becomes an executor Parameter. The type is mapped by constant
        // name, so ParameterType.valueOf throws IllegalArgumentException if the command type has
        // no constant of the same name.
        scriptDetails.getScriptParameters().addAll(commandDefinition.getParameters().stream().map(
            commandParameter -> new Parameter(
                commandParameter.getName(),
                commandParameter.getDescription(),
                commandParameter.isMandatory(),
                ParameterType.valueOf(commandParameter.getType().name()),
                commandParameter.getDefaultValue(),
                commandParameter.getEnumValues()
           )).collect(Collectors.toList()));
        return scriptDetails;
    }
}
