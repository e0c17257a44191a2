package com.soltevo.wfa.command.execution;

import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandHeader;
import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.common.entity.ScriptLanguage;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;

import java.util.List;
import java.util.Set;

import javax.ejb.Local;

/**
 * Command definitions. getAll and getAllNames leave out the built-in hidden commands.
 */
@Local
public interface CommandDao extends BaseEntityDao<CommandDefinition> {

    Set<String> getCommandNamesByDictionaryEntryId(int dictionaryEntryId);

    List<CommandDefinition> getAllWithHidden();

    List<CommandHeader> getAllCommandHeaders();

    /**
     * @param retainScripts whether the clone keeps the reservation script, congruence test and
     *                      reservation representation
     */
    CommandDefinition clone(int id, boolean retainScripts);

    List<CommandDefinition> getCommandDefinitionsByDictionaryEntryInMapping(DictionaryEntry dictionaryEntry);

    /**
     * The first default language that the command implements and this platform runs.
     *
     * @throws CommandExecutionException when there is none
     */
    ScriptLanguage getPreferredLanguage(CommandDefinition commandDefinition);

    boolean hasCompatibleImplementation(CommandDefinition commandDefinition);

    boolean hasCompatibleImplementation(Integer commandId);

    CommandDefinition getCommandBySchemeAndName(String schemeName, String commandName);
}
