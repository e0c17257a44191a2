/*
 * Runs real Perl scripts through PerlCommandExecutor and the interpreter of this machine. One test
 * checks that arguments arrive unchanged and that some output lines come back as values. Another
 * checks that a script dying with a message makes the call throw a WfaException that carries the
 * message. A third checks that a credential check runs the remote system type's script with the
 * merged protocol details. The class setup builds a temporary installation holding the wrapper
 * script and points the jboss home and temp-dir properties at it.
 */
package com.soltevo.wfa.command.execution.impl.executors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.wfa.command.model.CommandCredential;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandImplementation;
import com.soltevo.wfa.command.model.CommandParameterType;
import com.soltevo.wfa.command.model.ConnectionProtocol;
import com.soltevo.wfa.command.model.ConnectionProtocolDetail;
import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.command.model.Protocol;
import com.soltevo.wfa.command.model.ProtocolDetail;
import com.soltevo.wfa.command.model.RemoteSystemType;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.ScriptLanguage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Perl commands as the server does: through the script handler, the shipped WFAWrapper.pl and
 * the perl interpreter of this machine.
 */
class PerlCommandExecutorTest {

    @TempDir
    static Path installation;

    @BeforeAll
    static void installWrapper() throws Exception {
        Path home = Files.createDirectories(installation.resolve("wildfly"));
        Path perl = Files.createDirectories(installation.resolve("perl"));
        // The wrapper is read from src/main/perl relative to the working directory, so the tests
        // must run from the module directory.
        Files.copy(Paths.get("src/main/perl/WFAWrapper.pl"), perl.resolve("WFAWrapper.pl"));
        // These system properties apply to the whole JVM, so they stay set for any later test in
        // the same run.
        System.setProperty("jboss.home.dir", home.toString());
        System.setProperty("jboss.server.temp.dir", Files.createDirectories(home.resolve("standalone/tmp")).toString());
    }

    private static CommandDefinition perlCommand(String script, ParameterDefinition... parameters) {
        CommandImplementation implementation = new CommandImplementation();
        implementation.setCommandLanguage(ScriptLanguage.PERL);
        implementation.setCommand(script);
        // The script becomes the command's only implementation, in Perl. The parameters go into a
        // HashSet, which keeps one per name.
        return new CommandDefinition("Create volume", null, new HashSet<>(Arrays.asList(parameters)), new HashSet<>(),
                new HashSet<>(Arrays.asList(implementation)));
    }

    @Test
    void argumentsReachTheScriptIntactAndItsOutputLinesBecomeReturnValues() {
        CommandDefinition command = perlCommand(
                "use Getopt::Long; my ($name, $comment, $secret);\n"
                        + "GetOptions('VolumeName=s' => \\$name, 'Comment=s' => \\$comment, 'Password=s' => \\$secret);\n"
                        + "print \"Name $name\\n\"; print \"Length \" . length($comment) . \"\\n\";\n"
                        + "print \"Same \" . ($comment eq q{it's \"new\" $HOME;} ? 1 : 0) . \"\\n\"; print \"Secret $secret\\n\";\n"
                        + "print \"not a return value\\n\";\n",
                new ParameterDefinition("VolumeName", null, true, CommandParameterType.String, null, null),
                new ParameterDefinition("Comment", null, false, CommandParameterType.String, null, null),
                new ParameterDefinition("Password", null, false, CommandParameterType.Password, null, null));
        Map<String, String> arguments = new HashMap<>();
        arguments.put("VolumeName", "vol_1");
        // The comment mixes a single quote, double quotes, a dollar sign and a semicolon. The
        // script compares it with q{}, which does no interpolation, so any change made on the way
        // to the script fails the check.
        arguments.put("Comment", "it's \"new\" $HOME;");
        arguments.put("Password", "s3cret");
        // This argument has no parameter definition; the size check below shows it adds no
        // returned value.
        arguments.put("Unused", "");

        Map<String, String> returned = new PerlCommandExecutor().execute(command, arguments, null, ScriptLanguage.PERL);

        assertEquals("vol_1", returned.get("Name"));
        assertEquals("1", returned.get("Same"));
        assertEquals("s3cret", returned.get("Secret"));
        // The four values are Name, Length, Same and Secret. The line "not a return value" adds
        // none.
        assertEquals(4, returned.size());
    }

    @Test
    void whatTheScriptWritesToStderrFailsTheCommand() {
        WfaException failure = assertThrows(WfaException.class, () -> new PerlCommandExecutor()
                .execute(perlCommand("print \"Done 1\\n\"; die \"Volume exists\\n\";"), new HashMap<>(), null, ScriptLanguage.PERL));
        assertTrue(failure.getMessage().contains("Volume exists"), failure.getMessage());
    }

    @Test
    void aCredentialTestRunsTheConnectivityScriptWithTheMergedProtocolDetails() {
        // The check passes only if the user name and password arrive unchanged, the protocols come
        // in the type's order HTTPS then HTTP, HTTPS has the credential's port 8443 while HTTP
        // keeps 80, and the timeout is 60.
        RemoteSystemType ontap = new RemoteSystemType("ONTAP", ConnectionProtocol.HttpsToHttp, Arrays.asList(
                new ProtocolDetail(Protocol.HTTPS, 443, 60), new ProtocolDetail(Protocol.HTTP, 80, 60)),
                "die \"refused\\n\" unless $UserName eq 'admin' && $Password eq q{p'w}\n"
                        + "  && \"@Protocol\" eq 'HTTPS HTTP' && \"@Port\" eq '8443 80' && $Timeout == 60;\n");
        // The password contains a single quote, so it also tests how the value is quoted on its
        // way to the script.
        CommandCredential credential = new CommandCredential(ontap, "10.0.0.1", "admin", "p'w");
        credential.getConnectionProtocolDetails().add(new ConnectionProtocolDetail(Protocol.HTTPS, 8443, 60));

        new PerlCommandExecutor().validateCommandCredential(credential);

        // Changing only the password makes the same script die with "refused", and the thrown
        // exception must carry that text.
        credential.setPassword("wrong");
        WfaException failure = assertThrows(WfaException.class, () -> new PerlCommandExecutor().validateCommandCredential(credential));
        assertTrue(failure.getMessage().contains("refused"), failure.getMessage());
    }
}
