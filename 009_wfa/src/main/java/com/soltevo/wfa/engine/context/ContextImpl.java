package com.soltevo.wfa.engine.context;

import com.soltevo.wfa.command.MvelExpressionEvaluator;
import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.engine.context.functions.FunctionDefinition;
import com.soltevo.wfa.engine.context.functions.FunctionsDao;
import com.soltevo.wfa.engine.context.functions.MVELUtils;
import com.soltevo.wfa.engine.context.functions.PredefinedFunctions;
import com.soltevo.wfa.engine.exec.PlannerException;
import com.soltevo.wfa.finders.crud.FilterQueryBuilderResults;
import com.soltevo.wfa.finders.crud.impl.FilterQueryCalculatorImpl;
import com.soltevo.wfa.finders.execution.FindersExecutor;
import com.soltevo.wfa.finders.execution.impl.FinderExecutionException;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.NaturalKeyCalculator;
import com.soltevo.wfa.finders.model.dictionary.ObjectReference;
import com.soltevo.wfa.finders.model.filter.Criteria;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.filter.Parameter;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;
import org.mvel2.MVEL;
import org.mvel2.ParserContext;
import org.mvel2.integration.VariableResolverFactory;
import org.mvel2.integration.impl.MapVariableResolverFactory;

public class ContextImpl implements Context {

    private static Logger logger = Logger.getLogger(ContextImpl.class);

    private Map<NaturalKeyIdentifier, ContextNode> naturalKeyToNode = new HashMap<NaturalKeyIdentifier,ContextNode>();
    private Map<ObjectIdIdentifier,ContextNode> objectIdToNode = new HashMap<ObjectIdIdentifier,ContextNode>();

    private FindersExecutor findersExecutor;
    private FunctionsDao functionsDao;

    private MvelVariableResolverFactory mvelVariableResolverFactory = new MvelVariableResolverFactory(new HashMap<String,Object>());
    private VariableResolverFactory variableResolverFactory;

    private Map<String, FilterQueryBuilderResults> dictionaryEntryToFilterByIdKey = new HashMap<String, FilterQueryBuilderResults>();

    private Map<Criteria, Filter> criteriaToFilter = new HashMap<Criteria, Filter>();

    private boolean noNullModeEnabled;

    // A cache that holds results of filter executions. The results are stored per-filter and its parameters, so that if the same filter is executed
    // with the same parameters, then we don't need to execute it again for optimizational purposes.
    private Map<FilterExecution, List<Map<String, String>>> filterExecutionResults = new HashMap<FilterExecution, List<Map<String, String>>>();

    // Counts the context nodes created by this context
    private int numberOfNodes = 0;


    public ContextImpl(FindersExecutor findersExecutor, FunctionsDao functionsDao) {
        this.findersExecutor = findersExecutor;
        this.functionsDao = functionsDao;
        readRegisteredFunctions();
    }

    /** {@inheritDoc} */
    @Override
	public FilterQueryBuilderResults getFilterBuilderResults(DictionaryEntry dictionaryEntry) {
        // Non-cacheable entries get null here. getFilterById and getFilterByKey then return null,
        // so AAC and ARR find no filter for them.
        if (!dictionaryEntry.isCacheable()) {
            return null; // not caching if not needed
        }

        String keyName = dictionaryEntry.getSchemeDotTypeName();

        // A null result is stored too, and containsKey then keeps it from being recomputed.
        if (!dictionaryEntryToFilterByIdKey.containsKey(keyName)) {
            dictionaryEntryToFilterByIdKey.put(keyName, new FilterQueryCalculatorImpl().getFilterQueries(dictionaryEntry));
        }

        return dictionaryEntryToFilterByIdKey.get(keyName);
    }

    /** {@inheritDoc} */
    @Override
	public Filter getCriteriaFilter(Criteria criteria, DictionaryEntry dictionaryEntry) {
        if (!dictionaryEntry.isCacheable()) {
            return null; // not caching if not needed
        }

        // Criteria is used as a hash key, so its equals and hashCode decide which calls share a
        // filter.
        if (!criteriaToFilter.containsKey(criteria)) {
            criteriaToFilter.put(criteria, new FilterQueryCalculatorImpl().getCriteriaFilter(criteria, dictionaryEntry));
        }

        return criteriaToFilter.get(criteria);
    }

    private Filter getFilterById(DictionaryEntry dictionaryEntry) {
        FilterQueryBuilderResults filterQueryBuilderResults = this.getFilterBuilderResults(dictionaryEntry);

        return (filterQueryBuilderResults == null) ? null : filterQueryBuilderResults.getFilterById();
    }

    private Filter getFilterByKey(DictionaryEntry dictionaryEntry) {
        FilterQueryBuilderResults filterQueryBuilderResults  = this.getFilterBuilderResults(dictionaryEntry);

        return (filterQueryBuilderResults == null ) ? null : filterQueryBuilderResults.getFilterByKey();
    }

    @Override
    public VariableResolverFactory getVariableResolverFactory() {
        return variableResolverFactory;
    }

    @Override
    public void setVariableLookupListener(VariableLookupListener variableLookupListener) {
        mvelVariableResolverFactory.setVariableLookupListener(variableLookupListener);
    }

    @Override
    public FindersExecutor getFindersExecutor() {
        return findersExecutor;
    }

    /**
     * Adds all public static predefined functions as an import into MVEL,
     * then compiles every function definition from the functions DAO via MVEL.
     */
    private void readRegisteredFunctions() {
        ParserContext ctx = new ParserContext();
        Method[] predefinedMethods = PredefinedFunctions.class.getDeclaredMethods();

        for (Method predefinedMethod : predefinedMethods) {
            int modifiers = predefinedMethod.getModifiers();
            // Only public static methods are imported, since imported functions are called without
            // an instance.
            if (!Modifier.isPublic(modifiers) || !Modifier.isStatic(modifiers)) {
                //not public or not static - ignoring
                continue;
            }

            try {
                ctx.addImport(predefinedMethod.getName(), predefinedMethod);
            } catch (Exception e) {
                throw new SyntaxException("Failed to add predefined method as import to MVEL: "+predefinedMethod.getName(), e);
            }
        }

        Collection<FunctionDefinition> functions = functionsDao.getAll();
        for (FunctionDefinition function : functions) {
            try {
                // The compiled result is discarded; only the effect on ctx is kept. Definitions
                // must therefore be compiled before ctx is handed to the resolver factory below.
                MVEL.compileExpression(function.getMvelDefinition(), ctx);
            } catch (Exception e) {
                // One failing definition aborts construction of the whole context.
                throw new SyntaxException("Failed to compile function definition by MVEL: "+function.getMvelDefinition(), e);
            }
        }

        // Lookup order is the imports in ctx, then the functions, then the user variables, then
        // the map factory chained below.
        variableResolverFactory = MVELUtils.resolverFactory(ctx, mvelVariableResolverFactory);
        mvelVariableResolverFactory.setNextFactory(new MapVariableResolverFactory(new HashMap<String, Object>()));
    }


    /**
     * Resolves expression by calling MVEL's evaluator. <br/>
     * Throws different kinds of exceptions according to resolution results. <br/>
     * If expression evaluated to null or to a non-literal value an exception is thrown.<br/>
     * Strings, numbers and booleans are accepted.
     *
     * @param expression an expression valid to MVEL parser, including the Context variables
     * @return evaluation result or an exception. Result is guaranteed to be a non-null string.
     */
    @Override
    public void setNoNullModeEnabled(boolean noNullModeEnabled) {
        this.noNullModeEnabled = noNullModeEnabled;
    }

    @Override
    public String resolve(String expression) {

        Object resolvedValue;
        try {
            resolvedValue = MvelExpressionEvaluator.evaluate(expression, variableResolverFactory);

        } catch (RuntimeException e) {
            // An exception thrown here replaces the SyntaxException below.
            ContextUtils.throwFunctionDefinitionRuntimeExceptionIfNeeded(e, expression);
            throw new SyntaxException(expression, e);

        }

        //NULL is not a syntax problem
        if (resolvedValue == null) {
            throw new UndefinedVarOrUserInputException("Expression '" + expression + "' resolved to null", expression);
        }

        // For example "1+2" yields "3" and "true" yields "true". Lists, maps and other objects
        // fall through to SyntaxException.
        if (resolvedValue instanceof String || resolvedValue instanceof Number || resolvedValue instanceof  Boolean) {
            return resolvedValue.toString();
        }

        if (resolvedValue instanceof ContextNode) {
            throw new TypeMissMatchException("Found variable - expected literal", expression);
        }

        //this is probably a syntax problem.
        throw new SyntaxException(expression);

    }

    @Override
    public Object resolveToObject(String expression) {
        try {
            return MvelExpressionEvaluator.evaluate(expression, variableResolverFactory);

        } catch (RuntimeException e) {
            ContextUtils.throwFunctionDefinitionRuntimeExceptionIfNeeded(e, expression);
            throw new SyntaxException(expression, e);

        }
    }

    /**
     * gets an already resolved schemeDotType and matching id and returns an already resolved node.
     * returns null if object not resovled. no information if missing or object
     *
     * @param schemeDotObjectType
     * @param idValue
     * @return ref resolve node if found otherwise null if not resolved or unfound
     */
    private ContextNode getReferenceResolutionNode(String schemeDotObjectType, String idValue) {

        return objectIdToNode.get(new ObjectIdIdentifier(schemeDotObjectType, idValue));

    }

    private boolean isReferenceResolutionedBefore(String schemeDotObjectType, String idValue) {
        return objectIdToNode.containsKey(new ObjectIdIdentifier(schemeDotObjectType, idValue));
    }

    /**
     * records reference of type objectType and id equals "id" attempted to "resolve" but with no match
     * for now used to get rid of object reread - this way the same mising id will not be read twice
     *
     * @param dictionaryEntry
     * @param idValue
     */

    private void recordFailedReferenceResolution(DictionaryEntry dictionaryEntry, String idValue) {
        // A null value here marks an id whose lookup failed or was ambiguous. containsKey stays
        // true while get returns null, which is how isReferenceResolutionedBefore and
        // getReferenceResolutionNode tell "tried and failed" apart from "never tried".
        objectIdToNode.put(new ObjectIdIdentifier(dictionaryEntry.getSchemeDotTypeName(), idValue), null);

    }

    /** records an existing node against both natural key and object id identifiers */
    private void recordNode(DictionaryEntry dictionaryEntry, String idValue, ContextNode node) {
        naturalKeyToNode.put(new NaturalKeyIdentifier(node, dictionaryEntry), node);
        objectIdToNode.put(new ObjectIdIdentifier(dictionaryEntry.getSchemeDotTypeName(), idValue), node);
    }

    /** {@inheritDoc} */
    @Override
	public void register(String variable, String expression) {
    	if (logger.isDebugEnabled()) {
            logger.debug("Trying to register variable: "+variable+" with value: "+expression);
        }
        if (!StringUtils.isVariableNameLegal(variable)) {
            throw new ContextException("Trying to register an illegal variable name: "+variable);
        }

        Object resolvedValue = resolveToObject(expression);
        // The resolved object is stored as is, either a ContextNode or a scalar.
        if (resolvedValue == null) {
            throw new ContextException("Variable '" + variable + "' could not be registered because expression '" + expression + "' resolved to null");
        }

        //register ContextNode or String as is
        mvelVariableResolverFactory.createVariable(variable, resolvedValue);

        if (logger.isDebugEnabled()) {
            logger.debug("Registered variable: " + variable + " with resolved value: " + resolvedValue);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void addAttribute(String variable, String attribute, String value, DictionaryEntry dictionaryEntry) {

        ContextNode node;
        if (isRegisteredInternal(variable)) {
            // A registered variable must hold a ContextNode, or this cast throws
            // ClassCastException.
            node = (ContextNode)resolveToObject(variable);
        } else {
            // A new node has AAC and ARR disabled.
            node = new ContextNode(dictionaryEntry, true);
        }

        //register attribute value according to declared attribute type
        try {
            // An empty value returns before the node is registered, so an unregistered variable
            // stays unregistered.
            if (value == null || value.isEmpty()) {
                return;
            }
            Object resolvedValue = resolveToObject(value);
            if (resolvedValue == null) {
                throw new ContextException("Variable '" + variable + "' could not be registered because expression '" + value + "' of attribute '" + attribute + "' resolved to null");
            }
            putFqnAttributeOnContextNode(node, attribute, resolvedValue, value, "Error registering variable "+variable);
            mvelVariableResolverFactory.createVariable(variable, node);

        } catch (SyntaxException e) {
            // Only SyntaxException is translated. ValueNotSetException is preferred over
            // PlannerException, and other exception types propagate unchanged.
            Throwable valueNotSetException = ExceptionUtils.getEncapsulatedException(e, ValueNotSetException.class);
            PlannerException plannerException = (PlannerException) ExceptionUtils.getEncapsulatedException(e, PlannerException.class);
            if(valueNotSetException != null){
                //todo: consider moving this up
                throw (ValueNotSetException)valueNotSetException;
            }
            else if(plannerException != null){
                throw plannerException;
            }
            else {
                throw new PlannerException("Failed to resolve expression '" + value + "'", null,variable,attribute);
            }
        }
    }

    @Override
    public void addObject(String variable, String attribute, Object value, DictionaryEntry dictionaryEntry) {

        ContextNode node;
        if (isRegisteredInternal(variable)) {
            node = (ContextNode)resolveToObject(variable);
        } else {
            node = new ContextNode(dictionaryEntry, true);
        }

        //register attribute value according to declared attribute type
        try {
            if (value == null) {
                return;
            }
            // The value is stored under the plain key, unresolved and unchecked; dotted names are
            // not traversed here.
            node.put(attribute, value);
            mvelVariableResolverFactory.createVariable(variable, node);

        } catch (SyntaxException e) {

            PlannerException plannerException = (PlannerException) ExceptionUtils.getEncapsulatedException(e, PlannerException.class);
            if (plannerException != null) {
                throw plannerException;
            } else {
                throw new PlannerException("Failed to resolve expression '" + value + "'", null,variable,attribute);
            }
        }
    }

    @Override
    public Object getObjectFromContext(String variable, String attribute){
        ContextNode node = (ContextNode)resolveToObject(variable);
        if(node != null){
            // get on the node can run AAC or ARR, so this lookup may execute filters.
            return node.get(attribute);
        }
        throw new PlannerException("Failed to find resolved attribute '" + attribute + "' for variable '"+variable+"'.");
    }

    /**
     * Registers a variable pointing to a new context node built from the given attributes.
     * Unless AAC and ARR are disabled, the attributes must include all natural keys of the object,
     * and the node is recorded by its natural key identifier.
     *
     * @param variable legal variable name
     * @param attributes attribute name to expression; empty values are ignored
     * @param dictionaryEntry
     * @param disableAACAndARR
     */
    @Override
    public void register(String variable, Map<String, String> attributes, DictionaryEntry dictionaryEntry, boolean disableAACAndARR) {
        if (logger.isDebugEnabled()) logger.debug("Trying to register variable: " + variable + " of type: " + dictionaryEntry.getSchemeDotTypeName());
        if (!StringUtils.isVariableNameLegal(variable)) throw new ContextException("Trying to register an illegal variable name: " + variable);



        Map<String, String> realAttributes = new HashMap<String, String>();

        // ignore null or empty attributes, there is no need to resolve them
        for(Map.Entry<String,String> attributeEntry: attributes.entrySet()){
            // Null and empty values are dropped before the natural-key check, so they do not count
            // as supplied keys.
            if(attributeEntry.getValue() != null && !attributeEntry.getValue().isEmpty())
                realAttributes.put(attributeEntry.getKey(),attributeEntry.getValue());

        }

        //calculating natural key for Sanity check and to avoid duplicated resource
        NaturalKeyCalculator naturalKeyCalculator = new NaturalKeyCalculator();
        // Either the declared natural keys or the calculated ones must all be present, unless AAC
        // and ARR are disabled.
        if (disableAACAndARR || realAttributes.keySet().containsAll(dictionaryEntry.getNaturalKeys()) ||
                realAttributes.keySet().containsAll(naturalKeyCalculator.calculateNaturalKeys(dictionaryEntry))) {
            ContextNode node = new ContextNode(dictionaryEntry, disableAACAndARR);
            for (Entry<String, String> entry : realAttributes.entrySet()) {

                try {
                    // Attributes resolve in HashMap order. The first failure aborts registration
                    // before the variable is created.
                    Object resolvedValue = resolveToObject(entry.getValue());
                    if (resolvedValue == null) {
                        throw new ContextException("Variable '" + variable + "' could not be registered because expression '" +
                                entry.getValue() + "' of attribute '" + entry.getKey() + "' resolved to null");
                    }
                    putFqnAttributeOnContextNode(node, entry.getKey(), resolvedValue,
                            entry.getValue(), "Error registering variable "+variable);

                } catch (SyntaxException e) {
                    FinderExecutionException finderExecutionException = (FinderExecutionException) ExceptionUtils.getEncapsulatedException(e, FinderExecutionException.class);
                    PlannerException plannerException = (PlannerException) ExceptionUtils.getEncapsulatedException(e, PlannerException.class);
                    // A nested PlannerException wins. A finder failure keeps e as the cause, and
                    // anything else is replaced without it.
                    if (plannerException != null) {
                        throw plannerException;
                    } else if (finderExecutionException != null) {
                        throw new PlannerException("Failed to resolve expression '" + entry.getValue() + "'", null,variable,entry.getKey(), e);
                    } else {
                        throw new PlannerException("Failed to resolve expression '" + entry.getValue() + "'", null,variable,entry.getKey());
                    }
                }
            }

            // Only nodes with AAC/ARR enabled are recorded, because the identifier needs every
            // natural key value. A later node with the same key replaces the earlier one.
            if (!disableAACAndARR) {
                naturalKeyToNode.put(new NaturalKeyIdentifier(node, dictionaryEntry), node);
            }

            mvelVariableResolverFactory.createVariable(variable, node);

            if (logger.isDebugEnabled()) {
                logger.debug("Registered in context variable: " + variable + " pointing to context node");
            }
        } else {
            // The reported missing keys are computed against the declared natural keys only.
            throw new ContextException("Error registering variable: '" + variable + "' as its attributes do not include all natural key attributes of the object '" +
                    dictionaryEntry.getSchemeDotTypeName() + "'.\n" + "Missing natural keys " + getMissingNaturalKeys(realAttributes.keySet(), dictionaryEntry.getNaturalKeys()));
        }
    }

    private Collection<String> getMissingNaturalKeys(Collection<String> attributes, Collection<String> naturalKeys) {
        // For natural keys {name, vserver.name} and attributes {name, size}, the result is
        // {vserver.name}. The order is unspecified.
        Collection<String> missingNaturalKeys = new HashSet<String>(naturalKeys);

        missingNaturalKeys.removeAll(attributes);

        return missingNaturalKeys;

    }


    /**
     * traverses the reference path of the attribute name and puts the specified attribute value,
     * creating intermediate reference nodes as needed.
     * @param node
     * @param fullyQualifiedAttributeName attribute name, possibly a dotted path through object references
     * @param resolvedAttributeValue value could be string or reference to node
     * @param originalAttributeValue used in error messages
     * @param errorMessage
     */
    private void putFqnAttributeOnContextNode(ContextNode node, String fullyQualifiedAttributeName, Object resolvedAttributeValue, String originalAttributeValue, String errorMessage) {
        String[] attributePath = fullyQualifiedAttributeName.split("\\.");
        ContextNode currentNode = node;
        for (int i = 0; i < attributePath.length; i++) {
            String varChunk = attributePath[i];
            if (i < attributePath.length - 1) {
                //we are at a reference or part of a reference way - must traverse everything to a non reference
                DictionaryEntry de = currentNode.getDictionaryEntry();
                // Every chunk except the last must be a reference of the current node's type. For
                // volume and "vserver.cluster.name", vserver and cluster must be references and
                // name is stored on the cluster node.
                ObjectReference objectReference = de.getObjectReferenceByName(varChunk);
                if (objectReference == null) {
                    throw new ContextException(errorMessage + " when " + varChunk + " is not a reference of " + currentNode.getDictionaryEntry().getSchemeDotTypeName());
                }
                //reference is indeed reference
                Object reference = currentNode.getNoAacOrArr(varChunk);
                // The raw map is read here, so traversal never starts AAC or ARR and never throws
                // ValueNotSetException.
                if (reference == null) {
                    //not exist, just create one
                    ContextNode newNode = new ContextNode(objectReference.getReferenceType(), node.disableAACAndArr);
                    // Created intermediate nodes take the AAC/ARR setting of the starting node,
                    // not of currentNode.
                    currentNode.put(varChunk, newNode);
                    currentNode = newNode;
                } else {
                    //variable pre-exists with the same name
                    if (!(reference instanceof ContextNode)) {
                        //but not a contextNode.
                        throw new ContextException(errorMessage + " attribute " + varChunk +
                                " already exists and is not a ContextNode");
                    } else {
                        if (!((ContextNode) reference).getSchemeDotType().equals(objectReference.getReferenceType().getSchemeDotTypeName())) {
                            throw new TypeMissMatchException(errorMessage + " reference '" + varChunk + "' of type '" + objectReference.getReferenceType().getSchemeDotTypeName() +
                                    "' was resolved to have a different type '" + ((ContextNode) reference).getSchemeDotType() + "'");
                        } else {
                            currentNode = (ContextNode) reference;
                        }
                    }

                }
            } else {
                //simple root or leaf attribute
                //get the path node and set a child to this value.
                ObjectReference reference = currentNode.getDictionaryEntry().getObjectReferenceByName(varChunk);
                // A value stored under a reference name must be a ContextNode of the referenced
                // type; plain attributes accept any value and overwrite earlier ones.
                if (reference != null) {
                    if (!(resolvedAttributeValue instanceof ContextNode)) {
                        throw new TypeMissMatchException("Found value '" + originalAttributeValue + "' - expected object reference of type '" + reference.getReferenceType().getSchemeDotTypeName() + "'", reference.getName());
                    } else {
                        if (!((ContextNode) resolvedAttributeValue).getSchemeDotType().equals(reference.getReferenceType().getSchemeDotTypeName())) {
                            throw new TypeMissMatchException("Found variable '" + originalAttributeValue + "' of type '" + ((ContextNode) resolvedAttributeValue).getDictionaryEntry().getSchemeDotTypeName() +
                                    "' - expected variable of type '" + reference.getReferenceType().getSchemeDotTypeName() + "'", reference.getName());
                        }
                    }
                }
                currentNode.put(varChunk, resolvedAttributeValue);
            }
        }

    }

    /**
     * Checks whether a variable is already registered
     *
     * @param variableName
     * @return true if registered, false otherwise
     */
    private boolean isRegisteredInternal(String variableName) {
        try {
            // Listeners are muted so the probe is not reported as a variable lookup. The finally
            // block turns them back on even when resolution throws.
            mvelVariableResolverFactory.disableListeners();
            Object resolvedVal = resolveToObject(variableName);
            return (resolvedVal != null);
        } catch (ContextException ce) {
            return false;
        } finally {
            mvelVariableResolverFactory.enableListeners();
        }
    }

    @Override
    public boolean isRegistered(String variableName) {
        try {
            mvelVariableResolverFactory.disableListeners();
            Object resolvedVal = resolveToObject(variableName);
            if (resolvedVal == null) {
                return false;
            }
            //overriding the default found mechanism
            if (resolvedVal instanceof ContextNode) {
                ContextNode contextNode = (ContextNode) resolvedVal;
                // A node whose only entry is _found counts as not registered. entrySet reads raw
                // entries, so this check never triggers AAC or ARR.
                if (contextNode.entrySet().size() == 1 && "_found".equals(contextNode.entrySet().iterator().next().getKey())) {
                    return false;
                }
            }
            return true;
        } catch (ContextException ce) {
            return false;
        } finally {
            mvelVariableResolverFactory.enableListeners();
        }
    }

    // Number of context nodes created by this context
    public int getNodeCount() {
        return numberOfNodes;
    }

    static class ObjectIdIdentifier {
        String schemeDotObjectType;
        String id;

        ObjectIdIdentifier(String schemeDotObjectType, String id) {
            this.schemeDotObjectType = schemeDotObjectType;
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Both fields are compared null-safely, so a null id is a valid key.
            if (o == null || getClass() != o.getClass()) return false;

            ObjectIdIdentifier that = (ObjectIdIdentifier) o;

            if (id != null ? !id.equals(that.id) : that.id != null) return false;
            if (schemeDotObjectType != null ? !schemeDotObjectType.equals(that.schemeDotObjectType) : that.schemeDotObjectType != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = schemeDotObjectType != null ? schemeDotObjectType.hashCode() : 0;
            result = 31 * result + (id != null ? id.hashCode() : 0);
            return result;
        }
    }

    static class NaturalKeyIdentifier {

        String schemeDotObjectType;
        String naturalKeyExpression;

        /**
         * constructs a NK identifier based on schemeDotObjectType and the natural key values of the node.
         * @param node
         * @param dictionaryEntry
         */
        NaturalKeyIdentifier(ContextNode node, DictionaryEntry dictionaryEntry) {
            this.schemeDotObjectType = dictionaryEntry.getSchemeDotTypeName();
            StringBuilder sb = new StringBuilder();
            NaturalKeyCalculator naturalKeyCalculator = new NaturalKeyCalculator();
            for (String naturalKeyAttribute : naturalKeyCalculator.calculateNaturalKeys(dictionaryEntry)) {
                // Values are read through the raw map, so building an identifier never triggers
                // AAC or ARR.
                Object attributeValue = node.getDeepThroat(naturalKeyAttribute);
                if (attributeValue == null ) {
                    throw new ContextException("Failed calculating natural-key identifier, '" + naturalKeyAttribute + "' wasn't found");
                }
                sb.append(attributeValue.toString()).append("_");
            }

            // Drops the trailing "_". For natural keys name and vserver.name with values vol1 and
            // vs1, the expression is "vol1_vs1". At least one natural key is required, because
            // with none, substring(0, -1) throws StringIndexOutOfBoundsException.
            this.naturalKeyExpression = sb.toString().substring(0, sb.length() - 1);
        }

        /**
         * constructs a NK identifier based on schemeDotObjectType and the natural key values in the attributes.
         * @param dictionaryEntry
         * @param attributes a map between attribute name and resolved value
         */
        NaturalKeyIdentifier(DictionaryEntry dictionaryEntry, Map<String, String> attributes) {
            this.schemeDotObjectType = dictionaryEntry.getSchemeDotTypeName();
            StringBuilder sb = new StringBuilder();
            NaturalKeyCalculator naturalKeyCalculator = new NaturalKeyCalculator();
            for (String naturalKeyAttribute : naturalKeyCalculator.calculateNaturalKeys(dictionaryEntry)) {
                // Row keys are matched against the natural key names as whole strings, including
                // dotted ones such as vserver.name.
                String attributeValue = attributes.get(naturalKeyAttribute);
                // A natural key missing from the row is appended as the text "null", because
                // StringBuilder appends a null String that way. The result must match the
                // node-based constructor's output for the same object, or ARR will not reuse the
                // node.
                sb.append(attributeValue).append("_");
            }

            this.naturalKeyExpression = sb.toString().substring(0, sb.length() - 1);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            NaturalKeyIdentifier that = (NaturalKeyIdentifier) o;

            if (naturalKeyExpression != null ? !naturalKeyExpression.equals(that.naturalKeyExpression) : that.naturalKeyExpression != null)
                return false;
            if (schemeDotObjectType != null ? !schemeDotObjectType.equals(that.schemeDotObjectType) : that.schemeDotObjectType != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = schemeDotObjectType != null ? schemeDotObjectType.hashCode() : 0;
            result = 31 * result + (naturalKeyExpression != null ? naturalKeyExpression.hashCode() : 0);
            return result;
        }
    }

    /**
     * Represents a single user variable.
     * Missing attributes and references are filled in on lookup by automatic attribute completion (AAC)
     * and automatic reference resolution (ARR), unless disabled.
     */
    public class ContextNode extends HashMap<String, Object> {
        DictionaryEntry dictionaryEntry;
        private boolean disableAACAndArr;
        boolean invokedAttributeCompletion;

        ContextNode(DictionaryEntry dictionaryEntry, boolean disableAACAndArr) {
            this.dictionaryEntry = dictionaryEntry;
            this.disableAACAndArr = disableAACAndArr;

            // Every node adds one, including placeholders and nodes that never get registered. The
            // count starts at 0, so getNodeCount returns the number of nodes built.
            numberOfNodes++;
        }

        public DictionaryEntry getDictionaryEntry() {
            return dictionaryEntry;
        }

        private String getSchemeDotType() {
            return this.dictionaryEntry == null ? "root" : this.dictionaryEntry.getSchemeDotTypeName();
        }


        @Override
        public String toString() {
            // Concatenating a node into a string, as in a log or exception message, therefore
            // throws WfaException.
            throw new WfaException("toString of ContextNode should not be called unless there is an error");
        }
        /**
         * Maps keys to reference or with "AAC" for contained attributes
         * does a simple lookup in the map, falling back to the dictionary entry's attributes and references
         * @param key
         * @return true if stored, or if the dictionary entry has an attribute or reference by that name, otherwise false.
         */
        @Override
        public boolean containsKey(Object key) {

            // Names declared in the dictionary entry count as present even when unset. A
            // containsKey check followed by get therefore reaches the completion logic in get.
            boolean hasKey = super.containsKey(key);
            if (!hasKey) {
                //checking dictionary for this attribute
               return  dictionaryEntry.getObjectAttributeByName(key.toString()) != null || dictionaryEntry.getObjectReferenceByName(key.toString()) != null;
            } else {
                return hasKey;
            }
        }

        /**
         *
         * assuming key contains a path like a.b.c.d.e returns the attribute e of chained item if the chain is valid.
         * else return null
         * @param key assuming key contains a path like a.b.c.d.e
         * @return
         */
        private Object getDeepThroat(String key) {
            // Uses only raw map values along the path. It returns null as soon as a step is
            // missing, and throws if a non-final step holds a plain value.
            String[] attributePath = key.split("\\.");
            ContextNode currentNode = this;
            for (int i = 0; i < attributePath.length; i++) {
                String pathPart = attributePath[i];
                if (i < attributePath.length - 1) {
                    //we are at part of the way. lets check if exists
                    Object value = currentNode.getNoAacOrArr(pathPart);
                    if (value == null) {
                        return null;
                    }
                    if (!(value instanceof ContextNode)) {
                        //this means that part of the way is a variable attribute and not a reference
                        throw new ContextException("Attribute " + pathPart + " of ContextNode " + currentNode.getSchemeDotType() + " should be instance of ContextNode");
                    }
                    currentNode = (ContextNode) value;
                } else {
                    //last part could be var or reference. performing a null safe action
                    return currentNode.getNoAacOrArr(pathPart);
                }
            }

            //shouldn't reach here
            return null;
        }

        /**
         * Raw read that bypasses AAC, ARR and the disabled-mode exceptions of get.
         */
        public Object getNoAacOrArr(Object key) {
            //todo: refactor all super to getNoAacOrArr
            return super.get(key);
        }

        @Override
        public Object get(Object key) {

            // A stored null counts as absent and goes through the same fallback.
            Object value = super.get(key);
            if (value != null) {
                return value;
            } else {
                if(dictionaryEntry != null) {
                    // With AAC/ARR disabled, an unknown name throws ContextException and a
                    // declared but unset name throws ValueNotSetException; nothing is queried.
                    if (disableAACAndArr) {
                        //if no predefined nor user supplied value to a specific column is found, throw ContextException
                        if (dictionaryEntry.getDictionaryEntryProperty(key.toString()) == null) throw new ContextException("Dictionary Entry "+dictionaryEntry.getName()+" does not have a reference or an attribute named "+key.toString());
                        throw new ValueNotSetException(key.toString());
                    }
                    if (dictionaryEntry.getObjectAttributeByName(key.toString()) != null) {
                        //no such attribute previously resolved - call auto attribute completion
                        Object aacResult = invokeAutomaticAttributeCompletion(key.toString());
                        // No-null mode replaces a missing attribute with "NA".
                        if (aacResult == null && noNullModeEnabled) {
                            aacResult = "NA";
                        }
                        return aacResult;
                    } else if (dictionaryEntry.getObjectReferenceByName(key.toString()) != null) {
                        //this is a reference, try to resolve it
                        ContextNode arrResult = invokeAutomaticReferenceResolution(dictionaryEntry.getObjectReferenceByName(key.toString()));
                        if (arrResult == null && noNullModeEnabled) {
                            // The placeholder node is not stored on this node, so every such
                            // lookup builds a new one and adds to the node count.
                            arrResult = new ContextNode(dictionaryEntry.getObjectReferenceByName(key.toString()).getReferenceType(), disableAACAndArr);
                        }

                        return arrResult;

                    }
                }
            }

            // The root node, which has no dictionary entry, and names that are neither attribute
            // nor reference, give null.
            return null;
        }

        private Object invokeAutomaticAttributeCompletion(String requestedAttribute) {
            if (this.dictionaryEntry == null) {
                throw new ContextException("Attribute completion cannot be invoked for the root node (node: " + getSchemeDotType() + ", requested attribute: " + requestedAttribute + ")");
            }

            // completion runs at most once per node
            if( this.invokedAttributeCompletion) {
                return null;
            }

            // The flag is set before the filter runs. A filter that throws is not retried, and a
            // lookup made while the attributes are being filled returns null instead of starting a
            // second completion.
            this.invokedAttributeCompletion = true;

            Filter filterByNaturalKey = getFilterByKey(dictionaryEntry);

            List<Map<String, String>> filterResults = null;
            Map<String, String> parameterValues = new HashMap<String, String>();

            if (filterByNaturalKey != null){
                for (Parameter filterParameter : filterByNaturalKey.getParameters()) {
                    // Parameters come only from values already on this node; one missing parameter
                    // stops completion with ContextException.
                    Object parameterValue=  getDeepThroat(filterParameter.getName());
                    if (parameterValue == null) {
                        //could not resolve natural keys, AAC not possible.
                        throw new ContextException("Attribute completion (AAC) failed because of a missing parameter for the by natural key filter: " + filterParameter.getName() + " (node: " + getSchemeDotType() + ", requested attribute: " + requestedAttribute + ")");
                    }
                    parameterValues.put(filterParameter.getName(), parameterValue.toString());
                }
                filterResults = executeFilter("Attribute completion (AAC)", filterByNaturalKey, parameterValues);
            } else {
               logger.debug("Can't invoke AAC on "+requestedAttribute+" DictionaryEntry has no byNaturalKeyFilter");
            }


            // No filter or no row means the attribute stays unset and get returns null, or "NA" in
            // no-null mode.
            if (filterResults == null || filterResults.isEmpty()) {
                return null;
            } else {
                // More than one row for a natural key is an error, not a choice.
                if (filterResults.size() > 1) {
                    throw new ContextException("Filter for object " + dictionaryEntry + " returned more than 1 row");
                } else {
                    // only fill in attributes that are not already set
                    Map<String, String> attributes = filterResults.get(0);
                    for (Entry<String, String> entry : attributes.entrySet()) {
                        if (getDeepThroat(entry.getKey()) == null) {
                            putFqnAttributeOnContextNode(this, entry.getKey(), entry.getValue(), entry.getValue(), "Error running automatic attribute completion");
                        }
                    }
                    // Returns the raw value, which is null if the row did not contain the
                    // requested attribute.
                    return getNoAacOrArr(requestedAttribute);
                }
            }
        }

        // Resolves a reference by its referred column value through the referenced type's by-id filter,
        // reusing nodes already resolved by id or by natural key.
        private ContextNode invokeAutomaticReferenceResolution(ObjectReference reference) {

            if( logger.isDebugEnabled()) logger.debug("Invoking automatic reference resolution for reference: " + reference.getName() + " of context node ");

            DictionaryEntry refDictionaryEntry = reference.getReferenceType();
            if (refDictionaryEntry == null) {
                throw new TypeMissMatchException("Attribute reference resolution failed because reference: " + reference.getName() + " of type: " + dictionaryEntry.getSchemeDotTypeName()
                        + " is of a type not registered in dictionary");
            }

            //direct column or attribute completion to another attribute?
            Object refColValue = getNoAacOrArr(reference.getReferredColumn());
            // The referred column is taken from the raw map first. Otherwise attribute completion
            // runs, which returns null if completion already ran on this node.
            if (refColValue == null) {
               refColValue=invokeAutomaticAttributeCompletion(reference.getReferredColumn());
            }

            if(refColValue == null) {
                // no atribute completion nor reference resolution
                return null;
            }

            // Cache keys use the string form, so an id given as a number and the same id given as
            // text share one entry.
            String refColValueAsString = String.valueOf(refColValue);


            // A recorded failure returns null at once, so a failed id is never queried twice. This
            // includes an id whose earlier lookup was ambiguous: that lookup threw, but every
            // later lookup for the same id returns null instead of throwing.
            if (isReferenceResolutionedBefore(refDictionaryEntry.getSchemeDotTypeName(), refColValueAsString)) {
                ContextNode existingNode = getReferenceResolutionNode(refDictionaryEntry.getSchemeDotTypeName(), refColValueAsString);
                if (existingNode == null) return null; //filter run before did not get results or ambigues. No further information yet.
                put(reference.getName(), existingNode);
                return existingNode;
            }
            Filter byIdFilter = getFilterById(refDictionaryEntry);
            List<Map<String, String>> filterResults = null;
            Map<String, String> parameterValues = new HashMap<String, String>();

            //executing getById filter to fetch object relevant information.
            if (byIdFilter != null){

                //todo: there is one parameter in the filter?
                parameterValues.put(byIdFilter.getParameters().iterator().next().getName(), refColValueAsString);
                // The id goes to the filter's first parameter; the filter must have at least one.
                filterResults = executeFilter("Reference Resolution (ARR)", byIdFilter, parameterValues);
            } else {
                logger.debug("Can't invoke ARR on "+reference+" its DictionaryEntry has no byIdFilter");
            }

            if (filterResults == null || filterResults.isEmpty()) {
                //return resolution failed
                recordFailedReferenceResolution(refDictionaryEntry, refColValueAsString);
                // A missing by-id filter also ends here, so that id is recorded as failed as well.
                return null;
            }
            // The failure is recorded before throwing, so only the first lookup of an ambiguous id
            // raises this error.
            if (filterResults.size() > 1) {
                //ambigues return
                recordFailedReferenceResolution(refDictionaryEntry, refColValueAsString);
                throw new ContextException("filter for object " + refDictionaryEntry + " yielded more than one row");
            }

            ContextNode newNode;

            Map<String, String> attributes = filterResults.get(0);
            // Reuses a node already known under the same natural key, whether registered by the
            // user or resolved earlier, so two paths to one object share one node.
            ContextNode existingNode = naturalKeyToNode.get(new NaturalKeyIdentifier(refDictionaryEntry, attributes));
            if (existingNode != null) {
                //context already contains a node with the matching natural key
                newNode = existingNode;
            } else {
                // Nodes created by resolution always have AAC and ARR enabled.
                newNode = new ContextNode(refDictionaryEntry, false); // create full object for reference
            }

            // only fill in attributes that are not already set
            for (Entry<String, String> entry : attributes.entrySet()) {
                // Only attributes that are not yet set are filled, so values supplied by the user
                // win over the row.
                if (newNode.getDeepThroat(entry.getKey()) == null) {
                    putFqnAttributeOnContextNode(newNode, entry.getKey(), entry.getValue(), entry.getValue(), "Error running automatic reference resolution");
                }
            }

            put(reference.getName(), newNode);
            // Records the node by both id and natural key. Building the natural-key identifier
            // throws ContextException if newNode lacks any natural key value.
            recordNode(refDictionaryEntry, refColValueAsString, newNode);
            return newNode;
        }
    }



    private List<Map<String, String>> executeFilter(String actionDesc, Filter filter, Map<String, String> parameterValues) {
        List<Map<String, String>> filterResults = getFilterExecutionResults(filter, parameterValues);

        if (filterResults == null) {
            try {
                // Callers only distinguish no rows, one row and more than one row.
                filterResults = findersExecutor.executeFilterSelectResults(filter, parameterValues,2);
                // Empty results are cached too, so an object that is not found is not queried
                // again for the same parameters. Failures are not cached and will be retried.
                registerFilterExecutionResults(filter, parameterValues, filterResults);
            } catch (RuntimeException e) {
                final String message = actionDesc + " failed executing filter '" + filter.getName() + "'";
                logger.warn(message, e);
                // Any runtime failure of the finder becomes a PlannerException that carries only
                // the root cause message.
                throw new PlannerException(message + " - " + ExceptionUtils.getRootCauseMessage(e));

            }
        }

        return filterResults;
    }

    /**{@inheritDoc}  */
    @Override
    public void resetCache (Set<String> variablesToRemove){
        for ( String variableToRemove: variablesToRemove){
            // The filter, natural-key and object-id caches are not touched.
            mvelVariableResolverFactory.getAllVariables().remove(variableToRemove);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void unregister(String varName){
        mvelVariableResolverFactory.removeVariableResolver(varName);
    }


    private List<Map<String, String>> getFilterExecutionResults(Filter filter, Map<String, String> parameters) {
        return filterExecutionResults.get(new FilterExecution(filter, parameters));
    }

    private void registerFilterExecutionResults(Filter filter, Map<String, String> parameters, List<Map<String, String>> results) {
        filterExecutionResults.put(new FilterExecution(filter, parameters), results);
    }

    private static class FilterExecution {
        private String filterName;
        private Map<String, String> parameters;

        private FilterExecution(Filter filter, Map<String, String> parameters) {
            filterName = filter.getName();
            // The map is kept by reference and used in equals and hashCode, so it must not change
            // after its results are cached.
            this.parameters = parameters;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            FilterExecution that = (FilterExecution) o;

            // Only the filter name is compared, not the filter itself.
            if (!filterName.equals(that.filterName)) {
                // Two filters with the same name share cached results, so filter names must be
                // unique.
                return false;
            }
            if (!parameters.equals(that.parameters)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = filterName.hashCode();
            result = 31 * result + parameters.hashCode();
            return result;
        }
    }



}
