package com.soltevo.wfa.engine.context;

/**
 * Sent to the VariableLookupListener each time MVEL looks up a variable of the context.
 */
public class VariableLookupEvent {

    private final String variable;

    public VariableLookupEvent(String variable) {
        this.variable = variable;
    }

    public String getVariable() {
        return variable;
    }
}
