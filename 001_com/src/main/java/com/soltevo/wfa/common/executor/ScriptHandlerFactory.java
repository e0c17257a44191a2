package com.soltevo.wfa.common.executor;

import com.soltevo.wfa.common.entity.ScriptLanguage;
import com.soltevo.wfa.common.executor.impl.PerlScriptHandlerImpl;
import com.soltevo.wfa.common.executor.impl.PowerShellScriptHandlerImpl;
import com.soltevo.wfa.common.executor.impl.ScriptExecutionException;

/**
 * Script handler factory is always its first step. Given the script language it returns
 * the appropriate implementation of the contract.
 */
public class ScriptHandlerFactory {

    /**
     * Returns the appropriate script handler instance according to given language
     * @param language The script language
     * @return An instance of script handler
     */
    public ScriptHandler getScriptHandler(ScriptLanguage language) {
        // Returns a new handler on every call. Any language other than POWER_SHELL or PERL throws
        // ScriptExecutionException, and a null language throws NullPointerException from the
        // switch.
        switch (language) {
            case POWER_SHELL:
                return new PowerShellScriptHandlerImpl();
			case PERL:
				return new PerlScriptHandlerImpl();
            default: throw new ScriptExecutionException("Got unexpected script language");
        }
    }
}
