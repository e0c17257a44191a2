/*
 * Checks, by reflection, the exact CALL statement that ReservationsRunnerImpl builds from a
 * command definition and a map of argument values. One command carries parameters of several
 * types, some with values, one with only a default and one with neither, so a single expected
 * string covers ordering, quoting, escaping, defaults and masking.
 */
package com.soltevo.wfa.engine.reservations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandParameterType;
import com.soltevo.wfa.command.model.ParameterDefinition;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The CALL of a command's reservation procedure, which the planner runs for each pending reservation: arguments by
 * parameter name, as the procedure declares them, literals bare, text quoted, passwords masked.
 */
class ReservationsRunnerTest {

    @Test
    void theCallPassesEachParameterInNameOrderQuotedByItsType() throws Exception {
        CommandDefinition command = new CommandDefinition("Reserve", null, new HashSet<>(Arrays.asList(
                new ParameterDefinition("Size", null, true, CommandParameterType.Capacity, null, null),
                new ParameterDefinition("Name", null, true, CommandParameterType.String, null, null),
                new ParameterDefinition("Ratio", null, false, CommandParameterType.Double, "0.5", null),
                new ParameterDefinition("Owner", null, false, CommandParameterType.String, null, null),
                new ParameterDefinition("Secret", null, false, CommandParameterType.Password, null, null),
                new ParameterDefinition("Mode", null, false, CommandParameterType.Integer, null, null))),
                new HashSet<>(), null, "INSERT INTO inv.host(name) VALUES (Name)", null, new HashSet<>());
        // The hyphens of this id turn into underscores in the procedure name, reservation_4a1b_77.
        command.setUuid("4a1b-77");
        Map<String, String> arguments = new HashMap<>();
        // The spaces are trimmed and the Capacity value goes in bare, as 20.
        arguments.put("Size", " 20 ");
        // In the expected text the single quote is doubled and the backslash is doubled.
        arguments.put("Name", "it's c:\\x");
        arguments.put("Secret", "s3cret");
        // Although Mode is an Integer parameter, this value is not a plain number, and it is
        // expected quoted whole as one text argument.
        arguments.put("Mode", "2; DROP TABLE x");
        // The method is not accessible from the test, so it is looked up by name and parameter
        // types and opened with setAccessible.
        Method call = ReservationsRunnerImpl.class.getDeclaredMethod("generateCallProcedureStatement",
                CommandDefinition.class, Map.class);
        call.setAccessible(true);

        // The arguments follow name order: Mode, Name, Owner, Ratio, Secret, Size. Owner has no
        // value and no default, so it is null; Ratio falls back to its default, 0.5.
        assertEquals("CALL wfa.reservation_4a1b_77('2; DROP TABLE x','it''s c:\\\\x',null,0.5,'******',20)",
                call.invoke(new ReservationsRunnerImpl(), command, arguments));
    }
}
