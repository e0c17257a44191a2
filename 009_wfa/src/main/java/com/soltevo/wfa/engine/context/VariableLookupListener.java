/*
 * Callback that MvelVariableResolverFactory calls with each name before it checks resolvability.
 */
package com.soltevo.wfa.engine.context;

public interface VariableLookupListener {

    void variableLookedUp(VariableLookupEvent event);

}
