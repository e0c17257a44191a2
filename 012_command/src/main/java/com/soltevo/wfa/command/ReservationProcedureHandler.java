package com.soltevo.wfa.command;

import com.soltevo.wfa.command.model.CommandDefinition;

import javax.ejb.Local;

/**
 * Keeps the stored procedure wfa.reservation_&lt;uuid&gt; of each command. The procedure runs the
 * command's reservation script; its arguments are the command's parameters in
 * ParameterDefinitionComparator order.
 */
@Local
public interface ReservationProcedureHandler {

    /**
     * Creates the command's procedure, replacing any earlier one.
     */
    void createReservationProcedure(CommandDefinition commandDefinition);

    void dropReservationProcedure(CommandDefinition commandDefinition);
}
