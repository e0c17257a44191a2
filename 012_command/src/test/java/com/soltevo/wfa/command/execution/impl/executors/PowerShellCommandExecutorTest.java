/*
 * Tests that a PowerShell command fails with one exact message, both when it is run and when its
 * parameters are read, if the powershell found on the PATH reports that PowerShell is absent. The
 * test first points the server home and temp system properties into a JUnit temporary directory.
 * It then builds a command with one PowerShell implementation and calls the executor twice.
 */
package com.soltevo.wfa.command.execution.impl.executors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandImplementation;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.ScriptLanguage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs PowerShell commands as the server does, through the script handler and the "powershell" on
 * the PATH, here the stand-in of stubs/ (the pom puts it on the PATH).
 */
class PowerShellCommandExecutorTest {

    /**
     * Compared in full with each exception message, so any change to the reported wording breaks
     * both assertions.
     */
    private static final String ABSENT = "PowerShell is not available on this host: PowerShell commands cannot run here.";

    @Test
    void runningOrReadingTheParametersOfACommandReportsTheInterpretersErrorRecord(@TempDir Path installation) throws Exception {
        // The temp directory is created under the home's standalone/tmp before the property is
        // set, so both properties name existing directories inside the JUnit temporary directory.
        Path home = Files.createDirectories(installation.resolve("wildfly"));
        System.setProperty("jboss.home.dir", home.toString());
        System.setProperty("jboss.server.temp.dir", Files.createDirectories(home.resolve("standalone/tmp")).toString());
        CommandImplementation implementation = new CommandImplementation();
        implementation.setCommandLanguage(ScriptLanguage.POWER_SHELL);
        implementation.setCommand("param([string]$VolumeName)\nGet-WfaLogger -Info -Message $VolumeName");
        // The null and empty arguments give the command no parameters or return values of its own;
        // only the one PowerShell implementation holds the script.
        CommandDefinition command = new CommandDefinition("Create volume", null, new HashSet<>(), new HashSet<>(),
                new HashSet<>(Arrays.asList(implementation)));
        PowerShellCommandExecutor executor = new PowerShellCommandExecutor();

        // execute gets an empty parameter map; both calls must throw WfaException, and only the
        // message is checked beyond that type.
        assertEquals(ABSENT, assertThrows(WfaException.class,
                () -> executor.execute(command, new HashMap<>(), null, ScriptLanguage.POWER_SHELL)).getMessage());
        assertEquals(ABSENT, assertThrows(WfaException.class, () -> executor.getCommandParameters(command)).getMessage());
    }
}
