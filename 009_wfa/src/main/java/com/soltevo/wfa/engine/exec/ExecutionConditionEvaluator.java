/*
 * Local EJB contract that decides, against a PlanningContext, whether a command, a resource
 * selector, a tabular-workflow row or an approval point should run.
 */
package com.soltevo.wfa.engine.exec;

import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelector;
import com.soltevo.wfa.engine.workflow.simple.WorkflowCommand;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;

import javax.ejb.Local;

/**
 * DESCRIPTION: Workflow execution condition evaluator. Evaluates workflow condition expressions during workflow execution.
 */
@Local
public interface ExecutionConditionEvaluator {

    boolean shouldExecute(CommandDetails commandDetails, PlanningContext planningContext);
    /**
     * CommandMappedObjectEvaluatorImpl calls this before evaluating a ResourceSelectorValue; false
     * leaves that property unset.
     */
    boolean shouldExecuteResourceSelector(ResourceSelector resourceSelector, PlanningContext planningContext);
    boolean shouldExecuteRow(TabularWorkflow workflow, Row row, PlanningContext planningContext);
    boolean shouldExecuteApprovalPoint(WorkflowCommand workflowCommand, PlanningContext planningContext);
}
