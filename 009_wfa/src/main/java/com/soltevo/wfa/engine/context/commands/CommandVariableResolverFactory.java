package com.soltevo.wfa.engine.context.commands;

import java.util.Map;
import java.util.Set;

import org.mvel2.integration.VariableResolver;
import org.mvel2.integration.impl.MapVariableResolverFactory;

/**
 * Command context variable resolver factory, which is responsible for providing values of command parameters.
 */
public class CommandVariableResolverFactory extends MapVariableResolverFactory{

    private Set<String> commandParameters;

    public CommandVariableResolverFactory(Set<String> commandParameters, Map variables) {
        super(variables);
        this.commandParameters = commandParameters;
    }

    @Override
    public boolean isResolveable(String name) {
        // Declared parameter names count as resolvable even when they have no value yet.
        return commandParameters.contains(name) || super.isResolveable(name);
    }


    @Override
    public VariableResolver getVariableResolver(String name) {
        // A real value from this map or the next factory always wins. The placeholder only fills
        // the gap for declared parameters.
        try { //could be that nested factory has no such value
            return super.getVariableResolver(name);
        } catch (RuntimeException e) {
            //but command parameters should still be resolved
            if (commandParameters.contains(name)) {
                return new NAVariableResolver(name);
            } else {
                //not a command parameter either => rethrow, the variable is not known.
                throw e;
            }
        }
    }

    /**
     * Read-only placeholder resolver with no type and no flags. Writes and type changes throw
     * UnsupportedOperationException.
     */
    static class NAVariableResolver implements VariableResolver {

    private String name;

    NAVariableResolver(String name) {
        this.name = name;
    }


    public String getName() {
        return this.name;
    }


    public Class getType() {
        return null;
    }


    public void setStaticType(Class type) {
        throw new UnsupportedOperationException();
    }


    public int getFlags() {
        return 0;
    }


    public Object getValue() {
        //we can't return null here because of not existing value for command parameters at this moment
        return "NA";
    }


    public void setValue(Object value) {
        throw new UnsupportedOperationException();
    }
}

}
