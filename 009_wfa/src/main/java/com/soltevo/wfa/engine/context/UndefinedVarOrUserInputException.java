package com.soltevo.wfa.engine.context;

/**
 * An expression resolved to null: it names a variable or user input that has no value.
 */
public class UndefinedVarOrUserInputException extends ContextException {

    private String expression;

    public UndefinedVarOrUserInputException(String message, String expression) {
        super(message);
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }
}
