/*
 * Stateless bean that maps a script language to a new executor instance on each call. POWER_SHELL
 * and PERL each get their own executor; any other language falls through the switch to a
 * CommandExecutionException.
 */
package com.soltevo.wfa.command.execution.impl;

import com.soltevo.wfa.command.execution.CommandExecutionException;
import com.soltevo.wfa.command.execution.CommandExecutor;
import com.soltevo.wfa.command.execution.impl.executors.PerlCommandExecutor;
import com.soltevo.wfa.command.execution.impl.executors.PowerShellCommandExecutor;
import com.soltevo.wfa.common.entity.ScriptLanguage;

import javax.ejb.Stateless;

@Stateless
public class CommandExecutorFactoryImpl implements CommandExecutorFactory {

    public CommandExecutorFactoryImpl() {
        super();
    }

    @Override
    public CommandExecutor getCommandExecutor(ScriptLanguage language) {
        switch (language) {
            case POWER_SHELL:
                return new PowerShellCommandExecutor();
            case PERL:
                return new PerlCommandExecutor();
        }
        throw new CommandExecutionException("Got unexpected command language");
    }

}
