/*
 * Plans a tabular workflow without running it, producing a WorkflowExecutionResult that holds
 * per-command arguments, an overview and preview of resolved values per row, and breakpoint
 * sections. All public buildExecutionPlan overloads reach the private five-argument variant. That
 * variant trims inputs and, when reservations are simulated with a positive timeout, takes a write
 * lock and a user transaction. It then registers user inputs in a fresh ContextImpl and walks the
 * rows. evaluateRows dispatches each row to planOneRow or one of the two loop iterators, and each
 * enabled command flows through createCommandExecutionArguments and
 * iterateAndAddCommandParameters. A PlanningContext carries the shared state, including the
 * 1-based rowNumber that indexes the result's row tables, and planning failures come back as a
 * FAILED status rather than as thrown exceptions.
 */
package com.soltevo.wfa.engine.exec;

import com.soltevo.wfa.command.execution.CommandDao;
import com.soltevo.wfa.command.execution.impl.CommandDefinitionValidator;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandParameterMapping;
import com.soltevo.wfa.command.model.CommandParameterType;
import com.soltevo.wfa.command.model.CommandType;
import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.common.CollectionPrinter;
import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.common.IgnoreLogging;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.persistence.AcquisitionReservationLocker;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.common.stats.MethodInvocationStatsInterceptor;
import com.soltevo.wfa.common.stats.MethodInvocationTimer;
import com.soltevo.wfa.engine.context.Context;
import com.soltevo.wfa.engine.context.ContextException;
import com.soltevo.wfa.engine.context.ContextImpl;
import com.soltevo.wfa.engine.context.ContextUtils;
import com.soltevo.wfa.engine.context.SyntaxException;
import com.soltevo.wfa.engine.context.functions.FunctionsDao;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionBreakpoint;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.engine.monitoring.model.plan.CommandExecutionArguments;
import com.soltevo.wfa.engine.reservations.ReservationsRunner;
import com.soltevo.wfa.engine.workflow.UserInput;
import com.soltevo.wfa.engine.workflow.UserInputType;
import com.soltevo.wfa.engine.workflow.simple.ChildWorkflowValue;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.simple.CommandParameterValue;
import com.soltevo.wfa.engine.workflow.simple.DefineObjectPropertyValue;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelector;
import com.soltevo.wfa.engine.workflow.simple.VariableDefiner;
import com.soltevo.wfa.engine.workflow.simple.WorkflowCommand;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.finders.crud.PolicyDao;
import com.soltevo.wfa.finders.execution.FindersExecutor;
import com.soltevo.wfa.finders.model.dictionary.ObjectAttribute;
import com.soltevo.wfa.job.model.JobStatus;
import com.soltevo.wfa.reservation.ReservationsUtils;
import com.soltevo.wfa.util.SqlShell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.interceptor.Interceptors;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;

import org.apache.log4j.Logger;

/**
 * Bean-managed transactions let the planner begin its own UserTransaction from sessionContext
 * around reservation simulation; the EJB container only hands out a UserTransaction to beans that
 * manage their own transactions.
 */
@Stateless
@TransactionManagement(TransactionManagementType.BEAN)
public class TabularWorkflowExecutionPlannerImpl implements TabularWorkflowExecutionPlanner {

	private static final Logger logger = Logger.getLogger(TabularWorkflowExecutionPlannerImpl.class);
	/**
	 * Global configuration key read by shouldDumpSimulationCache and passed to every
	 * simulateReservations call.
	 */
	private static final String DUMP_SIMULATION_CACHE = "dump.simulation.cache";

	@EJB private WorkflowMonitoringDao workflowMonitoringDao;
	@EJB private TabularWorkflowDao workflowDao;
	@EJB private FindersExecutor findersExecutor;
	/**
	 * Besides being injected here, this evaluator is handed to every PlanningContext built by
	 * buildExecutionPlan.
	 */
	@EJB private CommandMappedObjectEvaluator commandMappedObjectEvaluator;
	@EJB private FunctionsDao functionsDao;
	@EJB private PolicyDao policyDao;
	@EJB private GlobalConfigDao globalConfigDao;
	@EJB private ReservationsRunner reservationsRunner;
	/**
	 * Decides row enablement, command enablement and whether an approval point is active; its
	 * runtime failures are wrapped as planner errors at each call site.
	 */
	@EJB private ExecutionConditionEvaluator executionConditionEvaluator;
	@EJB private CommandDao commandDao;
	@EJB private ResourceSelectorEvaluator resourceSelectorEvaluator;
	@EJB private StringRepresentationEvaluator stringRepresentationEvaluator;
	@EJB private DictionaryEntryUserInputHandler dictionaryEntryUserInputHandler;
	/**
	 * Source of every SqlShell the planner opens, and also passed to the user-input validation
	 * helpers.
	 */
	@Resource(mappedName="java:/jboss-mysql-ds") private DataSource dataSource;
	/**
	 * Supplies the UserTransaction used only when reservations are simulated with a positive
	 * timeout.
	 */
	@Resource private SessionContext sessionContext;

    /**
     * Mutable index shared by evaluateRows and both loop iterators so a looped row can grow or
     * shrink the monitoring tables. Example: a row at position 2 looping three times keeps slot 2,
     * inserts slots 3 and 4, and leaves the value at 4; evaluateRows then moves it to 5 for the
     * next row. With zero iterations the row is removed and the value drops to 1, so the increment
     * puts the next row back into slot 2.
     */
    private static class RowPosition { public int rowPosition; }

	/**
	 * The order of steps matters: evaluating the rows fills the result's command argument list,
	 * and applyBreakpoints then regroups that list by column. Returned parameters and constants
	 * are added last because they read the variables registered while rows were planned. The
	 * PlanningContext is new for each call and starts with an empty set of variable definers.
	 */
	private void buildExecutionPlan(TabularWorkflow workflow, Context context, WorkflowExecutionResult workflowExecutionResult, Map<String, String> userInputs, ReservationSimulationType reservationSimulationType, boolean enableElementExistenceValidation) {
		logger.info("Building execution plan for workflow " + workflow.getName());
		final PlanningContext planningContext = new PlanningContext(
			workflow,
			context,
			TabularWorkflowExecutionPlannerUtils.buildVariableToVariableDefinerMap(workflow, workflowExecutionResult, workflowMonitoringDao),
			new HashSet<VariableDefiner>(),
			this.commandMappedObjectEvaluator,
			userInputs,
			reservationSimulationType,
			enableElementExistenceValidation
		);

		// Any exception thrown from here skips the remaining steps, so the COMPLETED status below
		// is only set when every row, breakpoint and returned parameter was planned.
		evaluateRows(workflow, workflowExecutionResult, planningContext, reservationSimulationType, enableElementExistenceValidation);

		// Needs the complete list of command arguments, which is why it follows row evaluation
		// instead of running per row.
		applyBreakpoints(workflowExecutionResult, workflow.getCommands(), planningContext);

		TabularWorkflowExecutionPlannerResolverUtils.evaluateReturnedParameters(workflow, workflowExecutionResult, planningContext, workflowMonitoringDao);
		TabularWorkflowExecutionPlannerResolverUtils.addWorkflowConstantsToWorkflowExecutionResult(workflow, workflowExecutionResult, planningContext);
		workflowExecutionResult.getWorkflowExecutionStatus().setStatus(JobStatus.COMPLETED);

		logger.info("Building execution plan completed");
	}

	/**
	 * rowPosition indexes the monitoring tables and is kept apart from planningContext.rowNumber,
	 * which planOneRow and addDisabledRowToResult advance once per planned row. Disabled rows
	 * still occupy a slot, so later rows keep their positions in the overview and status tables.
	 */
	private void evaluateRows(TabularWorkflow workflow, WorkflowExecutionResult workflowExecutionResult, PlanningContext planningContext, ReservationSimulationType reservationSimulationType, boolean enableElementExistenceValidation) {
		RowPosition rowPosition = new RowPosition();
		for (Row row : workflow.getRows()) {

			boolean isRowEnabled = false;

			try {
				// A failing row condition is passed to wrapPlannerException with a null command
				// alias, because the condition belongs to the row rather than to one command.
				isRowEnabled = executionConditionEvaluator.shouldExecuteRow(workflow, row, planningContext);
			} catch (RuntimeException e) {
				TabularWorkflowExecutionPlannerErrorHandler.wrapPlannerException(e, null);
			}

			if (isRowEnabled) {
				// A loop with a resource selector iterates over finder results; any other loop
				// repeats the row a computed number of times.
				if (row.getRowLoopInfo() != null) {
					if (row.getRowLoopInfo().getResourceSelector() != null) {
						iterateOverAFinderBasedLoopedRow(row, planningContext, workflowExecutionResult, rowPosition, workflow, reservationSimulationType, enableElementExistenceValidation);
					} else {
						iterateOverABasicLoopedRow(row, planningContext, workflowExecutionResult, rowPosition, workflow, reservationSimulationType, enableElementExistenceValidation);
					}
				} else {
					planOneRow(workflowExecutionResult, planningContext, row, reservationSimulationType, enableElementExistenceValidation);
				}
			} else {
				// Disabled rows still get entries marked "Disabled", so the row tables stay
				// aligned with the workflow rows.
				addDisabledRowToResult(workflowExecutionResult, planningContext, row);
			}
			// Advanced once per workflow row; the loop iterators have already added one for each
			// extra iteration, or subtracted one for a removed row.
			rowPosition.rowPosition++;
		}
	}

	/**
	 * Evaluates each command in a row and, when reservations are simulated, calls simulateReservation.
	 */
	private void planOneRow(WorkflowExecutionResult workflowExecutionResult, PlanningContext planningContext, Row row, ReservationSimulationType reservationSimulationType, boolean enableElementExistenceValidation) {
        // rowNumber is 1-based while the current-row status is 0-based, hence the subtraction.
        workflowExecutionResult.getWorkflowExecutionStatus().setCurrentRow(planningContext.rowNumber-1);
        for (CommandDetails commandDetails : row.getCommandDetailsList()) {
            // Null entries in the row produce no arguments and no overview cell.
            if (commandDetails == null) {
                continue;
            }
            final CommandExecutionArguments commandExecutionArguments =
            		createCommandExecutionArguments(
                        planningContext,
                        commandDetails,
                        workflowExecutionResult,
                        enableElementExistenceValidation
                    );

            // Per-command simulation runs both when this call simulates reservations and when an
            // earlier step already did the initial simulation.
            if (reservationSimulationType == ReservationSimulationType.SIMULATE_RESERVATIONS_TRUE
            	|| reservationSimulationType == ReservationSimulationType.INITIAL_RESERVATIONS_ALREADY_SIMULATED)
            {
                // A null argument object means the command was disabled, so there is nothing to
                // reserve; commands without a reservation script are skipped as well.
                if (commandExecutionArguments != null &&
                        commandDetails.getWorkflowCommand().getCommandDefinition().getReservationScript() != null &&
                        !commandDetails.getWorkflowCommand().getCommandDefinition().getReservationScript().isEmpty()) {
                    // The SqlShell is created for this call and closed right after it.
                    try (SqlShell sqlShell = new SqlShell(dataSource, true)) {
                        reservationsRunner.simulateReservation(sqlShell, commandDetails.getWorkflowCommand().getCommandDefinition(), commandExecutionArguments.getArguments());
                    }
                }
            }
        }
		// Incremented once per planned row, which includes each loop iteration, so rowNumber - 1
		// keeps matching the current row in the monitoring tables.
		planningContext.rowNumber++;
	}

    /**
     * Records every command of a disabled row as "Disabled" in the overview and false in the
     * command status. No CommandExecutionArguments are created, so these commands add nothing to
     * the plan and are never simulated.
     */
    private void addDisabledRowToResult(WorkflowExecutionResult workflowExecutionResult, PlanningContext planningContext, Row row) {

        workflowExecutionResult.getWorkflowExecutionStatus().setCurrentRow(planningContext.rowNumber-1);
        List<CommandDetails> commandDetailsList = row.getCommandDetailsList();
        for (CommandDetails commandDetails : commandDetailsList) {

            if (commandDetails == null) {
                continue;
            }

            String commandAlias = commandDetails.getWorkflowCommand().getCommandAlias();

            // rowNumber - 1 is the 0-based index of this row in the overview and status tables.
            workflowExecutionResult.getOverview().getRows().get(planningContext.rowNumber - 1).put(commandAlias, "Disabled");
            workflowExecutionResult.getCommandsStatus().get(planningContext.rowNumber - 1).put(commandAlias, false);
        }

        planningContext.rowNumber++;
    }

	/**
	 * Returns null when the command's condition is false, after marking it disabled. Otherwise it
	 * validates the command, creates its argument object, and appends that object to the result
	 * list in planning order. It then fills the parameters, writes the step's string
	 * representation into the overview, and optionally checks that the referenced elements exist.
	 * planOneRow relies on the null return to skip reservation simulation.
	 */
	private CommandExecutionArguments createCommandExecutionArguments(
		PlanningContext planningContext,
		CommandDetails commandDetails,
		WorkflowExecutionResult workflowExecutionResult,
		boolean enableElementExistenceValidation
	) {
		Set<String> mandatoryParameters = commandDetails.getWorkflowCommand().getCommandDefinition().getMandatoryParameters();
		String commandAlias = commandDetails.getWorkflowCommand().getCommandAlias();

		// Set before the condition and parameter evaluation below, all of which receive
		// planningContext.
		planningContext.workflowCommand = commandDetails.getWorkflowCommand();
		workflowExecutionResult.getWorkflowExecutionStatus().setCurrentCommand(commandAlias);

		boolean isCommandEnabled = false;

		try {
			isCommandEnabled = executionConditionEvaluator.shouldExecute(commandDetails, planningContext);
		} catch (RuntimeException e) {
			TabularWorkflowExecutionPlannerErrorHandler.wrapPlannerException(e, commandDetails.getWorkflowCommand().getCommandAlias());
		}

		if (!isCommandEnabled) {
            // A disabled command gets an overview cell and a false status but no arguments.
            workflowExecutionResult.getOverview().getRows().get(planningContext.rowNumber - 1).put(commandAlias, "Disabled");
            workflowExecutionResult.getCommandsStatus().get(planningContext.rowNumber - 1).put(commandAlias, isCommandEnabled);

            return null;
        }
        // The overview cell starts empty and is only overwritten with the string representation at
        // the end, so if any later step throws, the empty cell remains.
        workflowExecutionResult.getOverview().getRows().get(planningContext.rowNumber - 1).put(commandAlias, "");

        // Validation runs before the status is set to true, so a command that fails validation is
        // not recorded as enabled.
        TabularWorkflowExecutionPlannerValidator.validateCommandDetails(commandDetails, planningContext);
        workflowExecutionResult.getCommandsStatus().get(planningContext.rowNumber - 1).put(commandAlias, isCommandEnabled);

        final CommandDefinition commandDefinition = commandDetails.getWorkflowCommand().getCommandDefinition();
        final CommandExecutionArguments commandExecutionArguments = new CommandExecutionArguments(commandDefinition.getUuid(), commandAlias);
        // The 0-based row and the column number are stored on the arguments; applyBreakpoints
        // later uses the column number to pick the command's section.
        commandExecutionArguments.setRowNumber(planningContext.rowNumber - 1);
        commandExecutionArguments.setColumnNumber(planningContext.workflowCommandToColumnNumber.get(commandDetails.getWorkflowCommand()));
        commandExecutionArguments.setFailureStrategy(commandDetails.getFailureStrategy());
        // The object is added to the result before its parameters are filled; the steps below fill
        // this same instance in place.
        workflowExecutionResult.getCommandExecutionArguments().add(commandExecutionArguments);

        iterateAndAddCommandParameters(commandDefinition, commandDetails, planningContext, workflowExecutionResult, commandExecutionArguments, commandAlias, mandatoryParameters);

        String evaluatedCommandStringRepresentation = getStringRepresentationOfStepInstance(planningContext, commandDefinition, commandDetails, commandExecutionArguments);

        workflowExecutionResult.getOverview().getRows().get(planningContext.rowNumber - 1).put(commandAlias, evaluatedCommandStringRepresentation);

		// The element existence check needs database access, so a short-lived SqlShell is opened
		// for this one call and closed by try-with-resources.
		if (enableElementExistenceValidation) {
			try (SqlShell sqlShell = new SqlShell(dataSource, true)) {
				TabularWorkflowExecutionPlannerValidator.validateElementExistence(sqlShell, commandDetails, commandExecutionArguments.getArguments());
			}
		}

		return commandExecutionArguments;
	}

	/**
	 * Used instead of per-parameter mapping for SEARCH_OR_DEFINE commands. Each mapped object's
	 * variable must resolve in the context, and each failure goes to handleResolutionFailure
	 * together with the mandatory parameters. The resulting string representation is stored as the
	 * "ObjectNames" argument and in the preview under alias.ObjectNames.
	 */
	private void evaluateSearchOrDefineStep(
		CommandDefinition commandDefinition,
		CommandDetails commandDetails,
		PlanningContext planningContext,
		WorkflowExecutionResult workflowExecutionResult,
		CommandExecutionArguments commandExecutionArguments,
		String commandAlias,
		Set<String> mandatoryParameters
	) {
		for (CommandMappedObject commandMappedObject : commandDetails.getCommandMappedObjects()) {
			try {
				planningContext.context.resolveToObject(commandMappedObject.getVariableName());
			} catch (RuntimeException re) {
				// The overview may have no rows, so the cell is only cleared when there is
				// something to index.
				if (!workflowExecutionResult.getOverview().getRows().isEmpty()) {
					workflowExecutionResult.getOverview().getRows().get(planningContext.rowNumber - 1).put(commandAlias, "");
				}
				TabularWorkflowExecutionPlannerErrorHandler errorHandler = new TabularWorkflowExecutionPlannerErrorHandler();
				errorHandler.handleResolutionFailure(
					commandMappedObject.getVariableName(),
					commandMappedObject.getObjectName(),
					commandDetails.getWorkflowCommand(),
					mandatoryParameters,
					planningContext,
					re
				);
			}
		}

		final String stringRep = stringRepresentationEvaluator.getSearchOrDefineStepStringRepresentation(
			planningContext,
			commandDetails,
			commandDefinition
		);

		// getStringRepresentationOfStepInstance reads this same key back for SEARCH_OR_DEFINE
		// commands.
		commandExecutionArguments.getArguments().put("ObjectNames", stringRep);
		workflowExecutionResult.getPreview().getRows().get(planningContext.rowNumber - 1).put(commandDetails.getWorkflowCommand().getCommandAlias() + ".ObjectNames", stringRep);
	}

	/**
	 * A mapping with a type takes its value from an attribute of a mapped object. Child workflow
	 * values attach the child's planned result, and other values are resolved through the context.
	 * A mapping without a type uses the value entered directly on the command. Failures are caught
	 * per mapping, so one failing parameter reaches handleResolutionFailure without skipping the
	 * remaining mappings, unless the handler itself throws.
	 */
	private void iterateAndAddCommandParameters(
		CommandDefinition commandDefinition,
		CommandDetails commandDetails,
		PlanningContext planningContext,
		WorkflowExecutionResult workflowExecutionResult,
		CommandExecutionArguments commandExecutionArguments,
		String commandAlias,
		Set<String> mandatoryParameters
	) {
		if (commandDefinition.getType() == CommandType.SEARCH_OR_DEFINE) {
			evaluateSearchOrDefineStep(commandDefinition, commandDetails, planningContext, workflowExecutionResult, commandExecutionArguments, commandAlias, mandatoryParameters);
			return;
		}
		for (CommandParameterMapping parameterMapping : commandDefinition.getCommandParameterMappings()) {
			String argumentName = null;
			String argumentValue = null;
			try {

				// A non-null mapping type marks a parameter bound to an object attribute rather
				// than a value typed on the command.
				if (parameterMapping.getType() != null) {
					argumentName = parameterMapping.getParameterName();
					CommandMappedObject commandMappedObject = commandDetails.getCommandMappedObjectByObjectName(parameterMapping.getObjectName());
					if (commandMappedObject != null) {
						argumentValue = commandMappedObject.getVariableName();
						String unresolvedPasswordValue = null;
						// For Password parameters the raw property value is kept so that a "$"
						// user-input reference can be stored instead of the resolved mask.
						if (commandDefinition.getParameter(argumentName).getType() == CommandParameterType.Password) {
							unresolvedPasswordValue = getUnresolvedValueFromCommandMappedObject(parameterMapping, commandMappedObject);
						}

						DefineObjectPropertyValue defineObjectPropertyValue = null;
						if (commandMappedObject.getDefineObject() != null) {
							defineObjectPropertyValue = commandMappedObject.getDefineObject().getDefineObjectPropertyValueByName(parameterMapping.getAttribute());
						}

						// For a child workflow value, the context holds the child's planned
						// WorkflowExecutionResult under the variable and attribute.
						if (defineObjectPropertyValue instanceof ChildWorkflowValue) {
							final Object resolvedChildWorkflowExecutionResult = planningContext.context.getObjectFromContext(argumentValue, parameterMapping.getAttribute());

							if (resolvedChildWorkflowExecutionResult != null
									&& resolvedChildWorkflowExecutionResult instanceof WorkflowExecutionResult) {

								addChildWorkflowExecutionResult(commandDetails,
										parameterMapping, commandExecutionArguments, planningContext,
										workflowExecutionResult, (WorkflowExecutionResult) resolvedChildWorkflowExecutionResult,
										commandMappedObject);

								// Run after the child result is attached, so the child's Password
								// arguments that refer to its user inputs are replaced with those
								// input values.
								patchChildExecutionArgumentsWithParentPasswordInputs((WorkflowExecutionResult) resolvedChildWorkflowExecutionResult);
							} else {
								throw new PlannerException("Failed to find child workflow execution result.");
							}
						} else {
							// Resolves the combined variable-and-attribute expression built by
							// ContextUtils into the argument value.
							String resolvedValue = planningContext.context.resolve(ContextUtils.concatenateAttributeToVariable(argumentValue, parameterMapping.getAttribute()));
							validateAndAddExecutionArguments(commandDetails, parameterMapping, resolvedValue, unresolvedPasswordValue, planningContext, workflowExecutionResult, commandExecutionArguments);
						}
					} else {
						// A typed mapping whose object name has no mapped object on the command
						// fails this parameter.
						throw new PlannerException(String.format("Failed to find mapped object for parameter %s", argumentName));
					}
				} else {
					// An untyped mapping with no value entered on the command adds no argument and
					// no preview cell.
					CommandParameterValue commandParameterValue =
							commandDetails.getOtherParameterByName(parameterMapping.getParameterName());
					if (commandParameterValue != null) {
						argumentName = commandParameterValue.getParameterDefinition().getName();
						argumentValue = commandParameterValue.getValue();

						ParameterDefinition parameterDefinition = commandParameterValue.getParameterDefinition();
						// Known enum values are wrapped in single quotes before they are resolved
						if (parameterDefinition.getType() == CommandParameterType.Enum && parameterDefinition.getEnumValuesSet().contains(argumentValue)) {
							// Example: with allowed values Thin and Thick, Thin becomes 'Thin'
							// before it is resolved. A value not in the set, such as a variable
							// reference, is resolved as written.
							argumentValue = "'" + argumentValue +"'";
						}

						String resolvedValue = planningContext.context.resolve(argumentValue);
						// The raw value doubles as the unresolved password value, so an untyped
						// Password parameter written as a "$" input reference is stored as that
						// reference.
						validateAndAddExecutionArguments(commandDetails, parameterMapping, resolvedValue, argumentValue, planningContext, workflowExecutionResult, commandExecutionArguments);
					}
				}
			} catch (RuntimeException re) {
				// argumentName and argumentValue hold whatever was assigned before the failure and
				// may still be null when they reach the error handler.
				if (!workflowExecutionResult.getOverview().getRows().isEmpty()) {
					workflowExecutionResult.getOverview().getRows().get(planningContext.rowNumber - 1).put(commandAlias, "");
				}
				TabularWorkflowExecutionPlannerErrorHandler errorHandler = new TabularWorkflowExecutionPlannerErrorHandler();
				errorHandler.handleResolutionFailure(
					argumentName,
					argumentValue,
					commandDetails.getWorkflowCommand(),
					mandatoryParameters,
					planningContext,
					re
				);
			}
		}
	}

	/**
	 * SEARCH_OR_DEFINE steps reuse the "ObjectNames" argument already computed by
	 * evaluateSearchOrDefineStep; every other type asks the string representation evaluator.
	 */
	private String getStringRepresentationOfStepInstance(
		PlanningContext planningContext,
		CommandDefinition commandDefinition,
		CommandDetails commandDetails,
		CommandExecutionArguments commandExecutionArguments
	) {
		String stringRep;
		switch (commandDefinition.getType()) {

		case SEARCH_OR_DEFINE:
			stringRep = commandExecutionArguments.getArguments().get("ObjectNames");
			break;

		default:
			stringRep = stringRepresentationEvaluator.getCommandStepStringRepresentation(planningContext, commandDefinition, commandDetails, commandExecutionArguments);
			break;
		}

		return stringRep;
	}

	/**
	 * Looks up the attribute's ObjectAttribute for the mapping type and returns the define
	 * object's unresolved property value for that attribute's UUID. Returns null when the mapped
	 * object has no define object.
	 */
	private String getUnresolvedValueFromCommandMappedObject(final CommandParameterMapping parameterMapping, final CommandMappedObject commandMappedObject) {
		final String mappingAttribute = parameterMapping.getAttribute();
		final ObjectAttribute attribute = CommandDefinitionValidator.getObjectAttributeOfParameterMapping(parameterMapping.getType(), mappingAttribute);
		if (commandMappedObject.getDefineObject() != null) {
			return commandMappedObject.getDefineObject().getDefineObjectPropertyValueByUuid(attribute.getUuid()).getValue();
		}

		return null;
	}

	/**
	 * Validates enum, boolean and primitive types against the resolved value. An empty value for
	 * an optional parameter is dropped, leaving neither an argument nor a preview cell, while an
	 * empty mandatory value is still stored. The argument and the preview can differ: Password
	 * references and Capacity conversion only affect one of them.
	 */
	private void validateAndAddExecutionArguments(CommandDetails commandDetails, CommandParameterMapping parameterMapping,
		String resolvedValue, String unresolvedPasswordValue, PlanningContext planningContext,
		WorkflowExecutionResult workflowExecutionResult, CommandExecutionArguments commandExecutionArguments) {

		TabularWorkflowExecutionPlannerValidator.validateEnumAndBoolean(resolvedValue, parameterMapping, commandDetails, planningContext);
		TabularWorkflowExecutionPlannerValidator.validatePrimitiveType(resolvedValue, parameterMapping, commandDetails, planningContext);
		String parameterName = parameterMapping.getParameterName();
		ParameterDefinition parameter = commandDetails.getWorkflowCommand().getCommandDefinition().getParameter(parameterName);
		if (resolvedValue.isEmpty() && !parameter.isMandatory()) {
			return;
		}

		// For a Password parameter whose unresolved value is a "$" reference to a user input, the
		// reference is stored instead of the resolved '******' mask. A null unresolvedPasswordValue
		// stores the resolved value. The preview still shows the resolved value.
		if (parameter.getType() == CommandParameterType.Password
			&& unresolvedPasswordValue != null
			&& unresolvedPasswordValue.startsWith("$")
			&& planningContext.isUserInput(unresolvedPasswordValue)) {
			commandExecutionArguments.getArguments().put(parameterName, unresolvedPasswordValue);
		} else {
			commandExecutionArguments.getArguments().put(parameterName, resolvedValue);
		}

		// Convert Megabytes to Gigabytes
		if (parameter.getType() == CommandParameterType.Capacity) {
			// Only the preview value is converted; the stored argument keeps the resolved value as
			// it was.
			resolvedValue = TabularWorkflowExecutionPlannerUtils.convertMegabytesToGigabytes(resolvedValue);
		}

		// Preview cells are keyed alias.parameterName.
		workflowExecutionResult.getPreview().getRows().get(planningContext.rowNumber - 1)
		.put(commandDetails.getWorkflowCommand().getCommandAlias() + "." + parameterMapping.getParameterName(), resolvedValue);
	}

	/**
	 * Marks the child result as a child and attaches it to the parent command's arguments,
	 * recording the child workflow's UUID and name. It lists the child's user inputs with "$"
	 * values masked, and stores that list as the mapped parameter. If the child's own planning
	 * failed, it throws after all of this has been recorded.
	 */
	private void addChildWorkflowExecutionResult(
		CommandDetails commandDetails,
		CommandParameterMapping commandParameterMapping,
		CommandExecutionArguments commandExecutionArguments,
		PlanningContext planningContext,
		WorkflowExecutionResult parentWorkflowExecutionResult,
		WorkflowExecutionResult childWorkflowExecutionResult,
		CommandMappedObject commandMappedObject
	) {
		childWorkflowExecutionResult.setChild(true);
		commandExecutionArguments.setChildWorkflowExecutionResult(childWorkflowExecutionResult);
		commandExecutionArguments.getArguments().put("WorkflowUuid", commandDetails.getWorkflowCommand().getChildWorkflow().getUuid());
		commandExecutionArguments.getArguments().put("WorkflowName", commandDetails.getWorkflowCommand().getChildWorkflow().getName());

		parentWorkflowExecutionResult.getPreview().getRows().get(planningContext.rowNumber - 1)
		.put(commandDetails.getWorkflowCommand().getCommandAlias() + ".WorkflowUuid",
				commandDetails.getWorkflowCommand().getChildWorkflow().getUuid());

		// A HashSet does not keep the order of the child's input map, so the order in the listing
		// is not defined.
		Set<String> childWorkflowUserInputs = new HashSet<>();
		for (Map.Entry<String, String> childWorkflowUserInputEntry : childWorkflowExecutionResult.getUserInput().entrySet()) {

			// Example: child inputs Name=vol1 and Pass=$Pwd give the entries "Name=vol1" and
			// "Pass=******".
			String childWorkflowUserInputValueMasked = (childWorkflowUserInputEntry.getValue().startsWith("$"))
					? "******" : childWorkflowUserInputEntry.getValue();

			childWorkflowUserInputs.add(childWorkflowUserInputEntry.getKey() + "=" + childWorkflowUserInputValueMasked);
		}

		String userInputsOfChildWorkflow = CollectionPrinter.STRING.toString(childWorkflowUserInputs);

		// The argument is wrapped in single quotes, or is an empty string when the child has no
		// inputs; the preview below gets the unquoted listing.
		commandExecutionArguments.getArguments().put(
				commandParameterMapping.getParameterName(),
				childWorkflowUserInputs.isEmpty() ? "" : "'" + userInputsOfChildWorkflow + "'"
		);

		parentWorkflowExecutionResult.getPreview().getRows().get(planningContext.rowNumber - 1)
		.put(commandDetails.getWorkflowCommand().getCommandAlias() + "." + commandParameterMapping.getParameterName(), userInputsOfChildWorkflow);

		if (childWorkflowExecutionResult.getWorkflowExecutionStatus().getStatus() == JobStatus.FAILED) {

			String childWorkflowErrorMessage = childWorkflowExecutionResult.getWorkflowExecutionStatus().getErrorMessage();

			// Indents every continuation line of the child's error so it sits under the "Reason:"
			// line.
			childWorkflowErrorMessage = childWorkflowErrorMessage.replaceAll("\n", "\n\t");

			// The exception names the mapped object and variable, which lets the failure be
			// reported against this parameter.
			throw new PlannerException("Planning failed for the '" + childWorkflowExecutionResult.getWorkflowName()
			+ "' child workflow." + "\n" +
				"\tReason: " + childWorkflowErrorMessage,
				commandMappedObject.getObjectName(),
				commandMappedObject.getVariableName(),
				"user_inputs",
				true
			);
		}

	}

	/**
	 * Resolves the repetition expression to a number and rounds it up; the result must lie between
	 * zero and the configured maximum, which is read from the same "loops.max.finder.results" key
	 * used by finder loops. Example: "2.3" gives 3 iterations, "-1" fails, and "abc" raises
	 * NumberFormatException, which becomes the same positive-whole-number error.
	 */
	private void iterateOverABasicLoopedRow(Row row, PlanningContext planningContext, WorkflowExecutionResult workflowExecutionResult, RowPosition rowPosition, TabularWorkflow workflow, ReservationSimulationType reservationSimulationType, boolean enableElementExistenceValidation) {
		int maxNumberOfIterations = globalConfigDao.getIntValue("loops.max.finder.results");
		int numberOfIterations;
		try {
			Double d = Double.valueOf(planningContext.context.resolve(row.getRowLoopInfo().getNumberOfIterationsExpression()));
			// Math.ceil rounds toward positive infinity: 2.1 gives 3, 0 gives 0, and -0.5 gives
			// -0.0, whose int value is 0, so it means zero iterations rather than an error.
			numberOfIterations = Double.valueOf(Math.ceil(d)).intValue();

			if (numberOfIterations < 0) {
				throw new PlannerException(
					"The expression '"
					+ row.getRowLoopInfo().getNumberOfIterationsExpression()
					+ "' used to define the repetitions could not be evaluated to a positive whole number.",
					TabularWorkflowExecutionPlannerUtils.getRowIndexInWorkflow(workflow, row),
					PlannerException.RowLocationType.REPETITION
				);
			}
			if (numberOfIterations > maxNumberOfIterations) {
				throw new PlannerException(
					"The expression '"
					+ row.getRowLoopInfo().getNumberOfIterationsExpression()
					+ "' used to define the repetitions evaluates to "
					+ numberOfIterations
					+ ", which is more than the maximum allowed number of "
					+ maxNumberOfIterations
					+ " repetitions.",
					TabularWorkflowExecutionPlannerUtils.getRowIndexInWorkflow(workflow, row),
					PlannerException.RowLocationType.REPETITION
				);
			}
		} catch (NumberFormatException | SyntaxException e) {
			throw new PlannerException(
				"The expression '"
				+ row.getRowLoopInfo().getNumberOfIterationsExpression()
				+ "' used to define the repetitions could not be evaluated to a positive whole number.",
				TabularWorkflowExecutionPlannerUtils.getRowIndexInWorkflow(workflow, row),
				PlannerException.RowLocationType.REPETITION
			);
		}

		// Loop variables get their initial values before the first iteration, and this also
		// happens when there are zero iterations.
		TabularWorkflowExecutionPlannerResolverUtils.registerLoopInfoVariablesInitialValue(row.getRowLoopInfo(), planningContext, workflow, row);

		if (numberOfIterations == 0) {
			// With no iterations the row's monitoring slot is removed and rowPosition is stepped
			// back so evaluateRows' increment reuses the slot; planningContext.rowNumber is not
			// advanced because planOneRow never runs.
			TabularWorkflowExecutionPlannerUtils.removeRowFromMonitoringTable(workflowExecutionResult, rowPosition.rowPosition);
			rowPosition.rowPosition--;
		} else {
			for (int i=0 ; i < numberOfIterations ; i++) {
				// The planning context's cache for this row is reset at the start of every
				// iteration, before the index variable is registered.
				planningContext.resetCacheForRow(row);

				try {
					// The index variable is 1-based: the first iteration registers "1".
					planningContext.context.register(row.getRowLoopInfo().getIteratorName(), String.valueOf(i + 1));
				} catch (ContextException e) {
					throw new PlannerException(
						"Failed to register the index variable '" + row.getRowLoopInfo().getIteratorName() + "'.",
						TabularWorkflowExecutionPlannerUtils.getRowIndexInWorkflow(workflow, row),
						PlannerException.RowLocationType.REPETITION
					);
				}

				// The first iteration uses the row's existing slot, and every later iteration
				// inserts a new monitoring row right after the previous one.
				if(i != 0) {
					rowPosition.rowPosition++;
					TabularWorkflowExecutionPlannerUtils.addRowToMonitoringTables(workflowExecutionResult, rowPosition.rowPosition);
				}
				planOneRow(workflowExecutionResult, planningContext, row, reservationSimulationType, enableElementExistenceValidation);
				// Loop variables are re-evaluated after each iteration, so the next iteration sees
				// the updated values.
				TabularWorkflowExecutionPlannerResolverUtils.evaluateLoopInfoVariables(workflow, row, planningContext);
			}
		}
	}

	/**
	 * Evaluates the resource selector, capped at the configured maximum, and optionally registers
	 * the number of results as the group size. It then plans the row once per result, with that
	 * result registered as the member variable and a 1-based index. Row slots are added or removed
	 * exactly as in the count-based loop.
	 */
	private void iterateOverAFinderBasedLoopedRow(Row row, PlanningContext planningContext, WorkflowExecutionResult workflowExecutionResult, RowPosition rowPosition, TabularWorkflow workflow, ReservationSimulationType reservationSimulationType, boolean enableElementExistenceValidation) {
		int maxFinderResults = globalConfigDao.getIntValue("loops.max.finder.results");
		List<Map<String, String>> finderResults;
		try {
			ResourceSelector resourceSelector = row.getRowLoopInfo().getResourceSelector();
			TabularWorkflowExecutionPlannerValidator.validateResourceSelector(resourceSelector);
			finderResults = resourceSelectorEvaluator.evaluateResourceSelector(planningContext, resourceSelector, maxFinderResults);
		} catch (Exception e) {
			throw new PlannerException(
				e.getMessage(),
				TabularWorkflowExecutionPlannerUtils.getRowIndexInWorkflow(workflow, row),
				PlannerException.RowLocationType.RESOURCE_SELECTOR
			);
		}

		if (row.getRowLoopInfo().getGroupSizeVariable() != null) {
			try {
				// The group size is the number of results returned, which is already bounded by
				// maxFinderResults.
				planningContext.context.register(row.getRowLoopInfo().getGroupSizeVariable(), String.valueOf(finderResults.size()));
			} catch (ContextException e) {
				throw new PlannerException("Failed to register the group size variable '" + row.getRowLoopInfo().getGroupSizeVariable() + "'.",
					TabularWorkflowExecutionPlannerUtils.getRowIndexInWorkflow(workflow, row),
					PlannerException.RowLocationType.REPETITION
				);
			}
		}

		TabularWorkflowExecutionPlannerResolverUtils.registerLoopInfoVariablesInitialValue(row.getRowLoopInfo(), planningContext, workflow, row);

		// An empty result removes the row's slot and steps rowPosition back, as zero repetitions
		// do.
		if (finderResults.isEmpty()) {
			TabularWorkflowExecutionPlannerUtils.removeRowFromMonitoringTable(workflowExecutionResult, rowPosition.rowPosition);
			rowPosition.rowPosition--;
		} else {
			int i=0;
			for (Map<String, String> finderResult : finderResults) {
				planningContext.resetCacheForRow(row);

				try {
					// The finder result map itself gains "_found"="true" before it is wrapped and
					// registered.
					finderResult.put("_found", "true");
					planningContext.context.register(
						row.getRowLoopInfo().getMemberVariable(),
						ContextUtils.wrapAttributeValues(finderResult),
						row.getRowLoopInfo().getResourceSelector().getDictionaryEntry(),
						false
					);
				} catch (ContextException e) {
					throw new PlannerException(
						"Failed to register the resource variable '" + row.getRowLoopInfo().getMemberVariable() + "'.",
						TabularWorkflowExecutionPlannerUtils.getRowIndexInWorkflow(workflow, row),
						PlannerException.RowLocationType.REPETITION
					);
				}

				try {
					// The index variable is 1-based and counts finder results in the order the
					// evaluator returned them.
					planningContext.context.register(row.getRowLoopInfo().getIteratorName(), String.valueOf(i + 1));
				} catch (ContextException e) {
					throw new PlannerException(
						"Failed to register the index variable '" + row.getRowLoopInfo().getIteratorName() + "'.",
						TabularWorkflowExecutionPlannerUtils.getRowIndexInWorkflow(workflow, row),
						PlannerException.RowLocationType.REPETITION
					);
				}

				if(i != 0) {
					rowPosition.rowPosition++;
					TabularWorkflowExecutionPlannerUtils.addRowToMonitoringTables(workflowExecutionResult, rowPosition.rowPosition);
				}
				planOneRow(workflowExecutionResult, planningContext, row, reservationSimulationType, enableElementExistenceValidation);
				TabularWorkflowExecutionPlannerResolverUtils.evaluateLoopInfoVariables(workflow, row, planningContext);
				i++;
			}
		}
	}

	/**
	 * Build a execution plan for a workflow.
	 * @param workflow - TabularWorkflow to be executed.
	 * @param userInputs - user inputs.
     * @param simulateReservations - whether reservations are simulated while planning.
	 * @return planned WorkflowExecutionResult.
	 */
	@Override
	@Interceptors(MethodInvocationStatsInterceptor.class)
	public WorkflowExecutionResult buildExecutionPlan(final TabularWorkflow workflow, @IgnoreLogging final Map<String, String> userInputs, final boolean simulateReservations) {
		final WorkflowExecutionResult workflowExecutionResult = buildExecutionPlan(
			workflow,
			userInputs,
			simulateReservations ? ReservationSimulationType.SIMULATE_RESERVATIONS_TRUE : ReservationSimulationType.SIMULATE_RESERVATIONS_FALSE,
			workflow.isEnableElementExistenceValidation()
		);
		// Logged after planning, with user inputs masked by TabularWorkflowUserInputHandler.
		logger.debug("class = TabularWorkflowExecutionPlannerImpl "
+
					"method = buildExecutionPlan "
+
					" parameters = "
+
					workflow + " , "
					+ TabularWorkflowUserInputHandler.getMaskedUserInputForLogging(workflow, userInputs)
					+ " , " + simulateReservations);

		return workflowExecutionResult;
	}

    /**
     * Build a execution plan for a workflow.
     * @param workflow - TabularWorkflow to be executed.
     * @param userInputs - user inputs.
     * @param simulateReservations - whether reservations are simulated while planning.
     * @param timeOutInSeconds - timeout
     * @return planned WorkflowExecutionResult.
     */
	@Override
	@Interceptors(MethodInvocationStatsInterceptor.class)
	public WorkflowExecutionResult buildExecutionPlan(final TabularWorkflow workflow, @IgnoreLogging final Map<String, String> userInputs, final boolean simulateReservations, final int timeOutInSeconds) {
		final WorkflowExecutionResult workflowExecutionResult = buildExecutionPlan(
			workflow,
			userInputs,
			simulateReservations ? ReservationSimulationType.SIMULATE_RESERVATIONS_TRUE : ReservationSimulationType.SIMULATE_RESERVATIONS_FALSE,
			workflow.isEnableElementExistenceValidation(),
            timeOutInSeconds
		);
        logger.debug("class = TabularWorkflowExecutionPlannerImpl "
+
                "method = buildExecutionPlan "
+
                " parameters = "
+
                workflow + " , "
                + TabularWorkflowUserInputHandler.getMaskedUserInputForLogging(workflow, userInputs)
                + " , " + simulateReservations + " , " +timeOutInSeconds);

		return workflowExecutionResult;
	}

    /**
     * Every public planning overload ends here. Planning failures are caught and returned as a
     * FAILED status with an error message rather than thrown. The finally block runs on success
     * and on failure, so lock and transaction cleanup always happens after planning.
     */
    @Interceptors(MethodInvocationStatsInterceptor.class)
	private WorkflowExecutionResult buildExecutionPlan(
		final TabularWorkflow workflow,
		@IgnoreLogging final Map<String, String> userInputs,
		final ReservationSimulationType reservationSimulationType,
		final boolean enableElementExistenceValidation,
        final int timeOutInSeconds
	) {
		// Input values are trimmed once here, and the trimmed map is used for the result, the
		// context and the debug log.
		final Map<String, String> newUserInputs = TabularWorkflowUserInputHandler.trimValuesInMap(userInputs);

		final WorkflowExecutionResult workflowExecutionResult = TabularWorkflowExecutionPlannerUtils.prepareWorkflowExecutionResultSimple(workflow, newUserInputs);
		// A reservation-flag mismatch across parent workflows is only logged; planning continues.
		String flagMismatchMessage = TabularWorkflowExecutionPlannerUtils.detectMismatchInReservationFlagsInParentWorkflows(workflow);

		if (flagMismatchMessage != null) {
			logger.warn(flagMismatchMessage);
		}
		SqlShell sqlShell = null;
		// The lock and transaction are only used when the type is SIMULATE_RESERVATIONS_TRUE and
		// the timeout is positive; the -1 passed by the four-argument overload always disables
		// them.
		boolean simulateReservations = reservationSimulationType == ReservationSimulationType.SIMULATE_RESERVATIONS_TRUE && timeOutInSeconds > 0;
		final MethodInvocationTimer methodInvocationTimer = new MethodInvocationTimer().start();
		UserTransaction tx = null;
		try {
			if (simulateReservations) {
				tx = sessionContext.getUserTransaction();
				// When no UserTransaction is available, simulation is skipped and planning
				// proceeds without a lock.
				if (tx != null) {
					// The timer is stopped and restarted around the lock attempt, so the lock wait
					// is recorded apart from the rest of the critical section.
					AcquisitionReservationLocker.tryWriteLock(timeOutInSeconds);
					methodInvocationTimer.stop(true, "tryWriteLock", workflow);
					methodInvocationTimer.start();
					ReservationsUtils.beginTransaction(tx);
					sqlShell = new SqlShell(dataSource, true);
					// Reservation simulation runs on the transaction's shell before any user input
					// or row is processed.
					reservationsRunner.simulateReservations(sqlShell, shouldDumpSimulationCache());
				}
			}

			// Each call plans in a fresh context, so no variables carry over from earlier plans.
			final ContextImpl context = new ContextImpl(this.findersExecutor, this.functionsDao);
			registerUserInputsInContext(workflow, newUserInputs, context);
			buildExecutionPlan(workflow, context, workflowExecutionResult, newUserInputs, reservationSimulationType, enableElementExistenceValidation);
		} catch (PlannerException e) {
			logger.error("Failed to build execution plan for workflow '" + workflow.getName() + "'");
			final String errorMsg = TabularWorkflowExecutionPlannerErrorHandler.buildErrorMessage(e);
			workflowExecutionResult.getWorkflowExecutionStatus().setStatus(JobStatus.FAILED);
			workflowExecutionResult.getWorkflowExecutionStatus().setErrorMessage(errorMsg);
			workflowExecutionResult.getWorkflowExecutionStatus().setCurrentArgumentInPreview(e.getFailedArgumentName());
		} catch (RuntimeException e) {
			logger.error("Failed to build execution plan for workflow '" + workflow.getName() + "'", e);
			workflowExecutionResult.getWorkflowExecutionStatus().setStatus(JobStatus.FAILED);
			workflowExecutionResult.getWorkflowExecutionStatus().setErrorMessage(e.getMessage());
		} finally {
			// Receives the transaction, which may be null, the shell, and the same flag that
			// decided whether the lock and transaction were set up.
			ReservationsUtils.rollbackTransactionReleaseWriteLock(tx, sqlShell, simulateReservations);
			methodInvocationTimer.stop(true, "Critical Section", workflow);
		}

		logger.debug("class = TabularWorkflowExecutionPlannerImpl "
+
				"method = buildExecutionPlan "
+
				" parameters = "
+
				workflow + " , "
				+ TabularWorkflowUserInputHandler.getMaskedUserInputForLogging(workflow, newUserInputs)
				+ " , " + reservationSimulationType + " , " +enableElementExistenceValidation + " , " + timeOutInSeconds);

		// The result is returned on every path, and callers check its status for failures.
		return workflowExecutionResult;
	}

	/**
	 * Build a execution plan for a workflow.
	 * @param workflow - TabularWorkflow to be executed.
	 * @param userInputs - user inputs.
	 * @param reservationSimulationType - how reservations are simulated while planning.
	 * @param enableElementExistenceValidation - whether we wanna also check if environment elements exist.
	 * @return planned WorkflowExecutionResult.
	 */
	@Override
	@Interceptors(MethodInvocationStatsInterceptor.class)
	public WorkflowExecutionResult buildExecutionPlan(final TabularWorkflow workflow, @IgnoreLogging final Map<String, String> userInputs, final ReservationSimulationType reservationSimulationType, final boolean enableElementExistenceValidation) {
		final WorkflowExecutionResult workflowExecutionResult = buildExecutionPlan(
			workflow,
			userInputs,
			reservationSimulationType,
			enableElementExistenceValidation,
            -1
		);
		logger.debug("class = TabularWorkflowExecutionPlannerImpl "
+
				"method = buildExecutionPlan "
+
				" parameters = "
+
				workflow + " , "
				+ TabularWorkflowUserInputHandler.getMaskedUserInputForLogging(workflow, userInputs)
				+ " , " + reservationSimulationType + " , " +enableElementExistenceValidation);

		return workflowExecutionResult;
	}

    /**
	 * Validate an user inputs provided for a workflow.
	 * @param workflow - TabularWorkflow to be executed.
	 * @param userInputsValues user inputs values
     * @param simulateReservations - whether reservations are simulated before validation.
     * @param timeOutInSeconds - timeout
     * @throws InvalidInputException
	 */
	@Override
	@Interceptors(MethodInvocationStatsInterceptor.class)
	public void validateUserInputs(TabularWorkflow workflow, @IgnoreLogging Map<String, String> userInputsValues, boolean simulateReservations, int timeOutInSeconds) {
		logger.debug("class = TabularWorkflowExecutionPlannerImpl " +
				"method = validateUserInputs " +
				" parameters = " + workflow +
				" , " + TabularWorkflowUserInputHandler.getMaskedUserInputForLogging(workflow, userInputsValues)
				+ " ," + simulateReservations + " , " + timeOutInSeconds);
		userInputsValues = TabularWorkflowUserInputHandler.trimValuesInMap(userInputsValues);
		SqlShell sqlShell = null;
		final MethodInvocationTimer invocationTimer = new MethodInvocationTimer().start();
		UserTransaction tx = null;
		try {
			if (simulateReservations && timeOutInSeconds > 0) {
				tx = sessionContext.getUserTransaction();
				if (tx != null) {
					AcquisitionReservationLocker.tryWriteLock(timeOutInSeconds);
					invocationTimer.stop(true, "tryWriteLock", workflow);
					invocationTimer.start();
					ReservationsUtils.beginTransaction(tx);
					sqlShell = new SqlShell(dataSource, true);
					reservationsRunner.simulateReservations(sqlShell, shouldDumpSimulationCache());
				}
			}
			TabularWorkflowUserInputHandler.validateUserInputsAgainstWorkflowDefinition(workflow,
					userInputsValues,
					dataSource,
					dictionaryEntryUserInputHandler
			);
		} catch (final InvalidInputException e) {
			logger.error("InvalidInputException: " + e.getMessage() + " for '" + workflow.getName() + "'");
			throw e;
		} finally {
			// The condition is recomputed here and matches the one that decided whether the lock
			// and transaction were set up.
			ReservationsUtils.rollbackTransactionReleaseWriteLock(tx, sqlShell, simulateReservations && timeOutInSeconds > 0);
			invocationTimer.stop(true, "Critical Section", workflow);
		}
	}

	/**
	 * Build a execution plan for a workflow.
	 * @param workflow - TabularWorkflow to be executed.
	 * @param userInputs - user inputs.
	 * @return planned WorkflowExecutionResult.
	 */
	@Override
	@Interceptors(MethodInvocationStatsInterceptor.class)
	public WorkflowExecutionResult buildExecutionPlan(TabularWorkflow workflow, @IgnoreLogging Map<String, String> userInputs) {
		final WorkflowExecutionResult workflowExecutionResult =
			buildExecutionPlan(workflow, userInputs, ReservationSimulationType.SIMULATE_RESERVATIONS_FALSE, workflow.isEnableElementExistenceValidation());
		logger.debug("class = TabularWorkflowExecutionPlannerImpl "
+
				"method = buildExecutionPlan "
+
				" parameters = "
+
				workflow + " , "
				+ TabularWorkflowUserInputHandler.getMaskedUserInputForLogging(workflow, userInputs));

		return workflowExecutionResult;
	}

	/**
	 * Read on each simulation call, so a configuration change takes effect on the next plan.
	 */
	private boolean shouldDumpSimulationCache() {
		return globalConfigDao.getBooleanValue(DUMP_SIMULATION_CACHE);
	}

	/**
	 * Indexes input definitions by name and orders the values with sortUserInputValues before
	 * registering them. An input with a definition is validated unless isDisabled reports it
	 * disabled, and it is registered either way. Values without a matching definition are neither
	 * validated nor registered.
	 */
	private void registerUserInputsInContext(TabularWorkflow workflow, Map<String, String> userInputsValuesMap,
			Context context) {
		final Map<String, UserInput> userInputDefinitions = new HashMap<>();
		for (final UserInput userInput : workflow.getAllUserInputs()) {
			userInputDefinitions.put(userInput.getName(), userInput);
		}

		// A LinkedHashMap copy keeps the order set by sorting and leaves the caller's map
		// unchanged.
		final LinkedHashMap<String, String> userInputsValues = new LinkedHashMap<>(userInputsValuesMap);
		TabularWorkflowUserInputHandler.sortUserInputValues(userInputDefinitions, userInputsValues);

		for (Map.Entry<String, String> entry : userInputsValues.entrySet()) {
			final String userInputName = entry.getKey();
			final UserInput userInput = userInputDefinitions.get(userInputName);

			if (userInput != null && !TabularWorkflowUserInputHandler.isDisabled(userInput, userInputsValues)) {
				TabularWorkflowUserInputHandler.validateEnabledUserInput(
					userInput,
					entry.getValue(),
					userInputsValues,
					dataSource,
					dictionaryEntryUserInputHandler,
					userInputDefinitions
				);
			}
			if (userInput != null) {
				final String value;
				if (userInput.getType() != UserInputType.Type.PASSWORD) {
					value = TabularWorkflowUserInputHandler.prepareUserInputValue(entry.getValue());
				} else {
					// Passwords are registered as a quoted mask, so the real value never enters
					// the context; validateAndAddExecutionArguments stores the "$" reference
					// instead where it applies.
					value = "'******'";
				}

				try {
					context.register(userInputName, value);
				} catch (Exception e) {
					// Registration failures are reported with the input name, the registered value
					// and the root cause.
					throw new PlannerException(
							"Failed to register user input: " + userInputName + " with value: " + value,
							ExceptionUtils.getRootCause(e)
					);
				}
			}
		}
	}

    /**
     * Creates one bin entry per workflow command in column order and starts a new bin at each
     * active approval point. Each command's arguments are then moved into the bin of their column
     * and the list is rebuilt bin by bin. The first argument of every bin after the initial one is
     * flagged to break before it. Example: columns A, B, C with an active point on C give bins
     * [b0, b0, b1]; planned order A1 B1 C1 A2 B2 C2 becomes A1 B1 A2 B2 C1 C2, with C1 flagged.
     */
    void applyBreakpoints(
        WorkflowExecutionResult executionResult,
        List<WorkflowCommand> workflowCommands,
        PlanningContext planningContext
    ) {
        List<List<CommandExecutionArguments>> sectionBins = new ArrayList<>();
        List<CommandExecutionArguments> firstDefaultBin = new ArrayList<>();
        List<CommandExecutionArguments> currentBin = firstDefaultBin;

        for (WorkflowCommand workflowCommand : workflowCommands) {
            // When the approval point's condition is false, the command stays in the current bin
            // and nothing is recorded for it.
            if (workflowCommand.isBreakpointBeforeCommand()) {
                final boolean breakpointIgnored;
                try {
                    breakpointIgnored = !executionConditionEvaluator.shouldExecuteApprovalPoint(workflowCommand, planningContext);
                } catch (RuntimeException e) {
                    throw new PlannerException(e.getMessage(), PlannerException.ValueType.BREAKPOINT, workflowCommand.getCommandAlias());
                }
                if (breakpointIgnored) {
                    sectionBins.add(currentBin);
                    continue;
                }
            }
            // The condition is evaluated again here; an active approval point opens a new bin that
            // this command and the following ones share.
            if (workflowCommand.isBreakpointBeforeCommand()) {
                final boolean breakpointIgnored;
                try {
                    breakpointIgnored = !executionConditionEvaluator.shouldExecuteApprovalPoint(workflowCommand, planningContext);
                } catch (RuntimeException e) {
                    throw new PlannerException(e.getMessage(), PlannerException.ValueType.BREAKPOINT, workflowCommand.getCommandAlias());
                }
                if (breakpointIgnored) {
                    sectionBins.add(currentBin);
                    continue;
                } else {
                    currentBin = new ArrayList<>();
                }

                // The comment is trimmed, and a null comment stays null.
                String breakpointComment = workflowCommand.getBreakpointComment() == null ? null : workflowCommand.getBreakpointComment().trim();

                try {
                    // Only non-blank comments are resolved through the context; an empty string is
                    // kept as is.
                    breakpointComment = breakpointComment == null || breakpointComment.isEmpty() ? breakpointComment : planningContext.context.resolve(breakpointComment);
                } catch (ContextException e) {
                    // The current command is set so the status points at the approval point whose
                    // comment failed.
                    executionResult.getWorkflowExecutionStatus().setCurrentCommand(workflowCommand.getCommandAlias());
                    PlannerException plannerException = new PlannerException(
                            "Failed to evaluate approval point comment '" + breakpointComment + "'",
                            PlannerException.ValueType.BREAKPOINT,
                            workflowCommand.getCommandAlias()
                    );
                    plannerException.setBreakPointBeforeChildWorkflow(workflowCommand.getChildWorkflow() != null);
                    throw plannerException;
                } finally {
                    // The breakpoint is recorded in the finally block, so even when resolution
                    // fails it is added, carrying the unresolved trimmed comment.
                    executionResult.getBreakPointCommands().add(
                            new WorkflowExecutionBreakpoint(workflowCommand.getCommandAlias(), breakpointComment));
                }
            }
            sectionBins.add(currentBin);
        }
        List<CommandExecutionArguments> commandExecutionArguments = executionResult.getCommandExecutionArguments();
        for (CommandExecutionArguments commandExecutionArgument : commandExecutionArguments) {
            // The column number indexes sectionBins, which has exactly one entry per workflow
            // command, so column numbers must match positions in workflowCommands.
            List<CommandExecutionArguments> sectionBin = sectionBins.get(commandExecutionArgument.getColumnNumber());
            sectionBin.add(commandExecutionArgument);
        }
        // The result's own list is cleared and refilled, reordering it in place.
        commandExecutionArguments.clear();

        List<CommandExecutionArguments> prevSectionBin = new ArrayList<>();
        for (List<CommandExecutionArguments> currentSectionBin : sectionBins) {
            // Consecutive columns share the same bin object, so this check adds each bin only
            // once; the initial empty prevSectionBin also skips a leading empty bin.
            if (!prevSectionBin.equals(currentSectionBin)) {
                // The initial bin never gets a break flag; every later non-empty bin flags its
                // first argument.
                if (!currentSectionBin.isEmpty() && !currentSectionBin.equals(firstDefaultBin)) {
                    currentSectionBin.get(0).setBreakBeforeCommand(true);
                }
                commandExecutionArguments.addAll(currentSectionBin);
                prevSectionBin = currentSectionBin;
            }
        }
    }

	/**
	 * Replaces each child Password argument written as a "$" reference with the child's user input
	 * of that name, or "''" when that input's value is null. References to names not in the
	 * child's inputs are left unchanged. Example: an argument "$Pwd" with child input Pwd=abc
	 * becomes "abc". Command definitions are cached by UUID, so each is fetched from commandDao
	 * once per call.
	 */
	private void patchChildExecutionArgumentsWithParentPasswordInputs(final WorkflowExecutionResult childWorkflowExecutionResult) {
		final Map<String, String> childWorkflowInputs = childWorkflowExecutionResult.getUserInput();

		final Map<String, CommandDefinition> commandDefinitionMap = new HashMap<>();

		for (final CommandExecutionArguments childCommandExecutionArguments : childWorkflowExecutionResult.getCommandExecutionArguments()) {
			final String childCommandUuid = childCommandExecutionArguments.getCommandDefinitionUuid();
			final CommandDefinition childCommandDefinition;
			if (commandDefinitionMap.containsKey(childCommandUuid)) {
				childCommandDefinition = commandDefinitionMap.get(childCommandUuid);
			} else {
				childCommandDefinition = commandDao.getByUuid(childCommandUuid);
				commandDefinitionMap.put(childCommandUuid, childCommandDefinition);
			}

			for (final ParameterDefinition parameterDefinition : childCommandDefinition.getParameters()) {
				if (parameterDefinition.getType() == CommandParameterType.Password) {
					final String argName = parameterDefinition.getName();
					final String argValue = childCommandExecutionArguments.getArguments().get(argName);

					if (argValue != null && argValue.startsWith("$")) {
						// substring(1) drops the leading "$" to get the input name.
						if (childWorkflowInputs.containsKey(argValue.substring(1))) {
							childCommandExecutionArguments.getArguments().put(argName, childWorkflowInputs.get(argValue.substring(1)) == null
								? "''"
										: childWorkflowInputs.get(argValue.substring(1))
							);
						}

					}
				}
			}
		}
	}
}
