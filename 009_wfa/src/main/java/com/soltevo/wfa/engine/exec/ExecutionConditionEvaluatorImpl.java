/*
 * Decides during planning whether a command, a resource selector, a tabular row or an approval
 * point should run, by resolving variables and expressions against the planning context.
 * shouldExecute first walks the command's mapped objects and can return false early from their
 * "._found" flags. After that, each entry point validates its condition and passes it to
 * resolveExecutionCondition, which dispatches on the condition's runtime class. The row and
 * approval point entry points turn any runtime failure into a PlannerException that carries the
 * row index or the breakpoint alias.
 */
package com.soltevo.wfa.engine.exec;

import com.soltevo.wfa.engine.context.ContextException;
import com.soltevo.wfa.engine.context.SyntaxException;
import com.soltevo.wfa.engine.workflow.simple.AlwaysCondition;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObjectType;
import com.soltevo.wfa.engine.workflow.simple.ExecutionCondition;
import com.soltevo.wfa.engine.workflow.simple.ExistenceCondition;
import com.soltevo.wfa.engine.workflow.simple.ExpressionCondition;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelector;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelectorType;
import com.soltevo.wfa.engine.workflow.simple.WorkflowCommand;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.Stateless;

/**
 * Implementation of Execution Condition Evaluator.
 */
@Stateless
public class ExecutionConditionEvaluatorImpl implements ExecutionConditionEvaluator {

  /**
   * Error messages for condition variable not found started as "Illegal expression: ".
   */
  private static final Pattern EXISTENCE_CONDITION_ERROR_MESSAGE_PATTERN =
      Pattern.compile("Illegal expression: (.*)\\._found$");

  /**
   * Stops at the first mapped object that rules out execution, so objects later in the list are
   * neither validated nor checked.
   */
  @Override
  public boolean shouldExecute(CommandDetails commandDetails, PlanningContext planningContext) {

    // Validate the search and "define object if doesn't exist in advanced model"
    for (CommandMappedObject commandMappedObject : commandDetails.getCommandMappedObjects()) {
      if (commandMappedObject.getCommandMappedObjectType()
          == CommandMappedObjectType.DEFINE_IF_NOT_EXISTS) {
        TabularWorkflowExecutionPlannerValidator
            .validateCommandMappedObjectWithResourceSelector(commandDetails, commandMappedObject);

        // Boolean.parseBoolean is true only for "true" in any case, so null or any other value
        // counts as not found and the command goes on to define the object.
        String objectExist =
            planningContext.context.resolve(commandMappedObject.getVariableName() + "._found");
        if (Boolean.parseBoolean(objectExist)) {
          // found, so no need to define object
          return false;
        }
      } else if (commandMappedObject.getCommandMappedObjectType() == CommandMappedObjectType.SEARCH
          && commandMappedObject.getResourceSelector().getType() == ResourceSelectorType.CONTINUE) {
        TabularWorkflowExecutionPlannerValidator
            .validateCommandMappedObjectWithResourceSelector(commandDetails, commandMappedObject);
        String objectExist =
            planningContext.context.resolve(commandMappedObject.getVariableName() + "._found");
        // A search that continues on not found skips the command whenever the flag is anything but
        // "true", null included.
        if (!Boolean.parseBoolean(objectExist)) {
          // not found, so no need to execute command
          return false;
        }
      }
    }

    // The command's own condition is only validated and resolved once every mapped object has let
    // execution proceed.
    TabularWorkflowExecutionPlannerValidator.validateExecutionCondition(commandDetails);
    return this.resolveExecutionCondition(commandDetails.getExecutionCondition(), planningContext);
  }

  @Override
  public boolean shouldExecuteResourceSelector(ResourceSelector resourceSelector,
                                               PlanningContext planningContext) {
    ExecutionCondition executionCondition = resourceSelector.getExecutionCondition();
    // Existence conditions are rejected here before anything is resolved; only always and
    // expression conditions reach resolveExecutionCondition.
    if (executionCondition instanceof ExistenceCondition) {
      throw new PlannerException("Resource selector is not properly configured.");
    }

    return resolveExecutionCondition(executionCondition, planningContext);
  }

  @Override
  public boolean shouldExecuteRow(TabularWorkflow workflow, Row row,
                                  PlanningContext planningContext) {
    try {
      TabularWorkflowExecutionPlannerValidator.validateExecutionCondition(row);
      return resolveExecutionCondition(row.getExecutionCondition(), planningContext);
    } catch (RuntimeException e) {
      // Only the message is passed on, together with the row index, so a PlannerException thrown
      // while resolving is rewrapped with the EXECUTION_CONDITION location.
      throw new PlannerException(e.getMessage(),
          TabularWorkflowExecutionPlannerUtils.getRowIndexInWorkflow(workflow, row),
          PlannerException.RowLocationType.EXECUTION_CONDITION);
    }
  }

  @Override
  public boolean shouldExecuteApprovalPoint(WorkflowCommand workflowCommand,
                                            PlanningContext planningContext) {
    try {
      TabularWorkflowExecutionPlannerValidator.validateExecutionCondition(workflowCommand);
      return resolveExecutionCondition(workflowCommand.getBreakpointCondition(),
          planningContext);
    } catch (RuntimeException e) {
      // As with rows, only the message survives, tagged as a BREAKPOINT and with the command alias
      // as its value string.
      throw new PlannerException(e.getMessage(), PlannerException.ValueType.BREAKPOINT,
          workflowCommand.getCommandAlias());
    }
  }

  /**
   * Resolve the execution condition of a command, row or approval point.
   *
   * @param executionCondition the execution condition to resolve
   * @param planningContext the context to use in order to resolve the execution condition
   * @return true if the command should be executed; false otherwise
   */
  private boolean resolveExecutionCondition(ExecutionCondition executionCondition,
                                            PlanningContext planningContext) {
    // A null condition fails every instanceof test and falls through to the
    // UnsupportedOperationException.
    if (executionCondition instanceof AlwaysCondition) {
      return true;
    } else if (executionCondition instanceof ExistenceCondition) {
      boolean found;
      ExistenceCondition existenceCondition = (ExistenceCondition) executionCondition;
      try {
        found = Boolean.valueOf(planningContext.context
            .resolve(existenceCondition.getVariableName() + "._found"));
      } catch (SyntaxException se) {
        // matches() needs the whole message to fit; for example "Illegal expression: vol._found"
        // gives group(1) "vol" and the message "Variable 'vol' was not found." Any other
        // SyntaxException is rethrown unchanged.
        Matcher matcher = EXISTENCE_CONDITION_ERROR_MESSAGE_PATTERN.matcher(se.getMessage());
        if (matcher.matches()) {
          StringBuilder sb = new StringBuilder();
          sb.append("Failed to evaluate the execution condition. ");
          sb.append("Variable ");
          sb.append("'");
          sb.append(matcher.group(1));
          sb.append("'");
          sb.append(" was not found.");
          throw new PlannerException(sb.toString());
        }
        throw se;
      }
      // isExist true runs only when the variable was found; false runs only when it was not.
      if (existenceCondition.isExist()) {
        return found;
      } else {
        return !found;
      }
    } else if (executionCondition instanceof ExpressionCondition) {
      return resolveExpressionCondition(planningContext,
          (ExpressionCondition) executionCondition);
    } else {
      throw new UnsupportedOperationException();
    }
  }

  private boolean resolveExpressionCondition(PlanningContext planningContext,
      ExpressionCondition expressionCondition) {
    String resolvedValue = null;
    try {
      // On a ContextException, throwExpressionException always throws, so the null resolvedValue
      // is never tested below.
      resolvedValue = planningContext.context.resolve(expressionCondition.getExpression());
    } catch (ContextException e) {
      this.throwExpressionException(expressionCondition, e, false);
    }

    // "true" and "false" are accepted in any case; anything else, such as null, "1" or "yes", ends
    // in the "to a boolean." error.
    if (Boolean.valueOf(resolvedValue)) {
      return true;
    } else if ("false".equalsIgnoreCase(resolvedValue)) {
      return false;
    } else {
      return this.throwExpressionException(expressionCondition, null, true);
    }
  }

  /**
   * Declared to return boolean so callers can write it in a return statement; it never returns
   * normally. The cause's message is appended only when a cause is given.
   */
  private boolean throwExpressionException(ExpressionCondition expressionCondition,
      Throwable cause, boolean toBooleanEval) {
    StringBuilder errorMessage = new StringBuilder()
        .append("Failed to evaluate the conditional execution expression ")
        .append("'").append(expressionCondition.getExpression()).append("'")
        .append(toBooleanEval ? " to a boolean. " : ". ")
        .append(cause == null ? "" : cause.getMessage());
    throw new PlannerException(errorMessage.toString());
  }
}
