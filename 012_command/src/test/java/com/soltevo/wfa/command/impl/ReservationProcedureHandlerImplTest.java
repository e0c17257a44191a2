/*
 * Tests the SQL that the reservation procedure handler builds for a command: a drop statement and
 * a create statement for a procedure named after the command's uuid. The create statement is
 * checked first with three typed parameters and a reservation script, then with neither.
 */
package com.soltevo.wfa.command.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandParameterType;
import com.soltevo.wfa.command.model.ParameterDefinition;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ReservationProcedureHandlerImplTest {

    @Test
    void theProcedureTakesTheParametersInNameOrderAndRunsTheReservationScript() {
        Set<ParameterDefinition> parameters = new HashSet<>();
        parameters.add(new ParameterDefinition("VolumeName", null, true, CommandParameterType.String, null, null));
        parameters.add(new ParameterDefinition("Size", null, true, CommandParameterType.Capacity, null, null));
        parameters.add(new ParameterDefinition("Ratio", null, false, CommandParameterType.Double, null, null));
        CommandDefinition command = new CommandDefinition("Create volume", null, parameters, new HashSet<>(), null,
                "INSERT INTO cm_storage.volume(name, size_mb) VALUES (VolumeName, Size)", null, new HashSet<>());
        command.setUuid("4a1b-77");

        // The uuid "4a1b-77" becomes the name suffix "4a1b_77", so each hyphen is expected to turn
        // into an underscore.
        assertEquals("DROP PROCEDURE IF EXISTS wfa.reservation_4a1b_77",
                ReservationProcedureHandlerImpl.getDropStatement(command));
        // Parameters come out sorted by name (Ratio, Size, VolumeName), not in set order, each
        // quoted with backticks. Double is typed DOUBLE, Capacity BIGINT and String TEXT, and the
        // script gets a trailing semicolon inside BEGIN ... END.
        assertEquals("CREATE PROCEDURE wfa.reservation_4a1b_77(IN `Ratio` DOUBLE, IN `Size` BIGINT, IN `VolumeName` TEXT) "
                        + "BEGIN INSERT INTO cm_storage.volume(name, size_mb) VALUES (VolumeName, Size); END",
                ReservationProcedureHandlerImpl.getCreateStatement(command));

        command.setReservationScript(null);
        command.setParameters(new HashSet<>());
        // With no parameters the list is empty parentheses, and with a null script the body is
        // just BEGIN END, with no stray semicolon.
        assertEquals("CREATE PROCEDURE wfa.reservation_4a1b_77() BEGIN END",
                ReservationProcedureHandlerImpl.getCreateStatement(command));
    }
}
