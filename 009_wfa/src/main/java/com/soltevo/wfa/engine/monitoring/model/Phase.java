package com.soltevo.wfa.engine.monitoring.model;

/**
 * The details for a phase in the job execution
 */
public enum Phase {
    /**
     * Workflow execution was placed in the middle of the queue.
     */
    DELAYED_PLANNING,
    /**
     * The pending-planning phase is when the workflow execution is
     * waiting for the next phase - planning.
     */
    PENDING_PLANNING,
    /**
     * The pre-planning phase is when pre-planning conditions are resolved (if any)
     * and when the admission control policies are applied
     */
    PRE_PLANNING_VALIDATION,
    /**
     * The planning phase is when the workflow plan is generated
     * and validated in order to determine if the workflow will have
     * any issues while running on the storage.
     */
    PLANNING,
    /**
     * The pending-execution phase is when the workflow execution is
     * waiting for the next phase - execution.
     */
    PENDING_EXECUTION,
    /**
     * The execution phase is when the commands are executed
     */
    EXECUTION
}
