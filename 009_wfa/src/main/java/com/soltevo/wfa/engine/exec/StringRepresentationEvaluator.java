package com.soltevo.wfa.engine.exec;

import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.engine.monitoring.model.plan.CommandExecutionArguments;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;

import javax.ejb.Local;

/**
 * Local view that produces the display text of plan steps. As the javadoc states, evaluation
 * problems fall back to the command alias or to natural key data rather than failing the step. The
 * text is for display and masks password arguments.
 */
@Local
public interface StringRepresentationEvaluator {

	/**
	 * Evaluates the command string representation.
	 * If an error occurs during this evaluation, the command alias appears instead.
	 * If no toString is defined for the command, the command alias appears instead.
	 *
	 * @param planningContext the context.
	 * @param commandDefinition the command definition.
	 * @param commandDetails the workflow command element.
	 * @param commandExecutionArguments the resolved command argument values.
	 * @return the command string representation.
	 */
	public String getCommandStepStringRepresentation(PlanningContext planningContext, CommandDefinition commandDefinition, 
			CommandDetails commandDetails, CommandExecutionArguments commandExecutionArguments);
	
	/**
	 * Returns the search or define string representation.
	 * For CMOs that have a 'name' attribute, that attribute value is used.
	 * Else, the natural key attributes and references data is used.
	 * In case of reference CI, if the CI has a 'name' attribute, that attribute value is used,
	 * else the natural key attributes data is used.
	 * For example: fileSystem:: name: fs1, [volume: name: vol1]
	 *
	 * @param planningContext the context.
	 * @param commandDetails the workflow command element.
	 * @param commandDefinition the command definition.
	 * @return the search or define string representation.
	 */
	public String getSearchOrDefineStepStringRepresentation(PlanningContext planningContext, CommandDetails commandDetails, CommandDefinition commandDefinition);

}
