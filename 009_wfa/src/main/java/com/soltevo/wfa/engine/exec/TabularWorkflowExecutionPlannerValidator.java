/*
 * Checks run by the execution planner over tabular workflow elements: find chart nodes, command
 * details, parameter values, resource selectors, execution conditions and a database congruence
 * test. Each failure is thrown as a PlannerException that carries the command alias, tab, object,
 * variable or parameter, which locates the bad cell; only a failed congruence query is logged
 * instead. validateCommandDetails is the main entry point. It branches on each mapped object's
 * type into the define, use-existing and resource-selector checks, then checks mandatory other
 * parameters and the execution condition. The only shared state is the PlanningContext passed in,
 * whose context resolves variables and whose user-input lookups decide whether an input counts as
 * provided.
 */
package com.soltevo.wfa.engine.exec;

import com.soltevo.wfa.cache.reservations.ReservationCongruenceTestRunnerUtils;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandParameterMapping;
import com.soltevo.wfa.command.model.CommandParameterType;
import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.common.validation.ValidationException;
import com.soltevo.wfa.common.validation.ValidationUtils;
import com.soltevo.wfa.engine.context.ContextException;
import com.soltevo.wfa.engine.context.ContextImpl;
import com.soltevo.wfa.engine.findchart.DefineNode;
import com.soltevo.wfa.engine.findchart.DefineNodeProperty;
import com.soltevo.wfa.engine.findchart.FindChart;
import com.soltevo.wfa.engine.findchart.FindChartNode;
import com.soltevo.wfa.engine.findchart.FinderNode;
import com.soltevo.wfa.engine.findchart.ReturnNode;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.simple.CommandParameterValue;
import com.soltevo.wfa.engine.workflow.simple.DefineObject;
import com.soltevo.wfa.engine.workflow.simple.DefineObjectPropertyValue;
import com.soltevo.wfa.engine.workflow.simple.ExecutionCondition;
import com.soltevo.wfa.engine.workflow.simple.ExistenceCondition;
import com.soltevo.wfa.engine.workflow.simple.ExpressionCondition;
import com.soltevo.wfa.engine.workflow.simple.ExpressionValue;
import com.soltevo.wfa.engine.workflow.simple.IncrementalNamingPolicy;
import com.soltevo.wfa.engine.workflow.simple.IncrementalNamingValue;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelector;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelectorValue;
import com.soltevo.wfa.engine.workflow.simple.VariableDefiner;
import com.soltevo.wfa.engine.workflow.simple.WorkflowCommand;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;
import com.soltevo.wfa.finders.model.filter.Parameter;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.util.PropertiesExpander;
import com.soltevo.wfa.util.SqlShell;
import com.soltevo.wfa.util.SqlShellException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds no state besides the logger; every method is static and either returns normally or throws.
 */
public class TabularWorkflowExecutionPlannerValidator {

	private static final Logger logger = Logger.getLogger(TabularWorkflowExecutionPlannerValidator.class);

	/**
	 * Validate a find chart node according to its kind (define, finder or return node)
	 *
	 * @param node
	 * @param findChartName
	 */
	public static void validateNode(FindChartNode node, String findChartName) {
		// Nodes of any other kind fall through the chain and are not checked.
		if (node instanceof DefineNode) {
			validateDefineNode((DefineNode) node, findChartName);
		} else if (node instanceof FinderNode) {
			validateFinderNode((FinderNode) node, findChartName);
		} else if (node instanceof ReturnNode) {
			validateReturnNode((ReturnNode) node, findChartName);
		}
	}

	/**
	 * Validate if a value for an enumeration or boolean parameter is allowed
	 *
	 * @param value
	 * @param parameterMapping
	 *            - the parameter mapping used to look up the parameter definition
	 * @param commandDetails
	 * @param planningContext
	 */
	public static void validateEnumAndBoolean(String value, CommandParameterMapping parameterMapping, CommandDetails commandDetails,
			PlanningContext planningContext) {
		// The type checked below comes from the command definition's parameter, found by the
		// mapping's parameter name, not from the mapping itself.
		CommandDefinition commandDefinition = commandDetails.getWorkflowCommand().getCommandDefinition();
		ParameterDefinition parameterDefinition = commandDefinition.getParameter(parameterMapping.getParameterName());
		CommandParameterType parameterType = parameterDefinition.getType();

		if (parameterType == CommandParameterType.Enum) {
			// An empty value is accepted for both types; only non-empty values are compared.
			if (!value.isEmpty()) {
				if (!parameterDefinition.getEnumValuesSet().contains(value)) {
					generatePlannerException(value, parameterMapping, commandDetails, planningContext, parameterDefinition.getEnumValues());
				}
			}
		} else if (parameterType == CommandParameterType.Boolean) {
			if (!value.isEmpty()) {
				// The comparison is exact and case-sensitive, so "True" or "1" is reported, with
				// "true,false" given as the valid values.
				if (!"true".equals(value) && !"false".equals(value)) {
					generatePlannerException(value, parameterMapping, commandDetails, planningContext, "true,false");
				}
			}
		}
	}

	/**
	 * Checks run in a fixed order: each mapped object, then mandatory other parameters, then the
	 * execution condition, so the first failure in that order is the one reported.
	 */
	public static void validateCommandDetails(CommandDetails commandDetails, PlanningContext planningContext) {
		// validate the command mapped objects according to their type
		for (CommandMappedObject commandMappedObject : commandDetails.getCommandMappedObjects()) {
			String variableName = commandMappedObject.getVariableName();

			// An empty variable name is an error only when isCommandMappedObjectMandatory says a
			// variable is required; otherwise the object still goes through the type-specific
			// check below.
			if (StringUtils.isEmpty(variableName) && isCommandMappedObjectMandatory(commandDetails, commandMappedObject)) {
				throw new PlannerException("No variable is defined", commandDetails.getWorkflowCommand().getCommandAlias(), commandMappedObject
						.getObjectName(), commandMappedObject.getVariableName(), "");
			} else {
				switch (commandMappedObject.getCommandMappedObjectType()) {
				case DEFINE:
					validateDefineObject(planningContext, commandDetails, commandMappedObject);
					break;
				case USE_EXISTING:
					validateUseExisting(variableName, planningContext, commandMappedObject, commandDetails.getWorkflowCommand()
							.getCommandAlias());
					break;
				case SEARCH:
					validateResourceSelector(commandMappedObject.getResourceSelector(), commandMappedObject, null, commandDetails.getWorkflowCommand()
							.getCommandAlias());
					break;
				// Combines the SEARCH and DEFINE checks with the selector checked first, so a
				// selector without filters is reported before a missing define value.
				case DEFINE_IF_NOT_EXISTS:
					validateResourceSelector(commandMappedObject.getResourceSelector(), commandMappedObject, null, commandDetails.getWorkflowCommand()
							.getCommandAlias());
					validateDefineObject(planningContext, commandDetails, commandMappedObject);
					break;
				default:
					break;
				}
			}
		}

		// validate all mandatory other parameters are defined
		for (CommandParameterValue commandParameterValue : commandDetails.getOtherParameters()) {
			// Only mandatory parameters are checked; optional ones may stay empty.
			if (commandParameterValue.getParameterDefinition().isMandatory()) {
				String value = commandParameterValue.getValue();
				if (StringUtils.isEmpty(value)) {
					throw new PlannerException("A mandatory parameter has not been provided", commandDetails.getWorkflowCommand().getCommandAlias(),
							getOtherParametersTabName(commandDetails), null, commandParameterValue.getParameterDefinition().getName());
				} else if (planningContext.isUserInput(value)) {
					if (!planningContext.userInputHasValue(value)) {
						throw new PlannerException("A mandatory parameter has not been provided", commandDetails.getWorkflowCommand()
								.getCommandAlias(), getOtherParametersTabName(commandDetails), null, commandParameterValue.getParameterDefinition()
								.getName());
					}
				}
			}
		}
		validateExecutionCondition(commandDetails);
	}

	/**
	 * The empty check comes before the type is read, so an empty value passes for every parameter
	 * type.
	 */
	public static void validatePrimitiveType(String value, CommandParameterMapping parameterMapping, CommandDetails commandDetails,
			PlanningContext planningContext) {
		CommandDefinition commandDefinition = commandDetails.getWorkflowCommand().getCommandDefinition();
		ParameterDefinition parameterDefinition = commandDefinition.getParameter(parameterMapping.getParameterName());

		if (value.isEmpty()) {
			return;
		}
		CommandParameterType parameterType = parameterDefinition.getType();

		switch (parameterType) {
		case Integer:
		case Long:
		case Double:
		case Capacity:
			// All four numeric kinds share one check: any string Float.parseFloat accepts passes,
			// e.g. "42" or "3.5", while "abc" is reported with "numeric" as the valid values.
			try {
				Float.parseFloat(value);
			} catch (NumberFormatException e) {
				generatePlannerException(value, parameterMapping, commandDetails, planningContext, "numeric");
			}
			break;
		case Boolean:
			if (!"true".equals(value) && !"false".equals(value)) {
				generatePlannerException(value, parameterMapping, commandDetails, planningContext, "true, false");
			}
			break;
		// Other parameter types are not checked here.
		default:
			return;
		}
	}

	/**
	 * Runs the command definition's congruence test SQL against the database; a command with no
	 * test is skipped.
	 */
	public static void validateElementExistence(SqlShell sqlShell, CommandDetails commandDetails, Map<String, String> commandParameters) {
		CommandDefinition commandDefinition = commandDetails.getWorkflowCommand().getCommandDefinition();
		if (StringUtils.isEmpty(commandDefinition.getCongruenceTest())) {
			return;
		}
		ReservationCongruenceTestRunnerUtils reservationCongruenceTestRunnerUtils = new ReservationCongruenceTestRunnerUtils();
		// Command parameters are first converted by the reservation helper and then substituted
		// into the test text by PropertiesExpander before the query runs.
		Map<String, String> parameters = reservationCongruenceTestRunnerUtils.processParameters(commandDefinition, commandParameters);
		PropertiesExpander expander = new PropertiesExpander(parameters);
		String expandedCongruenceTest = expander.expand(commandDefinition.getCongruenceTest());

		try {
			List<Map<String, String>> results = sqlShell.executeQueryAsStrings(expandedCongruenceTest);
			// Any returned row blocks execution, whatever its content.
			if (!results.isEmpty()) {
				// if the results of the congruence test is not empty we should
				// not continue the execution
				throw new PlannerException("Element existence issue detected during validation of command '"
						+ commandDetails.getWorkflowCommand().getCommandAlias()
						+ "'.\nIt is possible that you are trying to create an element that already exists/reserved or trying to remove an element that does not exist.");
			}
		} catch (SqlShellException e) {
			// A failing query is logged and swallowed, so the command passes this check when the
			// test cannot run.
			logger.warn("Failed to perform congruence test", e);
		}
	}

	/**
	 * Builds and throws the error for a rejected enum, boolean or numeric value, and chooses where
	 * the error points from how the parameter is mapped.
	 */
	private static void generatePlannerException(String value, CommandParameterMapping parameterMapping, CommandDetails commandDetails,
			PlanningContext planningContext, String validValues) {
		String commandDisplayName = commandDetails.getWorkflowCommand().getCommandAlias();
		String errorMsg = "Found value '" + value + "' - valid values are '" + validValues + "'";
		// A mapping without a type is a plain parameter, so the error points to the "Other
		// Parameters" or "Parameters" tab and names the mapping's attribute.
		if (parameterMapping.getType() == null) {
			throw new PlannerException(errorMsg, commandDisplayName, getOtherParametersTabName(commandDetails), null, parameterMapping.getAttribute());
		} else {
			CommandMappedObject commandMappedObjectByParameter = getCommandMappedObjectByParameter(commandDetails, parameterMapping);
			String variable = commandMappedObjectByParameter.getVariableName();

			// For a mapped parameter, the error goes to whatever defined the object's variable: a
			// command mapped object (the error names the command and the type's tab) or a find
			// chart (the error names the find chart).
			VariableDefiner variableDefiner = planningContext.variableNameToDefiner.get(variable);
			if (variableDefiner instanceof CommandMappedObject) {
				throw new PlannerException(errorMsg, commandDisplayName, parameterMapping.getType().getType(), variable, parameterMapping.getAttribute());
			} else if (variableDefiner instanceof FindChart) {
				throw new PlannerException(errorMsg, variableDefiner.getName(), variable, parameterMapping.getAttribute());
			}
		}
	}

	/**
	 * Throws when the finder is missing or has no filters, the natural key values are empty and
	 * there are no criteria; any one of the three is enough to pass. The parameter name is null
	 * when the selector belongs to the object itself.
	 */
	public static void validateResourceSelector(ResourceSelector resourceSelector, CommandMappedObject commandMappedObject, String parameterName,
			String commandDisplayName) {
		Finder finder = resourceSelector.getFinder();
		// The expression `!x.isEmpty() == false` parses as `(!x.isEmpty()) == false`, so this term
		// holds exactly when the natural key values are empty.
		if ((finder == null || finder.getFilters().isEmpty()) && !resourceSelector.getNaturalKeyValues().isEmpty() == false && resourceSelector.getCriteria() == null) {
			throw new PlannerException("No filters or criteria was selected during resource selection", commandDisplayName, commandMappedObject
					.getObjectName(), commandMappedObject.getVariableName(), parameterName);
		}
	}

	/**
	 * Same condition as the overload above, but the error carries only a message, for callers with
	 * no command to point at.
	 */
	public static void validateResourceSelector(ResourceSelector resourceSelector) {
		Finder finder = resourceSelector.getFinder();
		if ((finder == null || finder.getFilters().isEmpty()) && !resourceSelector.getNaturalKeyValues().isEmpty() == false && resourceSelector.getCriteria() == null) {
			throw new PlannerException("No filters or criteria was selected during resource selection.");
		}
	}

	private static void validateFinderNode(FinderNode node, String findChartName) {
		Finder finder = node.getFinder();

		// First pass: every parameter the finder declares must have a value key on the node, and a
		// missing one is reported by name.
		Set<String> validParameters = new HashSet<String>();
		for (Parameter parameter : finder.getParameters()) {
			if (!node.getFinderParameterValues().containsKey(parameter.getName())) {
				throw new PlannerException("Inconsistent finder node '" + node.getVariable() + "' in find chart '" + findChartName + "'. Parameter '"
						+ parameter.getName() + "' not found in node attributes");
			}
			validParameters.add(parameter.getName());
		}
		// After the first pass every declared name is a key, so a mismatch here means the node
		// holds extra keys the finder does not declare; ValidationUtils builds the detailed
		// message, which is rethrown as a PlannerException.
		validParameters = new TreeSet<String>(validParameters);
		if (!validParameters.equals(node.getFinderParameterValues().keySet())) {
			try {
				ValidationUtils.validateSetEquals("Inconsistent finder node '" + node.getVariable() + "' in find chart '" + findChartName + "'.",
						validParameters, node.getFinderParameterValues().keySet());
			} catch (ValidationException e) {
				throw new PlannerException(e.getMessage());
			}
		}
	}

	/**
	 * Each property set on a define node must belong to the node's dictionary entry and have a
	 * non-empty value; the first failing property ends the check.
	 */
	private static void validateDefineNode(DefineNode node, String findChartName) {
		List<DictionaryEntryProperty> dictionaryEntryProperties = node.getDictionaryEntry().getDictionaryEntryProperties();

		Set<DefineNodeProperty> defineNodeProperties = node.getDefineNodeProperties();
		for (DefineNodeProperty defineNodeProperty : defineNodeProperties) {
			if (!dictionaryEntryProperties.contains(defineNodeProperty.getDictionaryEntryProperty())) {
				throw new PlannerException("Inconsistent define node '" + node.getVariable() + "' in find chart '" + findChartName
						+ "'. Define node property '" + defineNodeProperty.getDictionaryEntryProperty().getName()
						+ "' not found in dictionary entry properties");
			}
			if (StringUtils.isEmpty(defineNodeProperty.getValue())) {
				throw new PlannerException("Inconsistent define node '" + node.getVariable() + "' in find chart '" + findChartName
						+ "'. Define node property '" + defineNodeProperty.getDictionaryEntryProperty().getName() + "' has empty or null value");
			}
		}
	}

	/**
	 * Each non-empty variable key must be a legal Java identifier and map to a non-empty value;
	 * entries with an empty key are skipped.
	 */
	private static void validateReturnNode(ReturnNode node, String findChartName) {
		for (Map.Entry<String, String> entry : node.getVariableToValue().entrySet()) {
			String variable = entry.getKey();
			if (!variable.isEmpty()) {
				String errorMessage = null;
				for (int i = 0; i < variable.length(); i++) {
					// Index 0 must also be a legal identifier start, so "1abc" fails at '1' and
					// "a-b" fails at '-'; the loop keeps going, but the message is the same.
					if ((i == 0 && !Character.isJavaIdentifierStart(variable.charAt(i))) || !Character.isJavaIdentifierPart(variable.charAt(i))) {
						errorMessage = "Found illegal variable name '" + variable + "' at Return Node";
					}
				}
				// An empty value overwrites a name error, so an entry failing both checks throws
				// the empty-value message.
				if (entry.getValue().isEmpty()) {
					errorMessage = "Found empty value for variable '" + variable + "' at Return Node";
				}
				if (errorMessage != null) {
					PlannerException plannerException = new PlannerException(errorMessage);
					// The error carries the find chart name instead of any command details.
					plannerException.setFindChartName(findChartName);
					throw plannerException;
				}
			}
		}
	}

	/**
	 * Determine if the command mapped object is mandatory to provide a variable value, based on the following rules:<br/>
	 * 1. In a 'SearchOrDefine' command it is mandatory<br/>
	 * 2. In a 'Standard' command, it is mandatory if it has at least one mandatory parameter mapped on it<br/>
	 * 3. In any other command it is not mandatory
	 *
	 * @param commandDetails
	 * @param commandMappedObject
	 * @return true if a variable must be provided for the command mapped object
	 */
	private static boolean isCommandMappedObjectMandatory(CommandDetails commandDetails, CommandMappedObject commandMappedObject) {
		switch (commandDetails.getWorkflowCommand().getCommandDefinition().getType()) {
		case SEARCH_OR_DEFINE:
			return true;
		case STANDARD:
			// Reuses getMandatoryMappedParameters, so only mandatory parameters mapped onto this
			// very object and type make a variable required.
			return !getMandatoryMappedParameters(commandDetails, commandMappedObject).isEmpty();
		default:
			return false;
		}
	}

	/**
	 * A mapping counts only if it has a type whose scheme-dot-type name matches the object's
	 * dictionary entry, its parameter is mandatory and its object name equals the object's.
	 */
	private static Set<String> getMandatoryMappedParameters(CommandDetails commandDetails, CommandMappedObject commandMappedObject) {
		Set<String> mandatoryParameters = new HashSet<String>();
		CommandDefinition commandDefinition = commandDetails.getWorkflowCommand().getCommandDefinition();
		for (CommandParameterMapping commandParameterMapping : commandDefinition.getCommandParameterMappings()) {
			ParameterDefinition parameterDefinition = commandDefinition.getParameter(commandParameterMapping.getParameterName());
			if (commandParameterMapping.getType() == null
					|| !commandParameterMapping.getType().getSchemeDotTypeName().equals(commandMappedObject.getDictionaryEntry().getSchemeDotTypeName())) {
				continue;
			}
			if (parameterDefinition.isMandatory()) {
				if (commandParameterMapping.getObjectName().equals(commandMappedObject.getObjectName())) {
					// Only the attribute's first dot segment is kept, so "address.city" and
					// "address.zip" both add "address", and the set holds it once.
					String[] split = commandParameterMapping.getAttribute().split("\\.");
					mandatoryParameters.add(split[0]);
				}
			}
		}
		// The TreeSet sorts the names, so callers visit properties alphabetically and report the
		// alphabetically first failure.
		return new TreeSet<String>(mandatoryParameters);
	}

	/**
	 * For each property behind a mandatory parameter, checks the define object's value by its
	 * kind; a missing value or any other kind is not checked.
	 */
	private static void validateDefineObject(PlanningContext planningContext, CommandDetails commandDetails, CommandMappedObject commandMappedObject) {
		DefineObject defineObject = commandMappedObject.getDefineObject();
		Set<String> mandatoryParameters = getMandatoryMappedParameters(commandDetails, commandMappedObject);
		for (String mandatoryParameter : mandatoryParameters) {
			DefineObjectPropertyValue defineObjectPropertyValue = defineObject.getDefineObjectPropertyValueByName(mandatoryParameter);
			if (defineObjectPropertyValue instanceof ExpressionValue) {
				String value = defineObjectPropertyValue.getValue();
				// Fails on an empty expression or on a user-input reference that has no value,
				// matching the check on mandatory other parameters.
				if (StringUtils.isEmpty(value) || (planningContext.isUserInput(value) && !planningContext.userInputHasValue(value))) {
					throw new PlannerException("A mandatory parameter has not been provided", commandDetails.getWorkflowCommand().getCommandAlias(),
							commandMappedObject.getObjectName(), commandMappedObject.getVariableName(), mandatoryParameter);
				}
			}
			if (defineObjectPropertyValue instanceof ResourceSelectorValue) {
				ResourceSelectorValue resourceSelectorValue = (ResourceSelectorValue) defineObjectPropertyValue;
				validateResourceSelector(resourceSelectorValue.getResourceSelector(), commandMappedObject, mandatoryParameter, commandDetails
						.getWorkflowCommand().getCommandAlias());
			}
			// An incremental naming value is checked through the resource selector of its naming
			// policy.
			if (defineObjectPropertyValue instanceof IncrementalNamingValue) {
				IncrementalNamingValue incrementalNamingValue = (IncrementalNamingValue) defineObjectPropertyValue;
				IncrementalNamingPolicy incrementalNamingPolicy = incrementalNamingValue.getIncrementalNamingPolicy();
				validateResourceSelector(incrementalNamingPolicy.getResourceSelector(), commandMappedObject, mandatoryParameter, commandDetails
						.getWorkflowCommand().getCommandAlias());
			}
		}
	}

	private static void validateUseExisting(String variable, PlanningContext planningContext, CommandMappedObject commandMappedObject,
			String commandDisplayName) {
		Object resolved;
		try {
			resolved = planningContext.context.resolveToObject(variable);

		} catch (ContextException e) {

			// A PlannerException wrapped in the context error is rethrown as is, which keeps its
			// more specific message; any other resolution failure becomes an undefined-variable
			// error naming the expected type.
			PlannerException pe = (PlannerException) ExceptionUtils.getEncapsulatedException(e, PlannerException.class);
			if (pe != null) {
				throw pe;
			}

			throw new PlannerException("Found undefined variable '" + variable + "' - expected variable of type '"
					+ commandMappedObject.getDictionaryEntry().getSchemeDotTypeName() + "'", commandDisplayName,
					commandMappedObject.getObjectName(), commandMappedObject.getVariableName(), "");
		}
		// A variable that resolves to a string, number or boolean literal is rejected, because an
		// object of the mapped dictionary type is expected.
		if (resolved instanceof String || resolved instanceof Number || resolved instanceof Boolean) {
			throw new PlannerException("Found literal - expected variable of type '" + commandMappedObject.getDictionaryEntry().getSchemeDotTypeName()
					+ "'", commandDisplayName, commandMappedObject.getObjectName(), commandMappedObject.getVariableName(), "");
		} else if (resolved instanceof ContextImpl.ContextNode) {
			ContextImpl.ContextNode node = (ContextImpl.ContextNode) resolved;
			String expectedType = commandMappedObject.getDictionaryEntry().getSchemeDotTypeName();
			String actualType = node.getDictionaryEntry().getSchemeDotTypeName();
			if (!actualType.equals(expectedType)) {
				throw new PlannerException("Found variable '" + variable + "' of type '" + actualType + "' - expected variable of type '" + expectedType
						+ "'", commandDisplayName, commandMappedObject.getObjectName(), commandMappedObject.getVariableName(), "");
			}
		}
	}

	/**
	 * Checks the command's execution condition and reports a failure on the command's "Advanced"
	 * tab.
	 */
	public static void validateExecutionCondition(CommandDetails commandDetails) {
		if (!validateExecutionCondition(commandDetails.getExecutionCondition())) {
			PlannerException plannerException = new PlannerException("Expression is missing in conditional execution");
			plannerException.setCommandOrChildWorkflowName(commandDetails.getWorkflowCommand().getCommandAlias());
			plannerException.setTabName("Advanced");
			throw plannerException;
		}
	}

	/**
	 * Same check for the command's breakpoint condition, also reported on the "Advanced" tab.
	 */
	public static void validateExecutionCondition(WorkflowCommand workflowCommand) {
		if (!validateExecutionCondition(workflowCommand.getBreakpointCondition())) {
			PlannerException plannerException = new PlannerException("Expression is missing in conditional execution");
			plannerException.setCommandOrChildWorkflowName(workflowCommand.getCommandAlias());
			plannerException.setTabName("Advanced");
			throw plannerException;
		}
	}

	/**
	 * The row variant throws with the message only, without a command or tab.
	 */
	public static void validateExecutionCondition(Row row) {
		if (!validateExecutionCondition(row.getExecutionCondition())) {
			throw new PlannerException("Expression is missing in conditional execution");
		}
	}

	/**
	 * Returns false only for an existence condition without a variable name or an expression
	 * condition without an expression; a null or any other condition passes.
	 */
	private static boolean validateExecutionCondition(ExecutionCondition executionCondition) {
		if (executionCondition instanceof ExistenceCondition) {
			ExistenceCondition existenceCondition = (ExistenceCondition) executionCondition;
			if (StringUtils.isEmpty(existenceCondition.getVariableName())) {
				return false;
			}
		} else if (executionCondition instanceof ExpressionCondition) {
			ExpressionCondition expressionCondition = (ExpressionCondition) executionCondition;
			if (StringUtils.isEmpty(expressionCondition.getExpression())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the first mapped object whose object name equals the mapping's; unnamed objects or
	 * mappings never match, and null is returned when nothing matches.
	 */
	static CommandMappedObject getCommandMappedObjectByParameter(CommandDetails commandDetails, CommandParameterMapping commandParameterMapping) {
		for (CommandMappedObject commandMappedObject : commandDetails.getCommandMappedObjects()) {
			if (commandMappedObject.getObjectName() == null || commandParameterMapping.getObjectName() == null) {
				continue;
			}
			if (commandMappedObject.getObjectName().equals(commandParameterMapping.getObjectName())) {
				return commandMappedObject;
			}
		}
		return null;
	}

	private static String getOtherParametersTabName(CommandDetails commandDetails) {
		String tabName = "Other Parameters";
		// A command with no mapped objects shows its parameters on a tab called "Parameters";
		// otherwise the tab is "Other Parameters".
		if (commandDetails.getCommandMappedObjects().isEmpty()) {
            tabName = "Parameters";
        }
		return tabName;
	}

	/**
	 * Validate the resource selector of the command mapped object and that a variable is defined for it
	 *
	 * @param commandDetails
	 * @param commandMappedObject
	 */
	public static void validateCommandMappedObjectWithResourceSelector(CommandDetails commandDetails, CommandMappedObject commandMappedObject) {
		// The selector is checked before the variable name, so an object failing both reports the
		// selector error.
		validateResourceSelector(commandMappedObject.getResourceSelector(), commandMappedObject, null, commandDetails.getWorkflowCommand()
				.getCommandAlias());
		if (StringUtils.isEmpty(commandMappedObject.getVariableName())) {
			throw new PlannerException("No variable is defined", commandDetails.getWorkflowCommand().getCommandAlias(), commandMappedObject
					.getObjectName(), commandMappedObject.getVariableName(), "");
		}
	}

}
