package com.soltevo.wfa.engine.exec;

import com.soltevo.wfa.command.execution.impl.CommandDefinitionValidator;
import com.soltevo.wfa.command.model.CommandParameterMapping;
import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.engine.context.ContextException;
import com.soltevo.wfa.engine.context.SyntaxException;
import com.soltevo.wfa.engine.context.TypeMissMatchException;
import com.soltevo.wfa.engine.context.UndefinedVarOrUserInputException;
import com.soltevo.wfa.engine.context.ValueNotSetException;
import com.soltevo.wfa.engine.findchart.DefineNode;
import com.soltevo.wfa.engine.findchart.DefineNodeProperty;
import com.soltevo.wfa.engine.findchart.ErrorNodeReachedException;
import com.soltevo.wfa.engine.findchart.FindChart;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.simple.VariableDefiner;
import com.soltevo.wfa.engine.workflow.simple.WorkflowCommand;
import com.soltevo.wfa.finders.execution.impl.FinderExecutionException;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;
import com.soltevo.wfa.finders.model.dictionary.ObjectAttribute;
import com.soltevo.wfa.finders.model.dictionary.ObjectReference;

import java.lang.reflect.Field;
import java.util.Set;

import org.mvel2.CompileException;
import org.mvel2.PropertyAccessException;

/**
 * A class that handles {@link PlannerException}
 *
 */
public class TabularWorkflowExecutionPlannerErrorHandler {

    /**
     *
     * This method takes the caught {@link ContextException} and create {@link PlannerException} from it.
     * The exception is then parsed to find at which location the exception has thrown and the PlannerException is
     * populated with the fields which info the user where the exception has occurred
     * @param baseClassName
     * @param expression
     * @param workflowCommand
     * @param mandatoryParameters
     * @param planningContext
     * @param throwable
     */
    public void handleResolutionFailure(String baseClassName,
                                               String expression,
                                               WorkflowCommand workflowCommand,
                                               Set<String> mandatoryParameters,
                                               PlanningContext planningContext,
                                               Throwable throwable) {
        //Extract the planner exception encapsulated in the throwable, if any
        PlannerException pe = (PlannerException) ExceptionUtils.getEncapsulatedException(throwable, PlannerException.class);

        // if the exception is a planner exception or if the passed parameter is mandatory, parse the exception
        if (pe != null || mandatoryParameters.contains(baseClassName)) {
            // The split takes a regex, so the dot is escaped; "vol.size" gives ["vol", "size"].
            // The same array may be replaced below and is read again when the failed argument name
            // falls back to its last segment.
            String[] propertyParts = expression.split("\\.");
            // Reached with pe null only because the parameter is mandatory; the branch builds a
            // PlannerException from the raw context failure.
            if(pe == null) { //pe == null means that the exception's type is Context Exception

                //Extract the command parameter based on the parameter's name
                CommandParameterMapping commandParameterMapping = workflowCommand.getCommandDefinition().getCommandParameterMappingByParameterName(baseClassName);
                //If the command parameter's type is null, that means that 'Other Parameters' is the left side alias name
                //throwing PlannerException with the 'Other Parameters' as left side alias name
                if (commandParameterMapping != null && commandParameterMapping.getType() == null) {
                    // Thrown at once, so handleNonMandatoryArguments is never reached for this
                    // case. The left side is labelled "Other Parameters" or "Parameters" depending
                    // on whether any mapping of the command has a type.
                    throw new PlannerException(throwable.getMessage(), workflowCommand.getCommandAlias(),
                            getOtherParametersName(workflowCommand), null, baseClassName);
                }

                // "vol.size" gives variable "vol" and property "size"; a bare "vol" leaves the
                // property null. Only the first two segments are used.
                String variableName = propertyParts[0];
                String propertyName = (propertyParts.length > 1) ? propertyParts[1] : null;
                VariableDefiner variableDefiner = planningContext.variableNameToDefiner.get(variableName);
                //if variableDefiner is FindChart, that means that the variableDefiner define a Dictionary object
                if (variableDefiner instanceof FindChart) {
                    FindChart findChart = (FindChart) variableDefiner;
                    if (throwable instanceof TypeMissMatchException) {
                        // The location is taken from the property the exception reports, not from
                        // the expression being resolved, since the two can differ.
                        propertyParts = ((TypeMissMatchException) throwable).getPropertyName().split("\\.");
                        variableName = propertyParts[0];
                        propertyName = (propertyParts.length > 1) ? propertyParts[1] : null;
                        DefineNode defineNode = findChart.getDefineNodeByVariableName(variableName);
                        DefineNodeProperty defineNodeProperty = defineNode.getDefineNodePropertyByName(propertyName);
                        pe = new PlannerException("Found variable '" + defineNodeProperty.getValue() + "' - expected literal",
                                findChart.getName(), variableName, propertyName);
                    } else if (throwable instanceof SyntaxException) {
                        propertyParts = ((SyntaxException) throwable).getExpression().split("\\.");
                        variableName = propertyParts[0];
                        propertyName = (propertyParts.length > 1) ? propertyParts[1] : null;
                        DefineNode defineNode = findChart.getDefineNodeByVariableName(variableName);

                        //dictionaryEntryProperty will be null in case that a dictionary property
                        //is an object and not an attribute
                        DictionaryEntryProperty dictionaryEntryProperty = ((defineNode == null) ? null : defineNode.getDictionaryEntry().getDictionaryEntryProperty(propertyName));
                        // A null entry property fails both instanceof tests and falls to the final
                        // branch.
                        if (dictionaryEntryProperty instanceof ObjectReference) {
                            pe = new PlannerException("Missing variable - expected object reference of type '" +
                                    ((ObjectReference) dictionaryEntryProperty).getReferenceType().getSchemeDotTypeName() + "'",
                                    findChart.getName(), variableName, propertyName);
                        } else if (dictionaryEntryProperty instanceof ObjectAttribute) {
                            pe = new PlannerException("Missing value - expected literal",
                                    findChart.getName(), variableName, propertyName);
                        } else {
                            // A nested ValueNotSetException only enriches the message with the
                            // property that could not be resolved; the location stays the same.
                            ValueNotSetException valueNotSetException = (ValueNotSetException)
                                    ExceptionUtils.getEncapsulatedException(throwable, ValueNotSetException.class);
                            if (valueNotSetException == null) {
                                pe = new PlannerException(throwable.getMessage(), findChart.getName(), variableName, propertyName);
                            } else {
                                pe = new PlannerException(throwable.getMessage() + " - property '" + valueNotSetException.getPropertyName() + "' can't be resolved",
                                        findChart.getName(), variableName, propertyName);
                            }
                        }
                    } else if (throwable instanceof UndefinedVarOrUserInputException) {
                        pe = new PlannerException("Missing value - expected literal", findChart.getName(), variableName, propertyName);
                    } else if (throwable instanceof ContextException) {
                        DefineNode defineNode = findChart.getDefineNodeByVariableName(variableName);
                        DictionaryEntryProperty dictionaryEntryProperty = defineNode.getDictionaryEntry().getDictionaryEntryProperty(propertyName);
                        if (dictionaryEntryProperty instanceof ObjectReference) {
                            pe = new PlannerException("Missing variable - expected object reference of type '" +
                                    ((ObjectReference) dictionaryEntryProperty).getReferenceType().getSchemeDotTypeName() + "'",
                                    findChart.getName(), variableName, propertyName);
                        } else if (dictionaryEntryProperty instanceof ObjectAttribute) {
                            pe = new PlannerException("Missing value - expected literal", findChart.getName(), variableName, propertyName);
                        }
                    } else {
                        //TODO: should we keep a variableName for the workflow command??
                        pe = new PlannerException(throwable.getMessage(), baseClassName, workflowCommand.getCommandAlias());
                    }
                }
                //if variableDefiner is CommandMappedObject, that means that the variableDefiner define a workflow
                //or an instantiated command
                else if (variableDefiner instanceof CommandMappedObject) {
                    CommandMappedObject commandMappedObject = (CommandMappedObject) variableDefiner;
                    if (throwable instanceof TypeMissMatchException) {
                        TypeMissMatchException typeMissMatchException = (TypeMissMatchException) throwable;
                        propertyParts = typeMissMatchException.getPropertyName().split("\\.");
                        // Only the second segment of the reported property is kept: "vol.size"
                        // gives "size", and a single segment gives null.
                        propertyName = (propertyParts.length > 1) ? propertyParts[1] : null;
                        pe = new PlannerException(typeMissMatchException.getMessage(),
                                workflowCommand.getCommandAlias(), commandMappedObject.getObjectName(), commandMappedObject.getVariableName(), propertyName);
                    } else if (throwable instanceof SyntaxException) {
                        SyntaxException syntaxException = (SyntaxException) throwable;
                        ValueNotSetException valueNotSetException = (ValueNotSetException)
                                ExceptionUtils.getEncapsulatedException(syntaxException, ValueNotSetException.class);
                        if (valueNotSetException == null) {
                            // The property name here is still the one split from the original
                            // expression.
                            pe = new PlannerException(throwable.getMessage(),
                                    workflowCommand.getCommandAlias(), commandMappedObject.getObjectName(), commandMappedObject.getVariableName(), propertyName);
                        } else {
                            pe = new PlannerException(throwable.getMessage() + " - property '" + valueNotSetException.getPropertyName() + "' can't be resolved",
                                    workflowCommand.getCommandAlias(), commandMappedObject.getObjectName(), commandMappedObject.getVariableName(), propertyName);
                        }
                    } else {
                        pe = new PlannerException(throwable.getMessage(),
                                workflowCommand.getCommandAlias(), commandMappedObject.getObjectName(), commandMappedObject.getVariableName(), propertyName);
                    }
                }
            }
            else { //pe != null means that the exception's type is Planner Exception
                UndefinedVarOrUserInputException undefinedVarOrUserInputException = (UndefinedVarOrUserInputException) ExceptionUtils.getEncapsulatedException(throwable, UndefinedVarOrUserInputException.class);
                // A PlannerException found this way is later read as having a
                // FinderExecutionException as its direct cause.
                PlannerException encapsulatedPlannerException = (PlannerException) ExceptionUtils.getWrappingEncapsulatedException(throwable, FinderExecutionException.class, PlannerException.class);
                // Searched inside pe rather than inside the throwable, unlike the other lookups.
                TypeMissMatchException typeMissMatchException = (TypeMissMatchException) ExceptionUtils.getEncapsulatedException(pe, TypeMissMatchException.class);
                ErrorNodeReachedException errorNodeReachedException = (ErrorNodeReachedException) ExceptionUtils.getEncapsulatedException(throwable, ErrorNodeReachedException.class);
                // The definer is looked up by the variable recorded in the planner exception, not
                // by the expression.
                VariableDefiner variableDefiner = planningContext.variableNameToDefiner.get(pe.getVariableName());
                //if variableDefiner is FindChart, that means that the variableDefiner define a Dictionary object
                if(variableDefiner instanceof FindChart) {
                    if (undefinedVarOrUserInputException != null) {
                        FindChart findChart = (FindChart) variableDefiner;
                        DefineNode defineNode = findChart.getDefineNodeByVariableName(pe.getVariableName());
                        String propertyName = null;

                        //Trying to find from which define node property the undefined variable was set.
                        for (DefineNodeProperty defineNodeProperty : defineNode.getDefineNodeProperties()) {
                            // Matching is by substring and the first property whose value contains
                            // the expression wins; if none matches, the property name stays null.
                            if (defineNodeProperty.getValue().contains(undefinedVarOrUserInputException.getExpression())){
                                propertyName = defineNodeProperty.getDictionaryEntryProperty().getName();
                                break;
                            }
                        }

                        pe = new PlannerException("Found undefined variable '" + undefinedVarOrUserInputException.getExpression() + "'",
                                pe.getFindChartName(),
                                pe.getVariableName(),
                                propertyName);
                        if (encapsulatedPlannerException != null) {
                            // The cast relies on the wrapped planner exception's direct cause
                            // being a FinderExecutionException, and the message below needs that
                            // cause to have a cause of its own with a cause as well.
                            FinderExecutionException finderExecutionException = (FinderExecutionException)encapsulatedPlannerException.getCause();
                            //create a specific message when a PlannerException is wrapped by a FinderExecutionException
                            pe = new PlannerException(
                                    finderExecutionException.getMessage() + ". Message: " + finderExecutionException.getCause().getCause().getMessage(),
                                    encapsulatedPlannerException.getFindChartName(),
                                    encapsulatedPlannerException.getVariableName(),
                                    "");
                            // Cleared so the address ends at the variable and no property is
                            // shown.
                            pe.setFailedArgumentName(null);
                        } else if (pe.getFailedArgumentName() == null){
                            // Falls back to the last segment of the expression: "vol.size" gives
                            // "size", a bare "vol" gives "vol".
                            pe.setFailedArgumentName(propertyParts[propertyParts.length - 1]);
                        }
                    }
                }
                //if variableDefiner is CommandMappedObject, that means that the variableDefiner define a workflow
                //or an instantiated command
                else if(variableDefiner instanceof CommandMappedObject){
                    CommandMappedObject commandMappedObject = (CommandMappedObject) variableDefiner;
                    // A type mismatch takes precedence over an error node when both are present in
                    // the chain.
                    if (typeMissMatchException != null) {
                        pe = new PlannerException(typeMissMatchException.getMessage(),
                                workflowCommand.getCommandAlias(),
                                commandMappedObject.getObjectName(),
                                commandMappedObject.getVariableName(),
                                typeMissMatchException.getPropertyName());
                    }
                    else if(errorNodeReachedException != null) {
                        // The error node is kept as the cause so that buildErrorMessage can
                        // recognise it and print "Error Node reached" with its resolved message.
                        pe =  new PlannerException(errorNodeReachedException.getMessage(),
                                                   pe.getFindChartName(),
                                                   null,
                                                   errorNodeReachedException);
                    }
                    else {
                        String propertyName = null;
                        //If the Failed Argument Name of the pe is populated, that means that pe is a wrapper planner exception
                        //and we need to extract the property name from that property
                        if (pe.getFailedArgumentName() != null) {
                            propertyName = pe.getFailedArgumentName();
                        } else {
                            //Extract the command parameter based on the parameter's name, if the command parameter or
                            //its type is null, that means that 'Other Parameters' is the left side aias name
                            CommandParameterMapping commandParameterMapping = workflowCommand.getCommandDefinition().getCommandParameterMappingByParameterName(baseClassName);
                            if (commandParameterMapping != null) {
                                // An untyped mapping yields its object name. A typed one yields
                                // the first segment of its attribute, so "volume.name" gives
                                // "volume".
                                propertyName = (commandParameterMapping.getType() == null) ? commandParameterMapping.getObjectName() : commandParameterMapping.getAttribute().split("\\.")[0];
                            }
                        }
                        // The child workflow flag of the previous exception is carried over so the
                        // address is still built as a child workflow location.
                        pe = new PlannerException(pe.getMessage(),
                                workflowCommand.getCommandAlias(),
                                commandMappedObject.getObjectName(),
                                commandMappedObject.getVariableName(),
                                propertyName, pe.isChildWorkflowError());
                    }
                }
            }
            // If no case above produced a planner exception, nothing is thrown here. For a
            // mandatory parameter the call below then returns at once, so the failure is dropped.
            if (pe != null) {
                throw pe;
            }
        }
        // Reached only when no exception was thrown above.
        handleNonMandatoryArguments(baseClassName, expression, workflowCommand, mandatoryParameters, planningContext, throwable);
    }

    /**
     * This method received the {@link WorkflowCommand} with a name of a workflow command.
     * If one of the command parameter's type is not null, it returns a Other Parameters String,
     * otherwise it returns a 'Parameters' String
     * @param workflowCommand
     * @return A String - which left side name it be "Other Parameters" or just "Parameters
     */
    private String getOtherParametersName(WorkflowCommand workflowCommand){
        // Returns "Other Parameters" as soon as any mapping has a type; with no typed mappings, or
        // none at all, the result is "Parameters".
        for (CommandParameterMapping parameterMapping: workflowCommand.getCommandDefinition().getCommandParameterMappings()){
            if (parameterMapping.getType() != null){
                return "Other Parameters";
            }
        }
        return "Parameters";
    }

    /**
     *
     * This method encapsulates the received runtime exception within the cause of PlannerException.
     * In case that the received runtime exception is a PlannerException itself, it sets the command or child
     * workflow name and, if missing, the tab name
     * @param runtimeException
     * @param commandDisplayName - can be command name or child Workflow
     */
    public static void wrapPlannerException(RuntimeException runtimeException, String commandDisplayName) {
        // This method always throws and never returns normally.
        PlannerException plannerException = (PlannerException) ExceptionUtils.getEncapsulatedException(runtimeException, PlannerException.class);
        if (plannerException == null) {
            // Only the message of a foreign runtime exception is carried into the new planner
            // exception.
            plannerException = new PlannerException(runtimeException.getMessage());
        } else {
            // An existing planner exception is updated in place and rethrown as the same instance.
            // The tab defaults to "Advanced" only when a display name is given and no tab was set.
            if (commandDisplayName != null) {
                plannerException.setCommandOrChildWorkflowName(commandDisplayName);
                if (plannerException.getTabName() == null) {
                    plannerException.setTabName("Advanced");
                }
            }
        }
        throw plannerException;
    }

    /**
     * This method build the planner exception message taking into account also the message of its cause.
     * Then the location of the failure address is attached to the error message.
     *
     * @param plannerException
     */
    public static String buildErrorMessage(PlannerException plannerException) {
        StringBuilder errorMsg = new StringBuilder();

        // Without a cause the planner exception's own message is used unchanged.
        if (plannerException.getCause() == null) {
            errorMsg.append(plannerException.getMessage());
        } else {
            ErrorNodeReachedException errorNodeReachedException = (ErrorNodeReachedException) ExceptionUtils.getEncapsulatedException(plannerException, ErrorNodeReachedException.class);
            if (errorNodeReachedException != null) {
                String resolvedErrorMessage = errorNodeReachedException.getResolvedErrorMessage();
                errorMsg.append("Error Node reached");
                if (resolvedErrorMessage != null) {
                    errorMsg.append(". Message: ").append(resolvedErrorMessage);
                }
                //need to remove variable name and failed argument name fields for further failure address generation
                plannerException.setFailedArgumentName(null);
                plannerException.setVariableName(null);
            } else if (plannerException.getCause() instanceof TypeMissMatchException) {
                TypeMissMatchException typeMissMatchException = (TypeMissMatchException) plannerException.getCause();
                // Must be set before the failure address is built at the end, which reads this
                // field.
                plannerException.setFailedArgumentName(typeMissMatchException.getPropertyName());
                errorMsg.append(plannerException.getCause().getMessage());
            } else {
                Throwable cause = plannerException.getCause();
                String detailMessage = getDetailedMessage(cause);
                errorMsg.append(detailMessage);
            }
        }

        // The address reflects the fields changed above, so this call has to come last; building
        // the message also mutates the exception.
        errorMsg.append(addFailureAddress(plannerException));

        return errorMsg.toString();
    }

    /**
     * This method tries to get the detailed error message from mvel exceptions, either CompileException or PropertyAccessException.
     * Reflection is used to read the detailMessage field of the parent exception class.
     * Currently support only mvel exceptions, but more general when needed and other exceptions are supported.
     *
     * @param throwable with detailMessage field
     * @return original throwable message or found in detailMessage field from parent exception class.
     */
    private static String getDetailedMessage(Throwable throwable) {
        String detailMessage = throwable.getMessage();
        try {
            Field detailMessageField = null;
            if (throwable.getClass().equals(PropertyAccessException.class)) {
                // Climbs a fixed number of superclasses to reach the class that declares
                // "detailMessage", which is private in java.lang.Throwable. This reads the stored
                // message rather than whatever getMessage returns. Only these exact classes are
                // handled; a subclass keeps its getMessage text. If the hierarchy depth differs,
                // getDeclaredField fails and the error below is thrown.
                detailMessageField = throwable.getClass().getSuperclass().getSuperclass().getSuperclass().getSuperclass().getDeclaredField("detailMessage");
            } else if (throwable.getClass().equals(CompileException.class)) {
                // One level fewer than for PropertyAccessException.
                detailMessageField = throwable.getClass().getSuperclass().getSuperclass().getSuperclass().getDeclaredField("detailMessage");
            }
            if (detailMessageField != null) {
                detailMessageField.setAccessible(true);
                detailMessage = (String) detailMessageField.get(throwable);
                // Accessibility is restored after the read; if the read fails, it is left set.
                detailMessageField.setAccessible(false);
            }
            return detailMessage;
        } catch (IllegalAccessException | NoSuchFieldException e) {
            // Reflection failures surface as a WfaException instead of the original error message.
            throw new WfaException("Failed to get exception detailed message", e);
        }
    }

    /**
     * This method builds the location part of the error message, based on the fields
     * populated in the {@link PlannerException}
     * @param plannerException
     */
    private static String addFailureAddress(PlannerException plannerException) {

        // Only one address kind is produced, and the first populated field in this order wins. A
        // find chart name overrides a command name even when both are set.
        if (plannerException.getFindChartName() != null) {
            return getFindChartBasedAddress(plannerException);
        } else if (plannerException.isChildWorkflowError()) {
            return getChildWorkflowBasedErrorMessage(plannerException);
        } else if (plannerException.getCommandOrChildWorkflowName() != null) {
            return getSimplifiedCommandDetailsBasedAddress(plannerException);
        } else if (plannerException.getValueType() != PlannerException.ValueType.NONE) {
            return getBreakPointOrReturnParameterBasedAddress(plannerException);
        } else if (plannerException.getRowLocationType() != PlannerException.RowLocationType.NONE) {
            return getRowErrorMessage(plannerException);
        }

        // With no location fields set, the message gets no address line.
        return "";

    }

    private static String getFindChartBasedAddress(PlannerException plannerException) {
        StringBuilder address = new StringBuilder();
        address.append("\nLocation: '").append(plannerException.getFindChartName()).append("' find chart");

        // Unlike the command address, an empty variable or property here is still printed as
        // quoted empty text.
        if (plannerException.getVariableName() != null){
            address.append(" > '").append(plannerException.getVariableName()).append("' variable");
        }

        if (plannerException.getFailedArgumentName() != null) {
            address.append(" > '").append(plannerException.getFailedArgumentName()).append("' property");
        }
        return address.toString();
    }

    private static String getSimplifiedCommandDetailsBasedAddress(PlannerException plannerException) {
        StringBuilder address = new StringBuilder();
        address.append("\nLocation: '").append(plannerException.getCommandOrChildWorkflowName()).append("' command");

        // Empty strings are treated like null and leave the segment out.
        if (plannerException.getTabName() != null && !plannerException.getTabName().isEmpty()) {
            address.append(" > '").append(plannerException.getTabName()).append("' tab");
        }

        if (plannerException.getVariableName() != null && !plannerException.getVariableName().isEmpty()) {
            address.append(" > '").append(plannerException.getVariableName()).append("' variable");
        }
        if (plannerException.getFailedArgumentName() != null && !plannerException.getFailedArgumentName().isEmpty()) {
            address.append(" > '").append(plannerException.getFailedArgumentName()).append("' property");
        }

        return address.toString();
    }

    private static String getBreakPointOrReturnParameterBasedAddress(PlannerException plannerException) {
        StringBuilder address = new StringBuilder();
        if (plannerException.getValueType() == PlannerException.ValueType.BREAKPOINT) {
            // A breakpoint is shown to the user as an approval point placed before the named
            // command or child workflow.
            address.append("\nLocation: Approval point before '").append(plannerException.getValueString())
                   .append(plannerException.isBreakPointBeforeChildWorkflow() ? "' child workflow" : "' command");
        } else if (plannerException.getValueType() == PlannerException.ValueType.RETURN_PARAMETER) {
            address.append("\nLocation: '").append(plannerException.getValueString()).append("' return parameter");
        }

        return address.toString();
    }

    private static String getChildWorkflowBasedErrorMessage(PlannerException plannerException) {
        StringBuilder address = new StringBuilder();
        address.append("\nLocation: '").append(plannerException.getCommandOrChildWorkflowName()).append("' child workflow");

        if (plannerException.getTabName() != null && !plannerException.getTabName().isEmpty()) {
            address.append(" > '").append(plannerException.getTabName()).append("' tab");
        }

        if (plannerException.getVariableName() != null && !plannerException.getVariableName().isEmpty()) {
            address.append(" > '").append(plannerException.getVariableName()).append("' variable");
        }

        return address.toString();
    }

    private static String getRowErrorMessage(PlannerException plannerException) {
        // The row location type is printed through its enum string form.
        return new StringBuilder().append("\nLocation: Row '")
                                  .append(plannerException.getRowNumber())
                                  .append("'")
                                  .append(" > ")
                                  .append(plannerException.getRowLocationType())
                                  .toString();
    }

    /*
    For non mandatory parameters, the planner exception is created based on following: error message (thrown exception)
     *                     <MandatoryParam>                         <NonMandatoryParam>                    <NonMandatoryParam>              *
     * Left hand side : <Parameter> - <Parameter Type>           <Other Parameters> - <AID LHS Name> <Other Parameters>               *
     * right hand side : <Parameter Value>                       <variable>          <>variable>                                      *
     * Left value: ‘TypeMissMatchException’(defineNode)          ‘SyntaxException’ (property)        ‘SyntaxException’ (object)           *
     *       *  error message :   Variable 'aggr' found where literal value was expected         Property 'size' is not defined   Property 'filer' is not defined on 'Aggregate' type. *
     */
    private void handleNonMandatoryArguments (String baseClassName,
                                   String expression,
                                   WorkflowCommand workflowCommand,
                                   Set<String> mandatoryParameters,
                                   PlanningContext planningContext,
                                   Throwable throwable) {

        // Null expressions are excluded because the expression is used below as a lookup key.
        if (mandatoryParameters.contains(baseClassName) || expression == null) {//mandatory parameters and null values are not handled here
            return;
        }
        //TypeMissMatchException reveals a case where defineNode variables value is evaluated as definition(or variable) instead
        //of literal value
        TypeMissMatchException typeMissMatchException = (TypeMissMatchException) ExceptionUtils.getEncapsulatedException(throwable, TypeMissMatchException.class);
        //SyntaxException reveals problem with the objet reference
        SyntaxException syntaxException = (SyntaxException) ExceptionUtils.getEncapsulatedException(throwable, SyntaxException.class);
        if (typeMissMatchException != null) {
            // The whole expression is the key, so only a bare variable name such as "aggr" matches
            // a definer; "aggr.size" does not.
            VariableDefiner variableDefiner = planningContext.variableNameToDefiner.get(expression);
            if (variableDefiner instanceof CommandMappedObject) {
                CommandMappedObject commandMappedObject = (CommandMappedObject) variableDefiner;
                // Only definers that define an object lead to an exception; otherwise the method
                // returns without throwing.
                if (commandMappedObject.getDefineObject() != null) {
                    CommandParameterMapping commandParameterMapping = workflowCommand.getCommandDefinition().getCommandParameterMappingByParameterName(baseClassName);
                    String leftSideName = null;
                    String VariableName = null;
                    String rightSideName = null;
                    if (commandParameterMapping != null) {
                        if (commandParameterMapping.getType() == null) {
                            leftSideName = getOtherParametersName(workflowCommand);
                            rightSideName = baseClassName;
                        } else {
                            leftSideName = commandParameterMapping.getObjectName();
                            VariableName = commandMappedObject.getVariableName();
                            rightSideName = commandParameterMapping.getAttribute();
                        }
                    }

                    // Without a parameter mapping, all three location names are null.
                    throw new PlannerException(throwable.getMessage(), workflowCommand.getCommandAlias(), leftSideName, VariableName, rightSideName);
                }
            }
        }
        else if (syntaxException != null) {
            CommandParameterMapping commandParameterMapping = workflowCommand.getCommandDefinition().getCommandParameterMappingByParameterName(baseClassName);
            if (commandParameterMapping != null) {
                if (commandParameterMapping.getType() == null) {
                    throw new PlannerException(throwable.getMessage(), workflowCommand.getCommandAlias(), getOtherParametersName(workflowCommand), null, baseClassName);
                } else {
                    // Throws only when the mapped attribute cannot be resolved on the mapping's
                    // type; otherwise the syntax failure is not reported from here.
                    if (CommandDefinitionValidator.getObjectAttributeOfParameterMapping(commandParameterMapping.getType(), commandParameterMapping.getAttribute()) == null) {
                        throw new PlannerException(throwable.getMessage(), workflowCommand.getCommandAlias(), commandParameterMapping.getObjectName(), null, baseClassName);
                    }
                }
            }
        }
    }
}
