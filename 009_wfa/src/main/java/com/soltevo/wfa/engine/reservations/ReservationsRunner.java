package com.soltevo.wfa.engine.reservations;

import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.engine.job.WorkflowJobExecution;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.util.SqlShell;

import java.util.List;
import java.util.Map;

import javax.ejb.Local;

/**
 * Reservations runner interface
 */
@Local
public interface ReservationsRunner{

    /**
     * Simulates the existing reservations.
     *
     * @param sqlShell
     *            the sql shell instance to use
     * @param skipAlreadyVerified
     *            whether reservations already verified are skipped
     * @return the reservations that were simulated
     */
    List<Reservation> simulateReservations(SqlShell sqlShell, boolean skipAlreadyVerified);

    /**
     * Simulates the reservation of the given command with the given
     * parameters.
     *
     * @param sqlShell
     *            the sql shell instance to use
     * @param cmd
     *            the command to create the reservation for
     * @param params
     *            the parameters to use for the reservation
     */
    void simulateReservation(
            SqlShell sqlShell,
            CommandDefinition cmd,
            Map<String, String> params);

    /**
     * Creates the reservations for a given workflow execution.
     *
     * @param wfJobExecution
     *            the job execution we want to create the reservation based on.
     * @param commands
     *            the workflow commands we want to create the reservation for.
     * @return a list of reservations for the commands.
     */
    List<Reservation> createNewReservations(
            WorkflowJobExecution wfJobExecution,
            WorkflowExecutionResult commands);

    /**
     * Create a reservation procedure from the workflow command
     *
     * @param cmdDef
     *            - command definition.
     */
    void createReservationProcedure(
            CommandDefinition cmdDef);

    /**
     * Evaluates the reservation script of a command.
     *
     * @param cmdDefinition
     *            - the definition of the command to evaluate the reservation
     *            for.
     * @param paramValues
     *            - the parameter values of the command.
     * @return the evaluated reservation for the given command.
     */
    String evaluateReservationStringRepresentation(CommandDefinition cmdDefinition,
            Map<String, String> paramValues);
}
