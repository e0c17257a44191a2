package com.soltevo.wfa.engine.job;

import com.soltevo.wfa.common.service.WfaService;

import javax.ejb.Local;

/**
 * The Wait Command Sampler Bean is responsible for handling Workflow steps requiring
 * interruptions and sampling within the execution.
 * COMMAND_SAMPLING_TIMER - identifies the interval for sampling the running state of any wait command included in a workflow step
 * COMMAND_TIMEOUT_TIMER - identifies the timeout interval in which the sampling of a wait command included in workflow step should be terminated
 */
@Local
public interface WorkflowCommandSampler extends WfaService {

    /**
     * Schedules timers for the sampling of the wait commands and timeout interval for its termination
     */
    void sample(WorkflowJob job, int jobExecutionId, int workflowExecutionResultId);

}
