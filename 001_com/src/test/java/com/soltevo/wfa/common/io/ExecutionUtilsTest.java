/*
 * Runs real shell commands through ExecutionUtils. A command returns its standard output, without
 * standard error. A nonzero exit or a program that cannot start raises WfaException, whose message
 * holds the exit code and the error output.
 */
package com.soltevo.wfa.common.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.wfa.common.WfaException;

import org.junit.jupiter.api.Test;

class ExecutionUtilsTest {

    @Test
    void commandLineGivesItsStandardOutput() {
        assertEquals("a b\n", ExecutionUtils.executeCliCommand("echo", new String[] {"a", "b"}));
        // The warning written to standard error is not part of the returned text.
        assertEquals("x\n", ExecutionUtils.executeCliCommand(new String[] {"sh", "-c", "echo x; echo warning >&2"}));
    }

    @Test
    void failingCommandThrowsWithItsErrorOutput() {
        WfaException e = assertThrows(WfaException.class,
                () -> ExecutionUtils.executeCliCommand(new String[] {"sh", "-c", "echo broken >&2; exit 3"}));
        assertTrue(e.getMessage().contains("exit code 3: broken"), e.getMessage());
        // Failing to start the program is reported the same way as a failed exit.
        assertThrows(WfaException.class, () -> ExecutionUtils.executeCliCommand(new String[] {"/no/such/program"}));
    }
}
