package com.soltevo.wfa.command.execution.impl;

import com.soltevo.wfa.command.execution.CommandExecutor;
import com.soltevo.wfa.common.entity.ScriptLanguage;

import javax.ejb.Local;

/**
 * Factory will return correct command executor according to a given type.
 */
@Local
public interface CommandExecutorFactory {

    /**
     * Returns an executor for the given script language.
     */
    CommandExecutor getCommandExecutor(ScriptLanguage scriptLanguage);

}
