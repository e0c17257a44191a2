package com.soltevo.wfa.engine.exec;

/**
 * Represents the reservation simulation type applied during planning.
 */
public enum ReservationSimulationType {
    SIMULATE_RESERVATIONS_TRUE,
    SIMULATE_RESERVATIONS_FALSE,
    /**
     * Sent to command mapped object evaluation in place of SIMULATE_RESERVATIONS_TRUE.
     */
    INITIAL_RESERVATIONS_ALREADY_SIMULATED;
    
    
}
