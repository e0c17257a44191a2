package com.soltevo.wfa.command;

import java.util.Map;

import org.mvel2.MVEL;
import org.mvel2.integration.VariableResolverFactory;

/**
 * Evaluates MVEL expressions such as command string representations. Compile errors come out as
 * org.mvel2.CompileException.
 */
public class MvelExpressionEvaluator {

    public static Object evaluate(String expression, Map<String, Object> variables) {
        return MVEL.eval(expression, variables);
    }

    public static Object evaluate(String expression, VariableResolverFactory variableResolverFactory) {
        return MVEL.eval(expression, variableResolverFactory);
    }

    private MvelExpressionEvaluator() {
    }
}
