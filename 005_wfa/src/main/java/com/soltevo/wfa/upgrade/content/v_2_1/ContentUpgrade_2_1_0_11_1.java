/*
 * Renames the attribute "dedupe" to "dedupe_enabled" on the command parameter mappings of the
 * definitions returned by getUserCreatedCommandDefinitions, but only on mappings whose type
 * carries one fixed UUID.
 */
package com.soltevo.wfa.upgrade.content.v_2_1;

import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandParameterMapping;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.Collection;
import java.util.Set;

public class ContentUpgrade_2_1_0_11_1 extends AbstractContentUpgrade {

    @Override
    public void upgrade(Set<BaseEntity> content) {
        
        // The mappings are changed in place on these objects, and this method makes no save call
        // itself.
        final Collection<CommandDefinition> updatedCommands = getUserCreatedCommandDefinitions();

        for(CommandDefinition commandDefinition : updatedCommands) {
            for(CommandParameterMapping commandParameterMapping : commandDefinition.getCommandParameterMappings())
            {
                // Null mappings and mappings with no type are skipped, and the literal is compared
                // first so a null type UUID gives false instead of throwing.
                if (commandParameterMapping != null && commandParameterMapping.getType() != null 
                        && "2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026".equals(commandParameterMapping.getType().getUuid()))
                {
                    String attribute = commandParameterMapping.getAttribute();
                    // This is an exact, case-sensitive match, so "Dedupe" or an attribute already
                    // renamed to "dedupe_enabled" is left alone, and a second run changes nothing.
                    if("dedupe".equals(attribute))
                    {
                        commandParameterMapping.setAttribute("dedupe_enabled");
                    }
                }
            }
        }
    }

}
