/*
 * Rejects a function definition whose MVEL text does not compile, rethrowing as WfaException with
 * the function name and the compiler message, but not the cause.
 */
package com.soltevo.wfa.engine.context.functions;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.BaseEntityValidator;

import org.mvel2.compiler.ExpressionCompiler;

public class FunctionValidator implements BaseEntityValidator<FunctionDefinition> {

    @Override
    public void validate(FunctionDefinition functionDefinition) {
        try {
            // Compiles the text alone, without the predefined-function imports that
            // MVELUtils.registerFunctions adds; the compiled result is discarded.
            new ExpressionCompiler(functionDefinition.getMvelDefinition()).compile();
       } catch (Exception e) {
           throw new WfaException("Mvel function: '" + functionDefinition.getName() + "' has compilation errors: " + e.getMessage());
       }
    }
}
