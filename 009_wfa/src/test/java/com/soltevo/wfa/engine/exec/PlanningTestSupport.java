package com.soltevo.wfa.engine.exec;

import com.soltevo.wfa.engine.context.ContextImpl;
import com.soltevo.wfa.engine.context.functions.FunctionDefinition;
import com.soltevo.wfa.engine.context.functions.FunctionsDao;
import com.soltevo.wfa.engine.workflow.simple.VariableDefiner;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Builds the planner's context as the planner does, with the stored user functions handed in
 * instead of read through the functions DAO, and no finders (nothing here reaches the cache).
 */
public final class PlanningTestSupport {

    private PlanningTestSupport() {
    }

    public static FunctionsDao functionsDao(FunctionDefinition... functions) {
        List<FunctionDefinition> all = Arrays.asList(functions);
        return (FunctionsDao) Proxy.newProxyInstance(FunctionsDao.class.getClassLoader(), new Class<?>[]{FunctionsDao.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getAll")) {
                        return all;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    public static PlanningContext planningContext(TabularWorkflow workflow, FunctionDefinition... functions) {
        return new PlanningContext(workflow, new ContextImpl(null, functionsDao(functions)),
                new HashMap<String, VariableDefiner>(), new HashSet<VariableDefiner>(), null, new HashMap<String, String>());
    }
}
