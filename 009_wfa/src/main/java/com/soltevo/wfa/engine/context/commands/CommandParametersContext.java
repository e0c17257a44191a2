package com.soltevo.wfa.engine.context.commands;

import com.soltevo.wfa.command.MvelExpressionEvaluator;
import com.soltevo.wfa.engine.context.ContextUtils;
import com.soltevo.wfa.engine.context.SyntaxException;

import java.util.Map;
import java.util.Set;

import org.mvel2.MVELInterpretedRuntime;
import org.mvel2.integration.VariableResolverFactory;

/**
 * Context for resolving command parameters values based on full workflow context
 */
public class CommandParametersContext {

    private CommandVariableResolverFactory commandVariableResolverFactory;

    /**
     * Creates custom context responsible for resolving expressions defined as parameter values for commands.
     * Such expressions have access to both full workflow context and context of command parameters defined by user.
     * @param variableResolverFactory is a workflow settings context
     * @param commandParams command parameter names and their user-defined values
     * @param commandParameterNames command parameter names available in this context
     */
    public CommandParametersContext(VariableResolverFactory variableResolverFactory, Map<String, String> commandParams, Set<String> commandParameterNames) {
        //removes the "Array" literal from MVEL, allowing to call functions with name Array.
        MVELInterpretedRuntime.LITERALS.remove("Array");

        //chain of factories: resolve variables of command parameters first, then the workflow context
        commandVariableResolverFactory = new CommandVariableResolverFactory(commandParameterNames, commandParams);
        // Lookups check the command parameters first and fall through to the workflow context only
        // when a name is absent there.
        commandVariableResolverFactory.setNextFactory(variableResolverFactory);
    }

    /**
     * Resolves expression to its string value.
     *
     * @param expression expression to be resolved
     * @return String value (resolved expression)
     * @throws SyntaxException if <code>expression</code> can not be resolved, resolves to null
     *         or resolves to something other than a string, number or boolean
     */
    public String resolve(String expression) {
        // LITERALS is static, so removing "Array" above affects every MVEL parse in this JVM.
        // Repeating it for each instance is harmless.
        final Object resolvedValue;
        try {
            resolvedValue = MvelExpressionEvaluator.evaluate(expression, commandVariableResolverFactory);
        } catch (RuntimeException e) {
            // Errors thrown by user functions surface as a PlannerException naming the function.
            // Any other failure becomes a SyntaxException.
            ContextUtils.throwFunctionDefinitionRuntimeExceptionIfNeeded(e, expression);
            throw new SyntaxException(expression, e);
        }

        if (resolvedValue == null) {
            // This message is passed as the expression, so it ends up after the "Illegal
            // expression: " prefix.
            throw new SyntaxException("Expression '" + expression + "' resolved to null");
        }

        // Lists, maps and other objects are rejected. Scalars are turned into text, e.g. Integer 5
        // becomes "5" and true becomes "true".
        if (!(resolvedValue instanceof String || resolvedValue instanceof Number || resolvedValue instanceof Boolean)) {
            throw new SyntaxException(expression);
        }

        return resolvedValue.toString();
    }

}
