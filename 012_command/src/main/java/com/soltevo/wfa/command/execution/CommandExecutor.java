package com.soltevo.wfa.command.execution;

import com.soltevo.wfa.command.model.CommandCredential;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.common.entity.ScriptLanguage;

import java.util.Map;
import java.util.Set;

/**
 * Runs commands in one script language.
 */
public interface CommandExecutor {

    /**
     * Runs the command's implementation in the given language.
     *
     * @param arguments parameter name to value
     * @param uri the execution instance's URI, handed to the script for its calls back to WFA
     * @return the values the command returned
     */
    Map<String, String> execute(CommandDefinition commandDefinition, Map<String, String> arguments, String uri,
                                ScriptLanguage scriptLanguage);

    /**
     * Runs the command in the language of its first implementation.
     */
    Map<String, String> execute(CommandDefinition commandDefinition, Map<String, String> arguments, String uri);

    /**
     * Runs a script that takes no parameters.
     */
    Map<String, String> execute(String scriptName, ScriptLanguage scriptLanguage, String scriptContent, String uri,
                                int timeoutInSeconds);

    /**
     * Reads the parameters the command's script declares.
     */
    Set<ParameterDefinition> getCommandParameters(CommandDefinition commandDefinition);

    /**
     * Checks that the credential connects to its host; throws when it does not.
     */
    void validateCommandCredential(CommandCredential commandCredential);
}
