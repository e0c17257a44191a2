/*
 * Local EJB contract that plans one command-mapped object into a PlanningContext, passing on the
 * reservation simulation mode and the element-existence validation flag.
 */
package com.soltevo.wfa.engine.exec;

import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;

import javax.ejb.Local;

@Local
public interface CommandMappedObjectEvaluator {
    void evaluate(PlanningContext planningContext, CommandMappedObject commandMappedObject, ReservationSimulationType reservationSimulationType,
            boolean enableElementExistenceValidation);
}
