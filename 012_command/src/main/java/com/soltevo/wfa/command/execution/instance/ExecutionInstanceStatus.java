package com.soltevo.wfa.command.execution.instance;

/**
 * The possible states of execution instance.
 */
public enum ExecutionInstanceStatus {
    /**
     * The DAO sets IN_PROGRESS on job reuse, COMPLETED on close and EXPIRED on expire.
     */
    IN_PROGRESS,
    COMPLETED,
    EXPIRED,
    FAILED,
    SKIPPED;
}
