package com.soltevo.wfa.engine.exec;

import com.soltevo.wfa.common.IgnoreLogging;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;

import java.util.Map;

import javax.ejb.Local;

/**
 * Interface definition for classes which generate a plan for execution of the child workflow.
 */
@Local
public interface ModularWorkflowExecutionPlanner {

  /**
   * Plans a child workflow from its user inputs and reservation simulation type; the inputs map is
   * marked IgnoreLogging.
   */
  public WorkflowExecutionResult planChildWorkflow(TabularWorkflow workflow,
      @IgnoreLogging Map<String, String> userInputs,
      ReservationSimulationType reservationSimulationType,
      boolean enableElementExistenceValidation);
}
