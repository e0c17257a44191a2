package com.soltevo.wfa.job.model;

/**
 * Represents schedule association status.
 */
public enum ScheduleAssociationStatus {
    /**
     * Schedule association is in active state.
     */
    ACTIVE,
    /**
     * Schedule association is in the suspended state.
     */
    SUSPENDED
}
