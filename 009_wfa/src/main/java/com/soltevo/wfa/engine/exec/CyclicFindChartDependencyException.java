/*
 * Reports a circular dependency between Find Chart definitions as a validation error whose message
 * lists the definers on the given call stack.
 */
package com.soltevo.wfa.engine.exec;

import com.soltevo.wfa.common.CollectionPrinter;
import com.soltevo.wfa.common.validation.ValidationException;
import com.soltevo.wfa.engine.workflow.simple.VariableDefiner;

import java.util.Stack;

/**
 * Thrown if a Find Chart definition has cyclic dependencies on other Find Charts.
 *
 */
@SuppressWarnings("serial")
public class CyclicFindChartDependencyException extends ValidationException {

    public CyclicFindChartDependencyException(Stack<VariableDefiner> callStack) {
        super(buildMessage(callStack));
    }

    private static String buildMessage(Stack<VariableDefiner> callStack) {
        // Each definer is rendered by its name, with "-->" passed to the printer, and the stack is
        // printed through toStringNoSort.
        CollectionPrinter<VariableDefiner> printer = new CollectionPrinter<VariableDefiner>("-->"){
            @Override
            public String text(VariableDefiner findChart) {
                return findChart.getName();
            }
        };
        return "The following Find Charts form a circular dependency: " + printer.toStringNoSort(callStack);
    }

}
