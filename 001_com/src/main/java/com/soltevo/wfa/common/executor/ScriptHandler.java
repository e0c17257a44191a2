package com.soltevo.wfa.common.executor;

import java.util.Map;
import java.util.Set;

/**
 * A contract to be implemented by other script handler, providing additional language support.
 */
public interface ScriptHandler {
    /**
     * Gets script parameters representing required arguments for script's Execute() method
     * @return A set of script parameters
     */
    public Set<Parameter> getScriptParameters(ScriptDetails scriptDetails);

    /**
     * Executes the script
     * @param scriptArguments Arguments to be passed to script. The format is key-value, where value may also be a json's
     *                        complex structure (list, object, etc.). The parsing step should happen before passing an arguments
     *                        to this method.
     * @return A map represents returned values from script execution. Return values must be defined in a complex structure,
     *         such as hash table or class. In order to avoid uncontrolled format, the parsing step should happen upon return
     *         of the output from this method.
     */
    public Map<String, String> execute(ScriptDetails scriptDetails, Map<String, String> scriptArguments, String scriptInput);
}
