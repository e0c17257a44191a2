/*
 * Checks whether rows and resource selectors are kept or skipped by their execution conditions.
 * Each check builds a one-row workflow with the constant LIMIT set to 5 and a fresh planning
 * context, so conditions see only that constant. Conditions that cannot be evaluated must surface
 * as PlannerException.
 */
package com.soltevo.wfa.engine.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.wfa.engine.workflow.WorkflowConstant;
import com.soltevo.wfa.engine.workflow.simple.AlwaysCondition;
import com.soltevo.wfa.engine.workflow.simple.ExistenceCondition;
import com.soltevo.wfa.engine.workflow.simple.ExpressionCondition;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelector;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;

import org.junit.jupiter.api.Test;

class ExecutionConditionEvaluatorTest {

    private final ExecutionConditionEvaluatorImpl evaluator = new ExecutionConditionEvaluatorImpl();

    private TabularWorkflow workflowWithRow(Row row) {
        TabularWorkflow workflow = new TabularWorkflow("wf", "");
        workflow.getWorkflowConstants().add(new WorkflowConstant("LIMIT", "5", null));
        workflow.getRows().add(row);
        return workflow;
    }

    /**
     * Builds a new workflow and context on each call, so one Row can be reused while its condition
     * changes.
     */
    private boolean rowRuns(Row row) {
        TabularWorkflow workflow = workflowWithRow(row);
        return evaluator.shouldExecuteRow(workflow, row, PlanningTestSupport.planningContext(workflow));
    }

    @Test
    void expressionConditionsDecideOnWorkflowConstants() {
        Row row = new Row();
        assertTrue(rowRuns(row), "a new row always runs");
        // With LIMIT at 5, "LIMIT > 2" is true and "LIMIT > 9" is false.
        row.setExecutionCondition(new ExpressionCondition("LIMIT > 2"));
        assertTrue(rowRuns(row));
        row.setExecutionCondition(new ExpressionCondition("LIMIT > 9"));
        assertFalse(rowRuns(row));
        row.setExecutionCondition(new AlwaysCondition());
        assertTrue(rowRuns(row));
    }

    @Test
    void aConditionThatIsNoBooleanOrMissesItsVariableFailsThePlanning() {
        Row row = new Row();
        // A string literal does not evaluate to a boolean, which fails the planning instead of
        // counting as false.
        row.setExecutionCondition(new ExpressionCondition("'yes'"));
        PlannerException notBoolean = assertThrows(PlannerException.class, () -> rowRuns(row));
        assertTrue(notBoolean.getMessage().contains("to a boolean"), notBoolean.getMessage());

        // The planning context starts with no variable definers, so no variable named volume
        // exists, and the error message names it.
        row.setExecutionCondition(new ExistenceCondition("volume", true));
        PlannerException notFound = assertThrows(PlannerException.class, () -> rowRuns(row));
        assertEquals("Failed to evaluate the execution condition. Variable 'volume' was not found.", notFound.getMessage());

        // An empty variable name fails as well.
        row.setExecutionCondition(new ExistenceCondition("", true));
        assertThrows(PlannerException.class, () -> rowRuns(row));
    }

    @Test
    void resourceSelectorsRefuseExistenceConditions() {
        TabularWorkflow workflow = workflowWithRow(new Row());
        ResourceSelector resourceSelector = new ResourceSelector();
        resourceSelector.setExecutionCondition(new ExpressionCondition("LIMIT == 5"));
        assertTrue(evaluator.shouldExecuteResourceSelector(resourceSelector, PlanningTestSupport.planningContext(workflow)));
        // The expression condition above was true (5 == 5), but an existence condition on a
        // selector throws.
        resourceSelector.setExecutionCondition(new ExistenceCondition("volume", false));
        assertThrows(PlannerException.class,
                () -> evaluator.shouldExecuteResourceSelector(resourceSelector, PlanningTestSupport.planningContext(workflow)));
    }
}
