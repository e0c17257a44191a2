package com.soltevo.wfa.engine.exec;

import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;

import java.util.Map;

import javax.ejb.Local;

/**
 * The overloads differ only in the extra options they take: an override flag, the result row count
 * for column addition, and a simulation type. validateUserInputs takes the same inputs but returns
 * no plan.
 */
@Local
/**
 * Responsible to build an execution plan for a given workflow, by traversing the workflow elements,
 * executing the finders (searches), scripts (from conditions and from filter parameters), and returning
 * the result plan for the finither execution
 */
public interface TabularWorkflowExecutionPlanner {
	
	/**
	 * Fixed tab names, kept as constants so that implementations and callers use identical
	 * spelling.
	 */
	public static final String OTHER_PARAMETERS_TAB_NAME = "Other Parameters";
	public static final String PARAMETERS_TAB_NAME = "Parameters";
	public static final String ADVANCED_TAB_NAME = "Advanced";

	/**
	 * Builds the execution plan for the workflow, based on the user-input values from the UI, for given workflow version id.
	 *
	 * @param workflow       The converted workflow
	 * @param userInputs     A map over canonized user inputs keys (String).
	 * @return the execution plan for the workflow
	 */
	public WorkflowExecutionResult buildExecutionPlan(TabularWorkflow workflow, Map<String, String> userInputs);

	/**
	 * Builds the execution plan for the workflow, based on the user-input values from the UI, for given workflow version id.
	 *
	 * @param workflow       The converted workflow
	 * @param userInputs     A map over canonized user inputs keys (String).
	 * @param isOverride indicates if the execution is an overide.
	 * @return the execution plan for the workflow
	 */
	public WorkflowExecutionResult buildExecutionPlan(TabularWorkflow workflow, Map<String, String> userInputs, boolean isOverride);

	/**
	 * Builds the execution plan for the workflow, based on the user-input values from the UI, for given workflow version id.
	 *
	 * @param workflow       The converted workflow
	 * @param userInputs     A map over canonized user inputs keys (String).
     * @param isOverride indicates if the execution is an overide.
	 * @param finderNumberOfResultRows - indicates the explicitly defined number of result rows to be fetched in column addition.
	 * @return the execution plan for the workflow
	 */
	public WorkflowExecutionResult buildExecutionPlan(TabularWorkflow workflow, Map<String, String> userInputs, boolean isOverride, int finderNumberOfResultRows);
	
	/**
	 * Builds the execution plan for the workflow in simulation mode, based on the user-input values from the UI, for given workflow version id.
	 *
	 * @param workflow       The converted workflow
	 * @param userInputs     A map over canonized user inputs keys (String).
	 * @param reservationSimulationType     The simulation type 
	 * @param isOverride indicates if the execution is an overide.
	 * @return the execution plan for the workflow
	 */
	public WorkflowExecutionResult buildExecutionPlan(TabularWorkflow workflow, Map<String, String> userInputs, ReservationSimulationType reservationSimulationType, boolean isOverride);
	

	/**
	 * validate the user-input values from the UI, for given workflow version id.
	 *
	 * @param workflow       The converted workflow
	 * @param userInputs     A map over canonized user inputs keys (String).
	 * @param isOverride indicates if the execution is an override.
	 * @param finderNumberOfResultRows - indicates the explicitly defined number of result rows to be fetched in column addition.
	 */
	public void validateUserInputs(TabularWorkflow workflow, Map<String, String> userInputs, boolean isOverride, int finderNumberOfResultRows);
}
