/*
 * MVEL variable factory over a map that, while a lookup listener is set and listeners are enabled,
 * reports each variable lookup and stops runaway recursive lookups. resolvableVariables holds the
 * chain of names being looked up, each call removes what it added when it finishes, and depth is
 * judged by counting isResolveable frames on the current thread's stack. disableListeners skips
 * both the reporting and the cycle check until enableListeners is called.
 */
package com.soltevo.wfa.engine.context;

import com.soltevo.wfa.common.CollectionPrinter;
import com.soltevo.wfa.engine.exec.PlannerException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mvel2.integration.impl.MapVariableResolverFactory;

/**
 * mvel variable resolver.
 */
public class MvelVariableResolverFactory extends MapVariableResolverFactory {

    /**
     * Limit on isResolveable frames on the stack; frames from the super call and other factories
     * on the same stack count too.
     */
    private static final int MAX_RESOLUTION_CYCLES_NUMBER = 50;

    /**
     * Lookup path in order of nesting; it is not synchronized, so one instance serves one thread
     * at a time.
     */
    private List<String> resolvableVariables = new ArrayList<String>();

    private VariableLookupListener variableLookupListener;

    private boolean listenersDisabled;

    public MvelVariableResolverFactory(Map variables) {
        super(variables);
    }

    public void setVariableLookupListener(VariableLookupListener variableLookupListener) {
        this.variableLookupListener = variableLookupListener;
    }

    @Override
    public boolean isResolveable(String name) {
        if (!listenersDisabled && variableLookupListener != null) {
            int pathLength = resolvableVariables.size();
            resolvableVariables.add(name);
            try {
                // Trace for path [a, b, c, a] with name a: first index 0, the sublist [b, c, a]
                // finds a at 2, so next is 2 and subList(0, 4) gives a, b, c, a. If the name
                // occurs once, next is first minus 1 and only the name is reported.
                if (countResolutionCycles() > MAX_RESOLUTION_CYCLES_NUMBER) {
                    int firstOccurrenceIndex = resolvableVariables.indexOf(name);
                    int nextOccurrenceIndex =
                            firstOccurrenceIndex + resolvableVariables.subList(firstOccurrenceIndex + 1, resolvableVariables.size()).indexOf(name);
                    List<String> cyclicVariables = resolvableVariables.subList(firstOccurrenceIndex, nextOccurrenceIndex + 2);

                    CollectionPrinter<String> printer = new CollectionPrinter<String>("-->") {
                        @Override
                        public String text(String s) {
                            return s;
                        }
                    };
                    throw new PlannerException("Cyclic dependency detected: " + printer.toStringNoSort(cyclicVariables));
                }
                variableLookupListener.variableLookedUp(new VariableLookupEvent(name));
                return super.isResolveable(name);
            } finally {
                // Keep only the lookups still in progress.
                resolvableVariables.subList(pathLength, resolvableVariables.size()).clear();
            }
        }
        return super.isResolveable(name);
    }

    public void disableListeners() {
        this.listenersDisabled = true;
    }

    public void enableListeners() {
        this.listenersDisabled = false;
    }

    /**
     * Returns the backing map itself, so changes show through in both directions.
     */
    public Map<String, Object> getAllVariables() {
        return variables;
    }

    /**
     * Removes both the cached resolver and the value, so a later lookup cannot reach the old entry
     * through either.
     */
    public void removeVariableResolver(String varName) {
        variableResolvers.remove(varName);
        variables.remove(varName);
    }


    /**
     * Walks the whole stack on each call, so its cost grows with stack depth.
     */
    private static int countResolutionCycles() {
        int count = 0;
        for (StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace()) {
            if ("isResolveable".equals(stackTraceElement.getMethodName())) {
                count += 1;
            }
        }
        return count;
    }

}
