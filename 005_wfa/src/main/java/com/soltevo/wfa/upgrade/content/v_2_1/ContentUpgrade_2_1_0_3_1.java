package com.soltevo.wfa.upgrade.content.v_2_1;

import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.ScriptLanguage;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.Set;

/**
 * Upgrades user created commands that use Powershell cmdlets with the old name to the new name
 *
 */
public class ContentUpgrade_2_1_0_3_1 extends AbstractContentUpgrade {

    /**
     * Simply calls the fix methods
     */
    @Override
    public void upgrade(Set<BaseEntity> content) {
        upgradeCustomCommands(content);
    }

    private void upgradeCustomCommands(Set<BaseEntity> content) {
        for (CommandDefinition commandDefinition : getUserCreatedCommandDefinitions()) {
            // Only PowerShell commands are rewritten; scripts in other languages are kept.
            if (commandDefinition.getCommandLanguage() == ScriptLanguage.POWER_SHELL) {
                String commandScript = commandDefinition.getCommand();

                // Perform the upgrades
                commandScript = commandScript.replaceAll("Connect-WFAController", "Connect-WfaController");
                // replaceAll takes a regex, but neither pattern has special characters, so each is
                // a plain case-sensitive replacement. E.g. Get-NaCredentials -Host becomes
                // Get-WfaCredentials -Host.
                commandScript = commandScript.replaceAll("Get-NaCredentials", "Get-WfaCredentials");

                commandDefinition.setCommand(commandScript);
            }
        }
    }
}
