/*
 * Resolves expressions of a tabular workflow against the variable registry in
 * planningContext.context and turns evaluation failures into PlannerException. Loop variables of a
 * row can be registered with their initial values and later recomputed from their expressions;
 * return parameters and workflow constants are resolved into the WorkflowExecutionResult. Every
 * method reads or writes the same context, so the order in which they are called decides which
 * values each expression sees. Row-related errors carry the 1-based row index from
 * TabularWorkflowExecutionPlannerUtils.getRowIndexInWorkflow, and return parameter errors carry
 * the parameter name.
 */
package com.soltevo.wfa.engine.exec;

import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.engine.context.ContextException;
import com.soltevo.wfa.engine.context.SyntaxException;
import com.soltevo.wfa.engine.context.UndefinedVarOrUserInputException;
import com.soltevo.wfa.engine.context.ValueNotSetException;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.engine.workflow.ReturnParameter;
import com.soltevo.wfa.engine.workflow.WorkflowConstant;
import com.soltevo.wfa.engine.workflow.table.LoopVariable;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.RowLoopInfo;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;

import java.util.List;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Static utility methods that help {@link TabularWorkflowExecutionPlanner}
 * handle resolver tasks such as validating the expressions or generating
 * output values.
 * 
 */
public class TabularWorkflowExecutionPlannerResolverUtils {

    /**
     * Resolves each loop variable's expression in order and registers the result under the
     * variable's name before the next expression is resolved, so the registrations made here
     * accumulate in the shared context.
     */
    public static void evaluateLoopInfoVariables(TabularWorkflow tabularWorkflow, Row row, PlanningContext planningContext) {
        for (LoopVariable loopVariable : row.getRowLoopInfo().getLoopVariables()) {
            String resolvedExpression;
            try {
                resolvedExpression = planningContext.context.resolve(loopVariable.getExpression());
            } catch (RuntimeException e) {
                // Any runtime failure during resolution is reported as a PlannerException with the
                // row index and the LOOP_VARIABLE location. The caught exception is not attached,
                // so only this message reaches the caller.
                throw new PlannerException("The expression '" + loopVariable.getExpression() + "', "
                        + "which is used to define the loop variable '"
                                + loopVariable.getName() + "' could not be evaluated.",
                        TabularWorkflowExecutionPlannerUtils.getRowIndexInWorkflow(tabularWorkflow, row),
                        PlannerException.RowLocationType.LOOP_VARIABLE);
            }
            
            // Results that are not numbers are wrapped in single quotes before registering. For
            // example, "abc" is stored as 'abc', while "3" or "2.5" are stored bare.
            if (!NumberUtils.isNumber(resolvedExpression)) {
                resolvedExpression = '\'' + resolvedExpression + '\'';
            }
            planningContext.context.register(loopVariable.getName(), resolvedExpression);
        }
    }

    /**
     * Registers each loop variable's initial value exactly as defined, without resolving or
     * quoting it, unlike evaluateLoopInfoVariables.
     */
    public static void registerLoopInfoVariablesInitialValue(RowLoopInfo rowLoopInfo, PlanningContext planningContext, 
            TabularWorkflow tabularWorkflow, Row row) {
        for (LoopVariable loopVariable : rowLoopInfo.getLoopVariables()) {
            try {
                planningContext.context.register(loopVariable.getName(), loopVariable.getInitialValue());
            } catch (ContextException ignored) {
                // A ContextException from register is reported against the row's loop variable
                // definition.
                throw new PlannerException(
                        "Error in setting the variable '"
                                + loopVariable.getName()
                                + "'. Check the initial value definition.",
                        TabularWorkflowExecutionPlannerUtils.getRowIndexInWorkflow(tabularWorkflow, row),
                        PlannerException.RowLocationType.LOOP_VARIABLE);
            }
        }
    }

    /**
     * For each return parameter, resolves its value expression and stores it in the result's
     * return parameter map. The key is the parameter name, or the value expression itself when the
     * name is empty. An unset value or an undefined variable or user input yields an empty string
     * instead of an error.
     */
    public static void evaluateReturnedParameters(TabularWorkflow tabularWorkflow,
            WorkflowExecutionResult workflowExecutionResult, PlanningContext planningContext, WorkflowMonitoringDao workflowMonitoringDao) {
        List<ReturnParameter> returnParameters = tabularWorkflow.getReturnParameters();
        for (ReturnParameter returnParameter : returnParameters) {
            try {
                String resolvedParameter = planningContext.context.resolve(returnParameter.getValue());
                workflowExecutionResult.getReturnParameters().put(returnParameter.getName().isEmpty() ? returnParameter.getValue() : returnParameter.getName(), resolvedParameter);
            } catch (SyntaxException e) {
                // A syntax error that wraps a ValueNotSetException means the referenced value was
                // never set, so the parameter is recorded as an empty string and evaluation moves
                // on to the next one.
                ValueNotSetException valueNotSetException = (ValueNotSetException) ExceptionUtils.getEncapsulatedException(e, new Class[]{ValueNotSetException.class});
                if (null != valueNotSetException) {
                    workflowExecutionResult.getReturnParameters().put(returnParameter.getName().isEmpty() ? returnParameter.getValue() : returnParameter.getName(), "");
                    continue;
                } else {
                    // Any other syntax error marks the result as having reached return parameter
                    // evaluation. The result is persisted only when it has a positive execution
                    // id, and then the planning error is thrown.
                    workflowExecutionResult.setGotToEvaluateReturnParameters(true);
                    int workflowExecutionId = workflowExecutionResult.getWorkflowExecutionId();
                    if (workflowExecutionId > 0) {
                        workflowMonitoringDao.updateWorkflowExecutionResult(workflowExecutionResult);
                    }
                    throw new PlannerException("Failed to evaluate workflow return parameter value '"
                            + returnParameter.getValue() + "'", PlannerException.ValueType.RETURN_PARAMETER, returnParameter.getName());
                }
            } catch (UndefinedVarOrUserInputException e) {
                // Handled like an unset value, so the parameter is recorded as an empty string
                // instead of stopping the evaluation.
                workflowExecutionResult.getReturnParameters().put(returnParameter.getName().isEmpty() ? returnParameter.getValue() : returnParameter.getName(), "");
            } catch (RuntimeException e) {
                // Any remaining runtime failure is rethrown with its message, tagged as a return
                // parameter error for this parameter name.
                throw new PlannerException(e.getMessage(), PlannerException.ValueType.RETURN_PARAMETER, returnParameter.getName());
            }
        }
    }

    /**
     * Copies each workflow constant whose name is registered in the context into the result,
     * storing the value resolved from that name. Constants that are not registered are skipped
     * silently.
     */
    public static void addWorkflowConstantsToWorkflowExecutionResult(TabularWorkflow tabularWorkflow,
            WorkflowExecutionResult workflowExecutionResult, PlanningContext planningContext) {
        for (WorkflowConstant workflowConstant : tabularWorkflow.getWorkflowConstants()) {
            if (planningContext.context.isRegistered(workflowConstant.getName())) {
                workflowExecutionResult.getWorkflowConstants().put(workflowConstant.getName(),
                        planningContext.context.resolve(workflowConstant.getName()));
            }
        }
    }
}
