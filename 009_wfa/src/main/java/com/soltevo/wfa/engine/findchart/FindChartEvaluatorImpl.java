/*
 * Walks a find chart from its root one node at a time, registering variables in the planning
 * context until a step returns no successor or an error node throws. Each node kind has its own
 * step: define nodes register a built attribute map, finder nodes run or reuse a finder and branch
 * on whether it returned results, return nodes register their variable map and end the walk, and
 * error nodes raise ErrorNodeReachedException. Every registering step first refuses a variable
 * already registered in the context. Finder results are cached in the planning context keyed by
 * finder and resolved parameters.
 */
package com.soltevo.wfa.engine.findchart;

import com.soltevo.wfa.engine.context.Context;
import com.soltevo.wfa.engine.context.ContextUtils;
import com.soltevo.wfa.engine.exec.PlannerException;
import com.soltevo.wfa.engine.exec.PlanningContext;
import com.soltevo.wfa.finders.execution.FindersExecutor;
import com.soltevo.wfa.finders.execution.impl.EmptyFinderResultException;
import com.soltevo.wfa.finders.model.dictionary.ObjectAttribute;
import com.soltevo.wfa.finders.model.dictionary.ObjectReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FindChartEvaluatorImpl {

    public static final Logger logger = Logger.getLogger(FindChartEvaluatorImpl.class);

    /**
     * Runs finders only when the planning context holds no cached result for the same finder and
     * resolved parameters.
     */
    private FindersExecutor findersExecutor;

    public FindChartEvaluatorImpl(FindersExecutor findersExecutor) {
        this.findersExecutor = findersExecutor;
    }

    /**
     * Evaluate the input {@link FindChart}
     * @param findChart the input find-chart
     * @param planningContext the planning context, which contains a finders cache
     */
    public void evaluateFindChart(FindChart findChart, PlanningContext planningContext) {
        if (logger.isDebugEnabled()) {
            logger.debug("Evaluating FindChart named: " + findChart.getName());
        }

        // The root is evaluated before the loop; the walk stops when a step returns null, which a
        // return node always does and a define or finder node does when its chosen successor is
        // unset.
        FindChartNode currentNode = findChart.getRoot();
        currentNode = evaluateNode(currentNode, planningContext, findChart);
        while (currentNode != null) {
            currentNode = evaluateNode(currentNode, planningContext, findChart);
        }
    }

    /**
     * Dispatches on the concrete node class; any other subclass ends evaluation with
     * IllegalArgumentException naming its type.
     */
    private FindChartNode evaluateNode(FindChartNode node, PlanningContext planningContext, FindChart findChart) {
        if (node instanceof ReturnNode) {
            return evaluateReturnNode((ReturnNode) node, planningContext, findChart);
        } else if (node instanceof DefineNode) {
            return evaluateDefineNode((DefineNode) node, planningContext, findChart);
        } else if (node instanceof FinderNode) {
            return evaluateFinderNode((FinderNode) node, planningContext, findChart);
        } else if (node instanceof ErrorNode) {
            return evaluateErrorNode((ErrorNode) node, planningContext.context, findChart);
        }
        throw new IllegalArgumentException("Unknown FindChartNode type: " + node.getType());
    }

    private FindChartNode evaluateReturnNode(ReturnNode node, PlanningContext planningContext, FindChart findChart) {
        if (logger.isDebugEnabled()) {
            logger.debug("Evaluating ReturnNode: " + node);
        }

        // Sorting fixes the registration order, e.g. keys {"b", "a"} register "a" then "b", so
        // which duplicate is reported is repeatable.
        List<String> keys = new ArrayList<String>(node.getVariableToValue().keySet());
        Collections.sort(keys);
        for (String key : keys) {
            // A duplicate found partway through throws after the keys sorted before it have
            // already been registered.
            if (planningContext.context.isRegistered(key)) {
                throw new PlannerException(getVariableNotUniqueMessage(key, findChart));
            }
            planningContext.context.register(key, node.getVariableToValue().get(key));
        }
        return null;
    }

    private FindChartNode evaluateDefineNode(DefineNode node, PlanningContext planningContext, FindChart findChart) {
        if (logger.isDebugEnabled()) {
            logger.debug("Evaluating DefineNode: " + node);
        }
        // The duplicate check runs before any property is read, so a clash leaves the context
        // unchanged.
        if(planningContext.context.isRegistered(node.getVariable())) {
            throw new PlannerException(getVariableNotUniqueMessage(node.getVariable(), findChart));
        }
        Map<String, String> attributesValues = new HashMap<String, String>();
        // Builds the attribute map by property name; properties whose dictionary entry property is
        // neither an ObjectAttribute nor an ObjectReference, including null, are skipped.
        for (DefineNodeProperty defineNodeProperty : node.getDefineNodeProperties()) {
            if (defineNodeProperty.getDictionaryEntryProperty() instanceof ObjectAttribute) {
                ObjectAttribute objectAttribute = (ObjectAttribute) defineNodeProperty.getDictionaryEntryProperty();

                // Values that the attribute accepts as a string enum value are wrapped in single
                // quotes, e.g. RED becomes 'RED'; other attribute values are stored unchanged.
                if (objectAttribute != null && objectAttribute.isStringEnumValue(defineNodeProperty.getValue())) {
                    attributesValues.put(objectAttribute.getName(), "'" + defineNodeProperty.getValue() + "'");
                } else if (objectAttribute != null) {
                    attributesValues.put(objectAttribute.getName(), defineNodeProperty.getValue());
                }
            }
            else if (defineNodeProperty.getDictionaryEntryProperty() instanceof ObjectReference) {
                // Reference values are stored raw under the reference's name.
                attributesValues.put(defineNodeProperty.getDictionaryEntryProperty().getName(), defineNodeProperty.getValue());
            }
        }
        // Added after the loop, so it overrides any property that is itself named "_found".
        attributesValues.put("_found", "false");
        // Registered with the flag true, the same as a finder's not-found result and unlike a
        // found result.
        planningContext.context.register(node.getVariable(), attributesValues, node.getDictionaryEntry(), true);

        return node.getOutgoingNode();
    }

    private FindChartNode evaluateFinderNode(FinderNode node, PlanningContext planningContext, FindChart findChart) {
        String nodeDesc = node.getVariable() + " = " + node.getFinder().getName() + " " + node.getFinderParameterValues();
        logger.debug("Evaluating FinderNode: " + nodeDesc);
        // Every parameter must have a non-empty value; this check runs before the
        // duplicate-variable check and before anything is resolved or executed.
        for(Map.Entry<String, String> entry: node.getFinderParameterValues().entrySet()) {
            if(entry.getValue() == null || entry.getValue().isEmpty()) {
                throw new IllegalStateException("Failed to evaluate finder node (Node: '" + node.getVariable() + "' , Find chart: '" + findChart.getName() + "' \u2013 Missing values for finder parameters.");
            }
        }
        // Checked before the finder runs, so a clash never triggers a finder execution.
        if(planningContext.context.isRegistered(node.getVariable())) {
            throw new PlannerException(getVariableNotUniqueMessage(node.getVariable(), findChart));
        }
        Map<String,String> resolvedParameters = resolveParameters(node.getFinderParameterValues(), planningContext);

        // Cache lookup by finder and resolved parameters; null means no earlier execution with the
        // same inputs.
        Map<String,String> finderResults = planningContext.getFinderExecutionResults(node.getFinder(), resolvedParameters);
        if (finderResults != null) {
            logger.debug("Reusing results of previous execution of the same finder and parameters: " + nodeDesc);
        } else {
            try {
                finderResults = findersExecutor.executeFinder(node.getFinder(), resolvedParameters);
            } catch (EmptyFinderResultException e) {
                // An empty-result exception becomes an empty map, which is cached like any other
                // result, so a repeat with the same parameters also goes to the not-found branch
                // without executing.
                finderResults = new HashMap<String, String>();
            }
            planningContext.registerFinderExecutionResults(node.getFinder(), resolvedParameters, finderResults);
        }

        // An empty result registers only "_found" = "false" under the variable and moves to the
        // not-found node.
        if (finderResults.isEmpty()) {
            logger.debug("Going to 'notFound' of node: " + nodeDesc);
            Map<String, String> attributes = new HashMap<String, String>();
            attributes.put("_found", "false");
            planningContext.context.register(node.getVariable(), attributes, node.getFinder().getDictionaryEntry(), true);
            return node.getNotFoundNode();
        } else {
            // Found results get "_found" = "true" and are registered wrapped through ContextUtils
            // with the flag false.
            finderResults.put("_found", "true");
            planningContext.context.register(node.getVariable(), ContextUtils.wrapAttributeValues(finderResults), node.getFinder().getDictionaryEntry(), false);
            logger.debug("Going to 'found' of node: " + nodeDesc);
            return node.getFoundNode();
        }
    }

    /**
     * Returns a new map with the same keys, each value passed through the context's resolve; the
     * input map is not changed.
     */
    public Map<String,String> resolveParameters(Map<String,String> unresolvedParameters, PlanningContext planningContext) {
        Map<String, String> resolvedParameters = new HashMap<String, String>(unresolvedParameters.size());
        for(Map.Entry<String, String> entry: unresolvedParameters.entrySet()) {
            String attributeValue = entry.getValue();
            resolvedParameters.put(entry.getKey(), planningContext.context.resolve(attributeValue));
        }
        return resolvedParameters;
    }

    /**
     * Always throws, so it never returns a successor; the return type only fits the dispatch in
     * evaluateNode.
     */
    private FindChartNode evaluateErrorNode(ErrorNode node, Context context, FindChart findChart) {
        if (logger.isDebugEnabled()) {
            logger.debug("Evaluating ErrorNode: " + node + ". \n Context: " + context);
        }
        throw new ErrorNodeReachedException(context, node, findChart);
    }

    /**
     * Shared message for the duplicate-variable checks in the return, define and finder steps.
     */
    private String getVariableNotUniqueMessage(String variable, FindChart findChart) {
        return "Variable '" + variable + "' defined in FindChart '" + findChart.getName()
                    + "' has already been defined in the same or another FindChart";
    }
}
