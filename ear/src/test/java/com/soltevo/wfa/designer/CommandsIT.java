package com.soltevo.wfa.designer;

import static com.soltevo.wfa.designer.Designer.SUFFIX;
import static com.soltevo.wfa.designer.Designer.call;
import static com.soltevo.wfa.designer.Designer.field;
import static com.soltevo.wfa.designer.Designer.quote;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.wfa.WfaServer.Answer;

import org.junit.jupiter.api.Test;

/** Commands through /rest/commands: a Perl command is saved, run, and logs through the call-back API (WFAUtil.pm). */
class CommandsIT {

    static final String SCRIPT = "use strict;\nuse Getopt::Long;\nuse WFAUtil;\nmy $VolumeName;\n"
            + "GetOptions('VolumeName=s' => \\$VolumeName) or die \"Invalid options\\n\";\n"
            + "WFAUtil->new()->sendLog('INFO', \"Creating volume $VolumeName\");\nprint \"CreatedVolume $VolumeName\\n\";\n";

    static String command(String name, String language, String script) {
        return "{\"name\":" + quote(name) + ",\"version\":{\"major\":1,\"minor\":0,\"revision\":0},"
                + "\"stringRepresentation\":\"VolumeName\",\"certification\":\"NONE\",\"type\":\"STANDARD\",\"timeoutInSeconds\":60,"
                + "\"parameter-definitions\":[{\"name\":\"VolumeName\",\"type\":\"String\",\"mandatory\":true}],"
                + "\"parameter-mappings\":[{\"objectName\":\"VolumeName\",\"parameterName\":\"VolumeName\"}],"
                + "\"command-implementations\":[{\"command\":" + quote(script) + ",\"commandLanguage\":\"" + language + "\"}]}";
    }

    static String execute(String command, String language) throws Exception {
        Answer answer = call("POST", "/commands/execute_command", "{\"commandDefinition\":" + command
                + ",\"parameters\":[{\"key\":\"VolumeName\",\"value\":\"vol_" + SUFFIX + "\"}],\"scriptLanguage\":\"" + language + "\"}");
        assertEquals(200, answer.status, answer.body);
        return answer.body;
    }

    @Test
    void aPerlCommandIsSavedRunsAndLogsThroughTheCallBackApi() throws Exception {
        String name = "it_command_" + SUFFIX;
        String command = command(name, "PERL", SCRIPT);
        assertEquals(201, call("POST", "/commands", command).status);
        String uuid = field(call("GET", "/commands", null).body, name, "uuid");
        assertTrue(call("GET", "/commands/" + uuid, null).body.contains("Creating volume"));
        assertTrue(call("GET", "/commands/command_header", null).body.contains(quote(name)));
        assertEquals("PERL", call("POST", "/commands/preferred_language", command).body);
        assertTrue(call("GET", "/commands/" + uuid + "/clone", null).body.contains(quote(name + " - copy")));

        String log = execute(command, "PERL");
        assertTrue(log.contains("INFO  [" + name + "] Creating volume vol_" + SUFFIX), log);
        assertTrue(log.contains("Command completed"), log);

        // a syntax error fails the run, and the log says where; PowerShell is absent here
        String broken = execute(command(name + "_broken", "PERL", "my $x = ;\n"), "PERL");
        assertTrue(broken.contains("ERROR") && broken.contains("syntax error at"), broken);
        String powerShell = execute(command(name + "_ps", "POWER_SHELL", "Write-Output 1"), "POWER_SHELL");
        assertTrue(powerShell.contains("PowerShell is not available on this host"), powerShell);
        assertEquals(500, call("POST", "/commands/validate_command", command(name, "PERL", " ")).status);

        Answer lock = call("PUT", "/commands/" + uuid + "/lock", null);
        assertTrue(lock.status == 500 && lock.body.contains("Missing license"), lock.body);
        assertEquals(200, call("DELETE", "/commands/" + uuid, null).status);
        assertEquals(404, call("DELETE", "/commands/" + uuid, null).status);
    }
}
