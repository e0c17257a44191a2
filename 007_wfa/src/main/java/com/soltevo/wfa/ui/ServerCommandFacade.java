/*
 * Command-specific facade on top of the generic entity contract. It adds header listing, parameter
 * discovery and validation. It also adds execution of a command definition, where the script
 * language is passed in explicitly or suggested through getPreferredLanguage.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandHeader;
import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.common.entity.ScriptLanguage;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;

@Local
@RemoteDestination
public interface ServerCommandFacade extends ServerBaseEntityFacade<CommandDefinition>{

    List<CommandHeader> getCommandHeaders();

    Set<ParameterDefinition> getCommandParameters(CommandDefinition uiCommand, ScriptLanguage scriptLanguage);

    /**
     * Runs a definition with parameter values keyed by name in the given script language, and
     * returns a String.
     */
    String execute(CommandDefinition uiCommand, Map<String, String> params, ScriptLanguage scriptLanguage);

    CommandDefinition cloneEntity(int id, boolean fetchFullContent);

    void validateCommand(CommandDefinition uiCommand);

    ScriptLanguage getPreferredLanguage(CommandDefinition uiCommand);

}
