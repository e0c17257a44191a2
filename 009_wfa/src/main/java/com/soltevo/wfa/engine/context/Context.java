package com.soltevo.wfa.engine.context;

import com.soltevo.wfa.finders.crud.FilterQueryBuilderResults;
import com.soltevo.wfa.finders.execution.FindersExecutor;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.filter.Criteria;
import com.soltevo.wfa.finders.model.filter.Filter;

import java.util.Map;
import java.util.Set;

import org.mvel2.integration.VariableResolverFactory;

/**
 * Engine variable store and expression evaluator, exposed to MVEL through the
 * VariableResolverFactory returned below.
 */
public interface Context {

    /**
     * @throws SyntaxException if <code>expression</code> can not be resolved
     */
    String resolve(String expression);

    Object resolveToObject(String expression);

    /**
     * Plain name/value form. The overload below registers a variable with attributes typed by a
     * dictionary entry.
     */
    void register(String name, String value);

    /**
     * @param variableName
     * @param simpleAttributes attributes which are of simple type - only this ones are added to the context.
     * @param type type from property dictionary of the variable
     * @param hasSetterRight dynamic variable, for which a populate command can be defined or variable, which is assigned directly in the "Set Value" section of a "populate of input form" event.
     */
    void register(String variableName, Map<String, String> simpleAttributes, DictionaryEntry type, boolean hasSetterRight);

    boolean isRegistered(String variableName);

    void setVariableLookupListener(VariableLookupListener variableLookupListener);

    /**
     * @return a copy of VariableResolverFactory object. It could be used for
     *         create copy of my Context later.
     */
    VariableResolverFactory getVariableResolverFactory();

    void resetCache(Set<String> variables);

    public FindersExecutor getFindersExecutor();

    /**
     * The attribute value is passed as text. addObject below takes any Object under the same
     * variable and attribute naming.
     */
    void addAttribute(String variableName, String attributeName, String attributeValue, DictionaryEntry type);

    void addObject(String variableName, String attributeName, Object attributeValue, DictionaryEntry type);

    Object getObjectFromContext(String variableName, String attributeName);

    /**
     * Unregister variable from VariableFactory.
     */
    public void unregister(String variableName);

    /**
     * Both lookups are keyed by a dictionary entry, which gives the type whose finders or filters
     * are wanted.
     */
    FilterQueryBuilderResults getFilterBuilderResults(DictionaryEntry dictionaryEntry);

    Filter getCriteriaFilter(Criteria criteria, DictionaryEntry dictionaryEntry);

    /**
     * While enabled, an attribute that attribute completion or reference resolution leaves null
     * fails the evaluation instead of resolving to null.
     */
    void setNoNullModeEnabled(boolean noNullModeEnabled);
}
