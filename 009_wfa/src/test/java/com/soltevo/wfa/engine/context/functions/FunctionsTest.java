/*
 * Checks user-defined MVEL functions. The validator compiles a definition, the context resolves
 * expressions that call both predefined and stored functions, and the tester registers a new
 * definition beside the stored ones.
 */
package com.soltevo.wfa.engine.context.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.wfa.command.MvelExpressionEvaluator;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.engine.context.Context;
import com.soltevo.wfa.engine.context.ContextImpl;
import com.soltevo.wfa.engine.exec.PlanningTestSupport;
import com.soltevo.wfa.engine.exec.PlannerException;

import org.junit.jupiter.api.Test;

class FunctionsTest {

    private static final FunctionDefinition DOUBLE_IT =
            new FunctionDefinition("doubleIt", "twice the number", "def doubleIt(n) { return n * 2; }", 1);

    @Test
    void validatorRefusesDefinitionsThatDoNotCompile() {
        new FunctionValidator().validate(DOUBLE_IT);
        // The unbalanced parenthesis makes compilation fail, and the error message names the
        // function.
        WfaException e = assertThrows(WfaException.class, () -> new FunctionValidator().validate(
                new FunctionDefinition("broken", "", "def broken(n) { return (n * 2; }", 1)));
        assertTrue(e.getMessage().startsWith("Mvel function: 'broken' has compilation errors"), e.getMessage());
    }

    @Test
    void expressionsCallPredefinedAndStoredFunctions() {
        // addressAfter calls the predefined getNextIP, which shows that stored functions can see
        // the predefined ones.
        Context context = new ContextImpl(null, PlanningTestSupport.functionsDao(DOUBLE_IT,
                new FunctionDefinition("addressAfter", "", "def addressAfter(ip) { getNextIP(ip) }", 1)));
        // The last octet wraps: 255 + 1 carries into the third octet, giving 10.0.1.0.
        assertEquals("10.0.1.0", context.resolve("getNextIP('10.0.0.255')"));
        assertEquals("10.0.0.12", context.resolve("getNextIPByIncrement('10.0.0.9', 3)"));
        // The result is 10 * 2^24 + 1 = 167772161, and resolve returns it as a string.
        assertEquals("167772161", context.resolve("aton('10.0.0.1')"));
        assertEquals("10.0.0.1", context.resolve("ntoa(167772161)"));
        assertEquals("42", context.resolve("doubleIt(21)"));
        assertEquals("10.0.0.2", context.resolve("addressAfter('10.0.0.1')"));
        assertThrows(PlannerException.class, () -> context.resolve("throwException('no space left')"));
    }

    @Test
    void functionTesterCallsTheNewFunctionBesideTheStoredOnes() {
        // evaluate returns the raw integer rather than a string: tripleIt(2) = doubleIt(2) + 2 =
        // 6.
        assertEquals(6, MvelExpressionEvaluator.evaluate("tripleIt(2)",
                MVELUtils.registerFunctions(PlanningTestSupport.functionsDao(DOUBLE_IT), "def tripleIt(n) { doubleIt(n) + n }")));
    }
}
