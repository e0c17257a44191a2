/*
 * Drives the commands REST resource end to end against a running server: a command definition is
 * built as JSON, saved, read back, cloned, run directly through execute_command, then run again
 * inside a one-command workflow job, and finally deleted. The helpers command and execute serve
 * both tests, and every name carries SUFFIX so repeated runs create distinct commands. The second
 * test must save its command before building the workflow, because the workflow embeds the stored
 * definition, and it polls the job until it ends before reading its return parameters.
 */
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

    /**
     * The script reads VolumeName as a --VolumeName option, dies on bad options, sends one INFO
     * line through WFAUtil and prints one line; the second test appends a return-parameter call to
     * this same script.
     */
    static final String SCRIPT = "use strict;\nuse Getopt::Long;\nuse WFAUtil;\nmy $VolumeName;\n"
            + "GetOptions('VolumeName=s' => \\$VolumeName) or die \"Invalid options\\n\";\n"
            + "WFAUtil->new()->sendLog('INFO', \"Creating volume $VolumeName\");\nprint \"CreatedVolume $VolumeName\\n\";\n";

    /**
     * Builds a version 1.0.0 STANDARD command with a 60 second timeout and one mandatory String
     * parameter VolumeName, mapped to the object of the same name; the name and script are
     * embedded as JSON strings through quote.
     */
    static String command(String name, String language, String script) {
        return "{\"name\":" + quote(name) + ",\"version\":{\"major\":1,\"minor\":0,\"revision\":0},"
                + "\"stringRepresentation\":\"VolumeName\",\"certification\":\"NONE\",\"type\":\"STANDARD\",\"timeoutInSeconds\":60,"
                + "\"parameter-definitions\":[{\"name\":\"VolumeName\",\"type\":\"String\",\"mandatory\":true}],"
                + "\"parameter-mappings\":[{\"objectName\":\"VolumeName\",\"parameterName\":\"VolumeName\"}],"
                + "\"command-implementations\":[{\"command\":" + quote(script) + ",\"commandLanguage\":\"" + language + "\"}]}";
    }

    /**
     * Runs the posted definition without saving it, with VolumeName set to vol_ plus SUFFIX;
     * callers read the returned body as the execution log, and any status but 200 fails the test
     * with that body as message.
     */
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
        // 201 means the command was created; its uuid is then found in the list by the command's
        // name.
        assertEquals(201, call("POST", "/commands", command).status);
        String uuid = field(call("GET", "/commands", null).body, name, "uuid");
        assertTrue(call("GET", "/commands/" + uuid, null).body.contains("Creating volume"));
        assertTrue(call("GET", "/commands/command_header", null).body.contains(quote(name)));
        // For a definition whose only implementation is Perl, preferred_language answers PERL.
        assertEquals("PERL", call("POST", "/commands/preferred_language", command).body);
        // A clone carries the source name with " - copy" appended.
        assertTrue(call("GET", "/commands/" + uuid + "/clone", null).body.contains(quote(name + " - copy")));

        String log = execute(command, "PERL");
        assertTrue(log.contains("INFO  [" + name + "] Creating volume vol_" + SUFFIX), log);
        assertTrue(log.contains("Command completed"), log);

        // a syntax error fails the run, and the log says where; PowerShell is absent here
        String broken = execute(command(name + "_broken", "PERL", "my $x = ;\n"), "PERL");
        assertTrue(broken.contains("ERROR") && broken.contains("syntax error at"), broken);
        // A 300-character run of x, made by replacing the NUL characters of a fresh char array;
        // the die message must come back whole, not cut short, in the log.
        String longLine = new String(new char[300]).replace((char) 0, 'x');
        assertTrue(execute(command(name + "_long", "PERL", "die '" + longLine + "';\n"), "PERL").contains(longLine));
        String powerShell = execute(command(name + "_ps", "POWER_SHELL", "Write-Output 1"), "POWER_SHELL");
        assertTrue(powerShell.contains("PowerShell is not available on this host"), powerShell);
        // A script of one blank fails validation with status 500.
        assertEquals(500, call("POST", "/commands/validate_command", command(name, "PERL", " ")).status);

        // Locking needs a license this server lacks, so it answers 500.
        Answer lock = call("PUT", "/commands/" + uuid + "/lock", null);
        assertTrue(lock.status == 500 && lock.body.contains("Missing license"), lock.body);
        assertEquals(200, call("DELETE", "/commands/" + uuid, null).status);
        // The command is gone after the first delete, so the second gives 404.
        assertEquals(404, call("DELETE", "/commands/" + uuid, null).status);
    }

    @Test
    // return parameters belong to workflow jobs: a command run alone has none to add
    void aCommandAddsAReturnParameterToItsWorkflowJob() throws Exception {
        String name = "it_return_" + SUFFIX;
        String script = SCRIPT + "WFAUtil->new()->addReturnParameter('Created', \"created_$VolumeName\");\n";
        // The log of the standalone run carries the call-back's 404 status.
        assertTrue(execute(command(name, "PERL", script), "PERL").contains("returnparameter failed: 404"));
        assertEquals(201, call("POST", "/commands", command(name, "PERL", script)).status);
        // The workflow embeds the definition as stored, read back by uuid, not the one that was
        // posted.
        String command = call("GET", "/commands/" + field(call("GET", "/commands", null).body, name, "uuid"), null).body;
        // Cuts the VolumeName parameter definition out of that JSON, from the last '{' before its
        // name key to the first '}' after it, so this only works while that object holds no nested
        // braces.
        String parameter = command.substring(command.lastIndexOf('{', command.indexOf("\"name\":\"VolumeName\"")),
                command.indexOf('}', command.indexOf("\"name\":\"VolumeName\"")) + 1);
        // A one-row workflow with one user input $Volume and one command alias c, which always
        // runs, aborts on failure and takes VolumeName from $Volume.
        Answer workflow = call("POST", "/workflows", "{\"workflowDetailRepresentation\":{\"name\":\"" + name + "\",\"certification\":"
                + "\"NONE\",\"version\":{\"major\":1,\"minor\":0,\"revision\":0},\"customHttpMethodType\":\"NA\",\"returnParameters\":[],"
                + "\"userInputGroups\":[{\"name\":\"Inputs\",\"userInputs\":[{\"name\":\"$Volume\",\"displayName\":\"Volume\","
                + "\"mandatory\":true,\"userInputType\":{\"type\":\"String\"}}]}],\"workflowCommand\":[{\"commandAlias\":\"c\","
                + "\"commandDefinition\":" + command + "}],\"row\":[{\"executionCondition\":{\"type\":\"Always\"},\"command-detail\":"
                + "[{\"workflowCommandAlias\":\"c\",\"executionCondition_commandDetails\":{\"type\":\"Always\"},\"failureStrategy\":"
                + "\"ABORT\",\"otherParameters\":[{\"parameterDefinition\":" + parameter + ",\"value\":\"$Volume\"}]}]}]}}");
        assertEquals(201, workflow.status, workflow.body);
        // Takes the characters from index 9 up to the next quote as the workflow id, so the answer
        // must open with a 9-character prefix ahead of it.
        String jobs = "/workflows/" + workflow.body.substring(9, workflow.body.indexOf('"', 9)) + "/jobs";
        // The job id is the digits after the leading jobId key of the answer.
        String job = call("POST", jobs, "{\"userInputValues\":[{\"key\":\"Volume\",\"value\":\"v7\"}]}").body
                .replaceAll("^\\{\"jobId\":(\\d+).*", "$1");
        String status = "";
        // Polls once a second for at most 60 tries, stopping as soon as the job reads COMPLETED or
        // FAILED; the sleep sits in the update clause, so it also follows the last call.
        for (int i = 0; i < 60 && !status.contains("\"COMPLETED\"") && !status.contains("\"FAILED\""); i++, Thread.sleep(1000)) {
            status = call("GET", jobs + "/" + job, null).body;
        }
        // With Volume v7 the script's value created_$VolumeName becomes created_v7.
        assertTrue(status.contains("\"returnParameters\":[{\"key\":\"Created\",\"value\":\"created_v7\"}]"), status);
    }
}
