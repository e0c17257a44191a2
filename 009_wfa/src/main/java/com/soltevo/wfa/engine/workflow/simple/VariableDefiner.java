package com.soltevo.wfa.engine.workflow.simple;

/**
 * Provides access to a named value.
 *
 */
public interface VariableDefiner {
    /**
     * Name associated with this variable. This is used when accessing or referring to a variable.
     */
    public String getName();
}
