/*
 * Plans one command-mapped object into planningContext.context, choosing the work by the object's
 * type. DEFINE writes the object's property values. SEARCH runs its resource selector.
 * DEFINE_IF_NOT_EXISTS searches first and defines only when nothing matched. USE_EXISTING adds
 * nothing. Defining runs in rounds: a value whose resolution fails with ValueNotSetException is
 * retried in the next round, and a round that resolves nothing ends in a PlannerException.
 * Child-workflow values find the child through the object's own uuid attribute, plan it with
 * inputs resolved in the parent context, and copy its return parameters back onto the object's
 * variable.
 */
package com.soltevo.wfa.engine.exec;

import com.soltevo.wfa.common.CollectionPrinter;
import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.engine.context.ContextException;
import com.soltevo.wfa.engine.context.ValueNotSetException;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.engine.workflow.UserInput;
import com.soltevo.wfa.engine.workflow.UserInputType;
import com.soltevo.wfa.engine.workflow.simple.ChildWorkflowUserInputValue;
import com.soltevo.wfa.engine.workflow.simple.ChildWorkflowValue;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.simple.DefineObjectPropertyValue;
import com.soltevo.wfa.engine.workflow.simple.ExpressionValue;
import com.soltevo.wfa.engine.workflow.simple.IncrementalNamingValue;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelectorValue;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.finders.model.dictionary.ObjectAttribute;
import com.soltevo.wfa.finders.model.dictionary.ObjectReference;
import com.soltevo.wfa.job.model.JobStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@Stateless
public class CommandMappedObjectEvaluatorImpl implements CommandMappedObjectEvaluator {
    private static final Logger logger = Logger.getLogger(CommandMappedObjectEvaluatorImpl.class);

    /**
     * Collaborators for the property value kinds: incremental names, selector conditions, selector
     * evaluation, child workflow lookup by UUID, and child workflow planning.
     */
    @EJB private IncrementalNamingResolver incrementalNamingResolver;
    @EJB private ExecutionConditionEvaluator executionConditionEvaluator;
    @EJB private ResourceSelectorEvaluator resourceSelectorEvaluator;
    @EJB private TabularWorkflowDao workflowDao;
    @EJB private ModularWorkflowExecutionPlanner modularWorkflowExecutionPlanner;

    @Override
    public void evaluate(PlanningContext planningContext, CommandMappedObject commandMappedObject, ReservationSimulationType reservationSimulationType,
            boolean enableElementExistenceValidation) {
        // Any type not listed in a case falls to default and raises a PlannerException that names
        // the type.
        switch (commandMappedObject.getCommandMappedObjectType()) {
            case DEFINE:
                evaluateDefineObject(planningContext, commandMappedObject, reservationSimulationType, enableElementExistenceValidation);
                break;
            case SEARCH:
                // A null property name is passed, and the object's own variable name is the
                // target; the define path instead passes a property name and a temporary variable
                // name.
                resourceSelectorEvaluator
                        .evaluateResourceSelector(planningContext, commandMappedObject, commandMappedObject.getResourceSelector(), null,
                                commandMappedObject.getVariableName(), true);
                //skip result
                break;
            case DEFINE_IF_NOT_EXISTS:
                boolean found = resourceSelectorEvaluator
                        .evaluateResourceSelector(planningContext, commandMappedObject, commandMappedObject.getResourceSelector(), null,
                                commandMappedObject.getVariableName(), true);
                // The object is defined only when the selector reports no match, so the "_found" =
                // false marker from evaluateDefineObject is written only on this path.
                if (!found) {
                    evaluateDefineObject(planningContext, commandMappedObject, reservationSimulationType, enableElementExistenceValidation);
                }
                break;
            // Nothing is planned or added to the context for this type.
            case USE_EXISTING:
                break;
            default:
                throw new PlannerException("Unknown CommandMappedObject type: " + commandMappedObject.getCommandMappedObjectType());
        }
    }

    /**
     * Resolves every property value of the define object, allowing forward references between
     * them. Example: if a's expression reads b and b comes later in the list, round one resolves b
     * and defers a on ValueNotSetException, and round two resolves a. Each round either shrinks
     * the list or throws, so the loop always ends.
     */
    private void evaluateDefineObject(PlanningContext planningContext, CommandMappedObject commandMappedObject,
            ReservationSimulationType reservationSimulationType, boolean enableElementExistenceValidation) {
        // Works on a copy, so removeAll below never changes the define object's own list.
        List<DefineObjectPropertyValue> requiresResolving = new ArrayList<>();
        requiresResolving.addAll(commandMappedObject.getDefineObject().getDefineObjectPropertyValues());
        // Mark built object as not found by default
        planningContext.context
                .addAttribute(commandMappedObject.getVariableName(), "_found", "false", commandMappedObject.getDictionaryEntry());
        // We need to delay expressions that cannot be resolved due to cyclic/forward references in the context
        // They are removed from the list at the end of each round
        while (!requiresResolving.isEmpty()) {
            // Hold all property values that where resolved at this round so we can safely remove them after this round completes (since we cannot
            // modify the list we iterate on, which would cause ConcurrentModificationException
            Collection<DefineObjectPropertyValue> resolvedAtThisRound = new ArrayList<>();
            // Values are tried in list order within each round, so a value can use one resolved
            // earlier in the same round.
            for (DefineObjectPropertyValue value : requiresResolving) {
                try {
                    resolveDefineObjectPropertyValue(planningContext, commandMappedObject, value, reservationSimulationType,
                            enableElementExistenceValidation);
                    // A value is recorded only when resolution returned normally; a deferred value
                    // stays in the list for the next round.
                    resolvedAtThisRound.add(value);
                } catch (Exception e) {
                    // ValueNotSetException is also found when it is wrapped inside another
                    // exception. Any other failure ends the whole define at once.
                    if (ExceptionUtils.getEncapsulatedException(e, ValueNotSetException.class) != null) {
                        logger.debug(commandMappedObject.getVariableName() + "." + value.getDictionaryEntryProperty().getName()
                                + " could not be resolved, delaying for next round");
                        // We were not able to evaluate it. We will retry again later. If we never succeed in evaluating it,
                        // the failure is reported by the handleResolvingFailure method.
                    } else {
                        throw e;
                    }
                }
            }

            // A round with no progress means the values still listed can never resolve.
            // handleResolvingFailure always throws, so removeAll never runs after an empty round.
            if (resolvedAtThisRound.isEmpty()) {
                handleResolvingFailure(commandMappedObject, requiresResolving);
            }
            requiresResolving.removeAll(resolvedAtThisRound);
        }
    }

    /**
     * Always throws. With one value left, the message quotes its expression and
     * setFailedArgumentName marks its property. With two or more, it reports a cyclic dependency
     * and lists each as {attribute name: ..., expression: ...}, e.g. a = b.x together with b =
     * a.y.
     */
    private void handleResolvingFailure(CommandMappedObject commandMappedObject, List<DefineObjectPropertyValue> requiresResolving) {
        final PlannerException plannerException;
        if (requiresResolving.size() == 1) {
            DefineObjectPropertyValue defineObjectPropertyValue = requiresResolving.get(0);
            plannerException = new PlannerException("Failed to resolve expression '" + defineObjectPropertyValue.getValue() + "'");
            plannerException.setFailedArgumentName(defineObjectPropertyValue.getDictionaryEntryProperty().getName());
        } else {
            CollectionPrinter<DefineObjectPropertyValue> collectionPrinter = new CollectionPrinter<DefineObjectPropertyValue>() {
                @Override
                public String text(DefineObjectPropertyValue defineObjectPropertyValue) {
                    super.text(defineObjectPropertyValue);
                    return "{attribute name: " + defineObjectPropertyValue.getDictionaryEntryProperty().getName() + ", expression: "
                            + defineObjectPropertyValue.getValue() + "}";
                }
            };
            plannerException = new PlannerException(
                    "Evaluation of variable " + commandMappedObject.getVariableName() + " could not be completed due to a cyclic dependency" + "\n"
                            + "Unevaluated attributes are: " + collectionPrinter.toString(requiresResolving));
        }
        throw plannerException;
    }

    /**
     * Writes one property value into the context, choosing the path by the value's concrete class.
     * A value of any other class writes nothing yet returns normally, so it counts as resolved.
     * The same holds for an ExpressionValue whose property is neither an ObjectAttribute nor an
     * ObjectReference.
     */
    private void resolveDefineObjectPropertyValue(PlanningContext planningContext, CommandMappedObject commandMappedObject,
            DefineObjectPropertyValue value, ReservationSimulationType reservationSimulationType, boolean enableElementExistenceValidation) {
        String propertyName = value.getDictionaryEntryProperty().getName();
        if (value instanceof ExpressionValue) {
            if (value.getDictionaryEntryProperty() instanceof ObjectAttribute) {
                ObjectAttribute objectAttribute = (ObjectAttribute)value.getDictionaryEntryProperty();
                // When the raw text is one of the attribute's string enum values, it is stored
                // inside single quotes, so On becomes 'On'. Any other text is stored unchanged.
                if (objectAttribute != null && objectAttribute.isStringEnumValue(value.getValue())) { //special case,
                    // allow choosing by string.
                    planningContext.context.addAttribute(commandMappedObject.getVariableName(), propertyName, "'" + value.getValue() + "'",
                            commandMappedObject.getDictionaryEntry());
                } else {
                    planningContext.context
                            .addAttribute(commandMappedObject.getVariableName(), propertyName, value.getValue(), commandMappedObject.getDictionaryEntry());
                }
            } else if (value.getDictionaryEntryProperty() instanceof ObjectReference) {
                planningContext.context
                        .addAttribute(commandMappedObject.getVariableName(), propertyName, value.getValue(), commandMappedObject.getDictionaryEntry());
            }
        } else if (value instanceof ResourceSelectorValue) {
            // Built from the variable, the property and the current milliseconds, e.g.
            // vol_aggr_<millis>. It is built even when the condition below skips the selector.
            String uniqueTempName = createUniqueVarName(commandMappedObject.getVariableName(), propertyName);
            // When the condition says not to run, the property stays unset, yet the value still
            // counts as resolved for this round.
            if (executionConditionEvaluator.shouldExecuteResourceSelector(((ResourceSelectorValue)value).getResourceSelector(), planningContext)) {
                resourceSelectorEvaluator.evaluateResourceSelector(planningContext, commandMappedObject, ((ResourceSelectorValue)value).getResourceSelector(),
                        propertyName, uniqueTempName, false);
                // The attribute holds the temporary variable's name, the same name the selector
                // was just evaluated into.
                planningContext.context
                        .addAttribute(commandMappedObject.getVariableName(), propertyName, uniqueTempName, commandMappedObject.getDictionaryEntry());
            }
        } else if (value instanceof IncrementalNamingValue) {
            // The resolver's output is stored as the attribute value as is.
            String incrementedName = incrementalNamingResolver.resolve(value, planningContext);
            planningContext.context
                    .addAttribute(commandMappedObject.getVariableName(), propertyName, incrementedName, commandMappedObject.getDictionaryEntry());
        } else if (value instanceof ChildWorkflowValue) {
            // Order matters here: find and plan the child, store the whole execution result as an
            // object attribute, then copy its return parameters as separate attributes.
            TabularWorkflow childWorkflow = getChildWorkflow(planningContext, commandMappedObject);
            WorkflowExecutionResult childWorkflowExecutionResult =
                    evaluateChildWorkflow(planningContext, childWorkflow, (ChildWorkflowValue)value, commandMappedObject, reservationSimulationType,
                            enableElementExistenceValidation);
            // addObject stores the result object itself rather than an expression string.
            planningContext.context
                    .addObject(commandMappedObject.getVariableName(), propertyName, childWorkflowExecutionResult, commandMappedObject.getDictionaryEntry());
            addReturnParametersOfChildWorkflowInContext(planningContext, childWorkflow, childWorkflowExecutionResult, commandMappedObject);
        }
    }

    private String createUniqueVarName(String variableName, String propertyName) {
        return variableName + "_" + propertyName + "_" +
                System.currentTimeMillis();
    }

    /**
     * Resolves "<variable>.uuid" from the context, e.g. child1.uuid. An empty or null UUID, or a
     * UUID with no stored workflow, raises a PlannerException tagged with the uuid argument.
     */
    private TabularWorkflow getChildWorkflow(PlanningContext planningContext, CommandMappedObject commandMappedObject) {
        String childWorkflowUuid = planningContext.context
                .resolve(commandMappedObject.getVariableName().concat(".").concat("uuid"));
        if (StringUtils.isEmpty(childWorkflowUuid)) {
            throw new PlannerException("Unable to find the child workflow reference due to empty UUID.", commandMappedObject.getObjectName(),
                    commandMappedObject.getVariableName(), "uuid", true);
        }

        TabularWorkflow childWorkflow = workflowDao.getByUuid(childWorkflowUuid);
        if (childWorkflow == null) {
            throw new PlannerException("The child workflow with UUID '" + childWorkflowUuid + "' is not found.", commandMappedObject.getObjectName(),
                    commandMappedObject.getVariableName(), "uuid", true);
        }

        return childWorkflow;
    }

    /**
     * Indexes the child's declared inputs by name, resolves each supplied input value in the
     * parent context, then plans the child with the resulting name-to-string map.
     */
    private WorkflowExecutionResult evaluateChildWorkflow(PlanningContext planningContext, TabularWorkflow childWorkflow,
            ChildWorkflowValue childWorkflowValue, CommandMappedObject commandMappedObject, ReservationSimulationType reservationSimulationType,
            boolean enableElementExistenceValidation) {
        Map<String, UserInput> childWorkflowInputTypes = new HashMap<>();
        for (UserInput userInput : childWorkflow.getAllUserInputs()) {
            // When two inputs share a name, the later one replaces the earlier one in the map.
            childWorkflowInputTypes.put(userInput.getName(), userInput);
        }

        Map<String, String> childWorkflowUserInputs = new HashMap<>();
        for (ChildWorkflowUserInputValue childWorkflowUserInputValue : childWorkflowValue.getChildWorkflowUserInputValues()) {
            try {
                String userInputValue = childWorkflowUserInputValue.getUserInputValue();
                // A null or empty value is replaced by the quoted empty literal '' before any
                // resolving.
                if (StringUtils.isEmpty(userInputValue)) {
                    userInputValue = "''";
                }
                // A supplied input name that the child does not declare gives null here. The
                // NullPointerException that follows is caught below and reported as a
                // PlannerException. A password value such as $adminPwd skips resolving.
                if (childWorkflowInputTypes.get(childWorkflowUserInputValue.getUserInputName()).getType() == UserInputType.Type.PASSWORD && userInputValue
                        .startsWith("$")) {
                    // Password alias is passed on unresolved
                    childWorkflowUserInputs.put(childWorkflowUserInputValue.getUserInputName(), userInputValue);
                } else {
                    String resolvedUserInputValue = planningContext.context.resolve(userInputValue);
                    childWorkflowUserInputs.put(childWorkflowUserInputValue.getUserInputName(), resolvedUserInputValue);
                }
            } catch (RuntimeException e){
                throw new PlannerException(
                        "The '" + childWorkflowUserInputValue.getUserInputValue() + "' expression that is used to define the '" +
                                childWorkflowUserInputValue.getUserInputName() + "' user input in the '" + childWorkflow.getName() +
                                "' child workflow could not be evaluated." + "\n\t" + "Reason: " +
                                e.getMessage(), commandMappedObject.getObjectName(), commandMappedObject.getVariableName(), "user_inputs", true);
            }
        }

        return modularWorkflowExecutionPlanner.planChildWorkflow(childWorkflow, childWorkflowUserInputs, reservationSimulationType, enableElementExistenceValidation);
    }

    private void addReturnParametersOfChildWorkflowInContext(PlanningContext planningContext, TabularWorkflow childWorkflow,
            WorkflowExecutionResult childWorkflowExecutionResult, CommandMappedObject commandMappedObject) {
        // Return parameters are copied when the child completed, or when it at least reached
        // return-parameter evaluation; otherwise nothing is added.
        if (childWorkflowExecutionResult.getWorkflowExecutionStatus().getStatus() == JobStatus.COMPLETED || childWorkflowExecutionResult
                .isGotToEvaluateReturnParameters()) {
            for (Map.Entry<String, String> childWorkflowReturnParameter : childWorkflowExecutionResult.getReturnParameters().entrySet()) {
                try {
                    // Each value is wrapped in single quotes, so a parameter size with value 10
                    // becomes attribute size = '10' on the parent's variable.
                    planningContext.context.addAttribute(commandMappedObject.getVariableName(), childWorkflowReturnParameter.getKey(),
                            "'" + childWorkflowReturnParameter.getValue() + "'", commandMappedObject.getDictionaryEntry());
                } catch (ContextException e) {
                    // Only ContextException is converted here; any other exception from
                    // addAttribute propagates unchanged.
                    throw new PlannerException("Failed to register the '" + childWorkflowReturnParameter.getKey() + "' return parameter of the '" +
                            childWorkflow.getName() + "' workflow." + "\n\t" + "Reason: " + e.getMessage(),
                            commandMappedObject.getObjectName(), commandMappedObject.getVariableName(), "user_inputs", true);
                }
            }
        }
    }
}
