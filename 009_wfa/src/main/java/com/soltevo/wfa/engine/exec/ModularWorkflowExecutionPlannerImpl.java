/*
 * Plans a child workflow by passing its workflow, user inputs, reservation simulation type and
 * existence-validation flag straight to the inherited tabular buildExecutionPlan. A child workflow
 * is therefore planned the same way as a top-level workflow.
 */
package com.soltevo.wfa.engine.exec;

import com.soltevo.wfa.common.IgnoreLogging;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;

import java.util.Map;

import javax.ejb.Stateless;

/**
 * Plans the execution of a child workflow by building its execution plan with the tabular
 * workflow planner.
 */
@Stateless
public class ModularWorkflowExecutionPlannerImpl extends TabularWorkflowExecutionPlannerImpl
        implements ModularWorkflowExecutionPlanner {

  /**
   * {@inheritDoc}
   */
  @Override
  public WorkflowExecutionResult planChildWorkflow(TabularWorkflow workflow,
                                                   @IgnoreLogging Map<String, String> userInputs,
                                                   ReservationSimulationType
                                                   reservationSimulationType,
                                                   boolean enableElementExistenceValidation) {
    // The arguments are passed through unchanged; this class adds no state or checks of its own.
    return super.buildExecutionPlan(workflow, userInputs, reservationSimulationType,
            enableElementExistenceValidation);
  }

}
