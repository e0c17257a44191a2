package com.soltevo.wfa.engine.context.functions;

/**
 * Exception which is thrown in case if some problem occurs during functions definition execution.<br/>
 * One example is throwException function execution.
 */
public class FunctionDefinitionRuntimeException extends RuntimeException {

    /**
     * ContextUtils turns this into a PlannerException naming the function and its parameters.
     */
    public FunctionDefinitionRuntimeException(String message) {
        super(message);
    }
}
