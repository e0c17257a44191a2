/*
 * Failure to evaluate an expression; the message prefixes "Illegal expression: " while
 * getExpression returns the argument exactly as passed.
 */
package com.soltevo.wfa.engine.context;

public class SyntaxException extends ContextException {

    private String expression;

    public SyntaxException(String expression) {
        super("Illegal expression: " + expression);
        this.expression = expression;
    }

    public SyntaxException(String expression, Throwable cause) {
        super("Illegal expression: " + expression, cause);
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }
}
