/*
 * Integration test that drives the SOAP services under /wfa-ws with hand-built SOAP envelopes and
 * checks the returned XML by substring and regex. A @BeforeAll step uses the REST API as the admin
 * to set up this run's objects: three users, a Perl command, a workflow and a category that ties
 * the workflow to the operator. The workflowId and RUN values it leaves behind are shared by every
 * test. soap() picks each caller's credentials, rest() always calls as the admin, and find() pulls
 * the first regex group out of an answer or fails the test with the full text.
 */
package com.soltevo.wfa.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.soltevo.wfa.WfaServer;

/**
 * The SOAP services at /wfa-ws, called with SOAP envelopes as a client sends them, in their RPC and document forms:
 * a workflow of this test (one Perl command, a user input, a return parameter) run by an operator of its category,
 * resumed after a failed first try; a backup restored and a DAR imported (up to the licence check) from local files.
 */
class SoapServicesIT {

    /**
     * Password given to all three users made in start(); soap() falls back to it for any user
     * other than the admin that has no ":password" suffix.
     */
    private static final String PASSWORD = "Soap!pass1";
    // names of this run: the test makes its own users, command, workflow and category each time
    private static final String RUN = Long.toString(System.currentTimeMillis() % 100000000L, 36);
    /**
     * Read once from the server configuration; rest() always uses these credentials, and soap()
     * uses them whenever the user equals admin.
     */
    private static String admin;
    private static String adminPassword;
    /**
     * Set at the end of start() from the create-workflow answer; every WorkflowService call in the
     * tests sends it.
     */
    private static int workflowId;

    @BeforeAll
    static void start() throws Exception {
        // The server must be running before conf() and any call below.
        WfaServer.start();
        admin = WfaServer.conf("WFA_ADMIN_USER");
        adminPassword = WfaServer.conf("WFA_ADMIN_PASSWORD");
        // Each entry is "name:role", split at the colon into the user name and roleType; with RUN
        // "7clzi" the first entry becomes user op7clzi with role Operator.
        for (String user : new String[]{"op" + RUN + ":Operator", "bk" + RUN + ":Backup", "gu" + RUN + ":Guest"}) {
            rest("POST", "/rest/users", "{\"name\":\"" + user.split(":")[0] + "\",\"password\":\"" + PASSWORD
                    + "\",\"roleType\":\"" + user.split(":")[1] + "\"}");
        }
        // The Perl implementation prints the arguments, and for a Retry message it dies once when
        // /tmp has no marker file of that name, after creating that file.
        rest("POST", "/rest/commands", "{\"name\":\"soap_it_hello" + RUN + "\",\"type\":\"STANDARD\",\"timeoutInSeconds\":60,"
                + "\"stringRepresentation\":\"Message\",\"version\":{\"major\":1,\"minor\":0,\"revision\":0},"
                + "\"parameter-definitions\":[{\"name\":\"Message\",\"type\":\"String\",\"mandatory\":true}],"
                + "\"parameter-mappings\":[{\"parameterName\":\"Message\",\"objectName\":\"Message\"}],"
                + "\"command-implementations\":[{\"commandLanguage\":\"PERL\",\"command\":\"print qq(Hello @ARGV); "
                // a Retry... message fails its first try (it leaves a mark in /tmp), so it can be resumed
                + "if (qq(@ARGV) =~ /(Retry[0-9a-z]+)/ and not -e qq(/tmp/$1)) { open(F, qq(>/tmp/$1)); die qq(first try) }\"}]}");
        // The regex expects "uuid" to sit just before "name" in the listed JSON; if no command
        // matches, find throws and start() fails.
        String uuid = find(rest("GET", "/rest/commands", null), "\"uuid\":\"([^\"]+)\",\"name\":\"soap_it_hello" + RUN + "\"");
        // Drops updatedOn, updatedBy and links entries whose value is a quoted string, a bracketed
        // list without an inner ']', or null, before the definition is embedded as
        // commandDefinition below.
        String definition = rest("GET", "/rest/commands/" + uuid, null)
                .replaceAll(",\"(updatedOn|updatedBy|links)\":(\"[^\"]*\"|\\[[^]]*]|null)", "");
        // Takes the Message parameter definition with its id and uuid; [^}]* stops at the first
        // closing brace, so this works only while that object has no nested object.
        String parameter = find(definition, "(\\{\"id\":\\d+,\"uuid\":\"[^\"]+\",\"name\":\"Message\"[^}]*})");
        // One mandatory user input $Who, a return parameter greeted set to $Who, and one row that
        // runs alias Say with ABORT on failure, passing $Who as the Message parameter.
        String workflow = rest("POST", "/rest/workflows", "{\"workflowDetailRepresentation\":{\"name\":\"soap_it_hello" + RUN + "\","
                + "\"certification\":\"NONE\",\"version\":{\"major\":1,\"minor\":0,\"revision\":0},\"readyForProduction\":true,"
                + "\"customHttpMethodType\":\"NA\",\"userInputGroups\":[{\"name\":\"Greeting\",\"userInputs\":[{\"name\":\"$Who\","
                + "\"displayName\":\"Who\",\"mandatory\":true,\"userInputType\":{\"type\":\"String\"}}]}],"
                + "\"returnParameters\":[{\"name\":\"greeted\",\"value\":\"$Who\"}],"
                + "\"workflowCommand\":[{\"commandAlias\":\"Say\",\"commandDefinition\":" + definition + "}],"
                + "\"row\":[{\"executionCondition\":{\"type\":\"Always\"},\"command-detail\":[{\"workflowCommandAlias\":\"Say\","
                + "\"failureStrategy\":\"ABORT\",\"executionCondition_commandDetails\":{\"type\":\"Always\"},"
                + "\"otherParameters\":[{\"parameterDefinition\":" + parameter + ",\"value\":\"$Who\"}]}]}]}}");
        // Fetched only for the operator's id, which the category needs.
        String operator = rest("GET", "/rest/users/op" + RUN, null);
        // The category is used for authorization and lists both this workflow and the operator, so
        // op<RUN> may see and run it.
        rest("POST", "/rest/categories", "{\"name\":\"soap_it" + RUN + "\",\"certification\":\"NONE\",\"usedForAuthorization\":true,"
                + "\"version\":{\"major\":1,\"minor\":0,\"revision\":0},\"groups\":[],\"workflowHeaders\":[{\"id\":"
                + find(workflow, "\"id\":(\\d+),\"categories\"") + ",\"name\":\"soap_it_hello" + RUN + "\"}],\"users\":[{\"id\":"
                + find(operator, "\"id\":(\\d+)") + ",\"name\":\"op" + RUN + "\"}]}");
        // Requiring ",\"categories\"" after the number selects the workflow's own id rather than
        // an id nested inside the command definition.
        workflowId = Integer.parseInt(find(workflow, "\"id\":(\\d+),\"categories\""));
    }

    @Test
    void workflowServicePreviewsRunsAndWaitsForTheOperatorsWorkflow() throws Exception {
        // The operator's list must show both the workflow name and its category name.
        String listed = soap("op" + RUN, "WorkflowService_rpc", "getAllWorkflows", "");
        assertTrue(listed.contains("<name>soap_it_hello" + RUN + "</name>") && listed.contains(">soap_it" + RUN + "</"), listed);
        // In the RPC form each input is an <item>; the document form further down passes the
        // single "Who=Doc" string directly. The preview is expected to resolve greeted to Rpc.
        String preview = soap("op" + RUN, "WorkflowService_rpc", "previewWorkflow", "<workflowId>" + workflowId
                + "</workflowId><userInputsEqualsValues><item>Who=Rpc</item></userInputsEqualsValues>");
        assertTrue(preview.contains("<name>greeted</name><value>Rpc</value>"), preview);

        // The job id is the digits in <return>; it is reused by getCommandArguments below.
        String jobId = find(soap("op" + RUN, "WorkflowService_doc", "runWorkflow", "<workflowId>" + workflowId
                + "</workflowId><userInputsEqualsValues>Who=Doc</userInputsEqualsValues>"), "<return>(\\d+)</return>");
        // The wait answer is expected to report COMPLETED and carry greeted=Doc.
        String status = soap("op" + RUN, "WorkflowService_doc", "waitForCompletion", "<jobId>" + jobId + "</jobId>");
        assertTrue(status.contains("<jobStatus>COMPLETED</jobStatus>")
                && status.contains("<returnParameters><name>greeted</name><value>Doc</value>"), status);
        // Who=Retry<RUN> matches the Perl regex, so this first try dies and leaves
        // /tmp/Retry<RUN>; the empty date and comment elements are sent as placeholders.
        String retry = find(soap("op" + RUN, "WorkflowService_rpc", "runWorkflow", "<workflowId>" + workflowId
                + "</workflowId><userInputsEqualsValues><item>Who=Retry" + RUN + "</item></userInputsEqualsValues><executionDateAndTime/><comment/>"), "<return>(\\d+)</return>");
        assertTrue(soap("op" + RUN, "WorkflowService_rpc", "waitForCompletion", "<jobId>" + retry + "</jobId>").contains("<jobStatus>FAILED"));
        // On resume the marker file exists, so the command only prints and the job is expected to
        // complete.
        soap("op" + RUN, "WorkflowService_rpc", "resumeWorkflow", "<jobId>" + retry + "</jobId><comment>again</comment><executionDateAndTime/>");
        status = soap("op" + RUN, "WorkflowService_rpc", "waitForCompletion", "<jobId>" + retry + "</jobId>");
        assertTrue(status.contains("<jobStatus>COMPLETED</jobStatus>"), status);
        // Asks for the arguments of command Say in row 1 of the first (Doc) job; Message must have
        // received the value of $Who.
        String arguments = soap("op" + RUN, "WorkflowService_rpc", "getCommandArguments", "<jobId>" + jobId
                + "</jobId><commandDisplayName>Say</commandDisplayName><rowNumber>1</rowNumber><parameterName/>");
        assertTrue(arguments.contains("<key>Message</key><value>Doc</value>"), arguments);

        // Without workflowId the fault names the underlying call, executeWorkflow, not
        // runWorkflow.
        String missing = soap("op" + RUN, "WorkflowService_doc", "runWorkflow", "<userInputsEqualsValues>Who=x</userInputsEqualsValues>");
        assertTrue(missing.contains("Parameter 'workflowId' was not passed to web service call 'executeWorkflow'"), missing);
        // A preview with no inputs is rejected because $Who is mandatory.
        String noInputs = soap("op" + RUN, "WorkflowService_doc", "previewWorkflow", "<workflowId>" + workflowId + "</workflowId>");
        assertTrue(noInputs.contains("The value for input $Who has to be provided"), noInputs);
        // The Guest role is refused the workflow list with a SOAP fault.
        String guest = soap("gu" + RUN, "WorkflowService_doc", "getAllWorkflows", "");
        assertTrue(guest.contains("<faultstring>") && guest.contains("is not allowed"), guest);
    }

    @Test
    void userServiceListsUsersForAnAdminAndChangesTheCallersPassword() throws Exception {
        // The admin sees each user with its role, including this run's operator.
        String users = soap(admin, "UserService_doc", "getAllUsers", "");
        assertTrue(users.contains("<name>op" + RUN + "</name><role>Operator</role>"), users);
        String denied = soap("gu" + RUN, "UserService_rpc", "getAllUsers", "");
        assertTrue(denied.contains("<faultstring>") && denied.contains("is not allowed"), denied);

        // A wrong current password is rejected and the password stays PASSWORD.
        String wrong = soap("gu" + RUN, "UserService_doc", "changePassword", "<oldPassword>nope</oldPassword><newPassword>Soap!pass2</newPassword>");
        assertTrue(wrong.contains("does not match the current password"), wrong);
        // Changes the guest's password; the REST who_am_i call then proves the new one works.
        soap("gu" + RUN, "UserService_rpc", "changePassword", "<currentPassword>" + PASSWORD + "</currentPassword><newPassword>Soap!pass2</newPassword>");
        assertEquals(200, WfaServer.call("GET", "/rest/users/who_am_i", "gu" + RUN, "Soap!pass2", null, null).status);
        // The user:password form lets soap() log in with the new password so the password can be
        // set back to PASSWORD, which other tests still use for gu<RUN>.
        soap("gu" + RUN + ":Soap!pass2", "UserService_rpc", "changePassword", "<currentPassword>Soap!pass2</currentPassword><newPassword>" + PASSWORD + "</newPassword>");
    }

    @Test
    void backupServiceWritesTheBackupForTheBackupRoleOnly() throws Exception {
        // The millisecond suffix keeps each run's backup name distinct; only the folder of the
        // written file is compared, because its name is read back from <fileName>.
        File target = new File(WfaServer.conf("WFA_TEMP_DIR"), "soap-it/backup-" + System.currentTimeMillis());
        String answer = soap("bk" + RUN, "BackupRestoreService", "backup", "<fullFileName>" + target + "</fullFileName>");
        File written = new File(find(answer, "<fileName>([^<]+)</fileName>"));
        assertTrue(written.getParentFile().equals(target.getParentFile()) && written.length() > 0, answer);
        // Even the admin is refused a backup; only the Backup role may make one.
        String byAdmin = soap(admin, "BackupRestoreService", "backup", "<fullFileName>" + target + "</fullFileName>");
        assertTrue(byAdmin.contains("is not allowed"), byAdmin);

        // the end-to-end service restores that file: a user made after the backup is gone again
        rest("POST", "/rest/users", "{\"name\":\"late" + RUN + "\",\"password\":\"" + PASSWORD + "\",\"roleType\":\"Guest\"}");
        // Users made in start() predate the backup and survive the restore; late<RUN>, made after
        // it, must then answer 404.
        String restored = soap(admin, "EndToEndService", "databaseRestoreFromLocalFile", "<backupFileName>" + written + "</backupFileName>");
        assertTrue(restored.contains("databaseRestoreFromLocalFileResponse"), restored);
        assertEquals(404, WfaServer.call("GET", "/rest/users/late" + RUN, admin, adminPassword, null, null).status);
    }

    @Test
    void endToEndServiceAnswersTheAdminOnly() throws Exception {
        assertTrue(soap(admin, "EndToEndService", "echo", "<message>ping</message>").contains("<return>ping</return>"));
        String history = soap(admin, "EndToEndService", "getWorkflowExecutionHistory", "<resultLimit>5</resultLimit>");
        assertTrue(history.contains("getWorkflowExecutionHistoryResponse"), history);
        // A job id with no job yields a fault that quotes the id.
        String unknown = soap(admin, "EndToEndService", "removeReservations", "<jobId>999999</jobId>");
        assertTrue(unknown.contains("No job found for id: '999999'"), unknown);
        // The operator is refused this service.
        assertTrue(soap("op" + RUN, "EndToEndService", "echo", "<message>ping</message>").contains("is not allowed"));

        // a DAR made here is read, then its import stops at the licence check (the service logs the cause)
        File dar = new File(WfaServer.conf("WFA_TEMP_DIR"), "soap-it/made" + RUN + ".dar");
        // The soap-it folder may not exist yet.
        dar.getParentFile().mkdirs();
        // The archive holds only a manifest with a dar-version line, enough for the import to read
        // it before the licence check.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dar))) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write("Manifest-Version: 1.0\r\ndar-version: 5.1.0.0.0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        }
        String imported = soap(admin, "EndToEndService", "importFromLocalFile", "<fileName>" + dar + "</fileName>");
        // lastIndexOf picks the newest log entry for this file; if none exists, substring(-1)
        // throws StringIndexOutOfBoundsException and the test fails.
        String log = new String(Files.readAllBytes(WfaServer.serverLog().toPath()), StandardCharsets.UTF_8);
        assertTrue(imported.contains("Failed to import DAR")
                && log.substring(log.lastIndexOf("error while restoring file " + dar)).contains("LicenseException: Missing license"), imported);
    }

    /** A SOAP call; user may carry its own password as user:password. Answers the envelope (faults included). */
    private static String soap(String user, String service, String operation, String parts) throws Exception {
        // The admin always gets adminPassword, a "name:pass" user is used as given, and any other
        // name gets PASSWORD; split limit 2 keeps any colon inside the password.
        String[] login = (user.equals(admin) ? user + ":" + adminPassword : user.contains(":") ? user : user + ":" + PASSWORD).split(":", 2);
        // The operation element sits in the ws namespace inside the SOAP 1.1 body; SOAPAction is
        // sent as an empty quoted string, and the body is returned even for faults.
        return WfaServer.call("POST", "/wfa-ws/" + service, login[0], login[1], "text/xml; charset=utf-8",
                "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.wfa.soltevo.com/\"><s:Body><ws:"
                        + operation + ">" + parts + "</ws:" + operation + "></s:Body></s:Envelope>", "SOAPAction", "\"\"").body;
    }

    /**
     * Every REST call is made as the admin with JSON in both directions; a null json sends no
     * body.
     */
    private static String rest(String method, String path, String json) throws Exception {
        return WfaServer.call(method, path, admin, adminPassword, "application/json", json, "Accept", "application/json").body;
    }

    /**
     * Returns group 1 of the first match; a missing match throws AssertionError with the regex and
     * the whole text, so setup and tests fail with the answer shown.
     */
    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        if (!matcher.find()) {
            throw new AssertionError(regex + " not in " + text);
        }
        return matcher.group(1);
    }
}
