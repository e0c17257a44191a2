/*
 * Supports PowerShell parameter discovery. getCommandParameters builds script details from the
 * definition through the base class and asks the PowerShell handler for the parameters it finds in
 * the script. It then converts them back into ParameterDefinition objects. Credential validation
 * is not offered for PowerShell and always throws.
 */
package com.soltevo.wfa.command.execution.impl.executors;

import com.soltevo.wfa.command.execution.CommandExecutionException;
import com.soltevo.wfa.command.model.CommandCredential;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandParameterType;
import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.ScriptLanguage;
import com.soltevo.wfa.common.executor.Parameter;
import com.soltevo.wfa.common.executor.ScriptDetails;
import com.soltevo.wfa.common.executor.ScriptHandler;
import com.soltevo.wfa.common.executor.ScriptHandlerFactory;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * The standard implementation of executing a PowerShell command.
 */
public class PowerShellCommandExecutor extends CommandExecutorImpl {
    private static Logger logger = Logger.getLogger(PowerShellCommandExecutor.class);

    public PowerShellCommandExecutor() {
    }

    @Override
    public Set<ParameterDefinition> getCommandParameters(CommandDefinition commandDefinition) {
        logger.debug("Getting command parameters '" + commandDefinition.getName() + "'");
        // Fails early with CommandExecutionException when the definition has no PowerShell text,
        // before a handler is created.
        if (commandDefinition.getCommand(ScriptLanguage.POWER_SHELL) == null) {
            throw new CommandExecutionException("Command is not provided");
        }
        ScriptDetails scriptDetails = getScriptDetails(commandDefinition, ScriptLanguage.POWER_SHELL);
        ScriptHandler scriptHandler = new ScriptHandlerFactory().getScriptHandler(ScriptLanguage.POWER_SHELL);
        Set<Parameter> parameters = scriptHandler.getScriptParameters(scriptDetails);
        // Types are mapped by constant name, so CommandParameterType.valueOf throws
        // IllegalArgumentException for a handler type with no constant of the same name; results
        // are gathered into a set.
        return parameters.stream()
            .map(parameter -> new ParameterDefinition(
                parameter.getName(),
                parameter.getDescription(),
                parameter.isMandatory(),
                CommandParameterType.valueOf(parameter.getType().name()),
                parameter.getDefaultValue(),
                parameter.getEnumValues()))
            .collect(Collectors.toSet());
    }

    @Override
    public void validateCommandCredential(CommandCredential commandCredential) {
        throw new WfaException("validateCommandCredential method is not supported for PowerShell commands");
    }

}
