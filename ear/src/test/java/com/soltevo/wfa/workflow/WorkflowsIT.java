/*
 * Integration tests that drive a running server through its REST API as a client would, and check
 * the results in files, mail, the database and the server's EJB timers. saveCommand starts the
 * server and saves a Perl command into the static field command. workflow() embeds that command,
 * so it must run first. Each test then builds a workflow over it, starts jobs with run() and polls
 * them with status(), then checks the files SCRIPT writes under DIR. SUFFIX goes into every
 * created name, so objects left by other runs with a different suffix do not clash.
 */
package com.soltevo.wfa.workflow;

import static com.soltevo.wfa.WfaServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.soltevo.wfa.WfaServer;
import com.soltevo.wfa.WfaServer.Answer;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Scanner;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Workflows through /rest/workflows as a client designs and runs them: a Perl command that writes $Count lines to
 * a file named $Name, a workflow with those two user inputs and the file path as its return parameter.
 */
class WorkflowsIT {

    /**
     * Milliseconds modulo 1,000,000 written in base 36, so the suffix is one to four characters.
     * For example, a remainder of 123456 gives digits 2, 23, 9 and 12, which is "2n9c".
     */
    static final String SUFFIX = Long.toString(System.currentTimeMillis() % 1000000, 36);
    /**
     * Shared by the Perl script, the return-parameter expressions and the file assertions. The
     * trailing slash is needed because names are appended directly.
     */
    static final String DIR = "/var/tmp/wfa/wfcheck/";
    static final String SCRIPT = "use strict; use Getopt::Long; my ($Name, $Count);\n"
            + "GetOptions('Name=s' => \\$Name, 'Count=i' => \\$Count) or die \"bad options\\n\";\n"
            + "mkdir '" + DIR + "'; open(my $f, '>', '" + DIR + "' . $Name . '.txt') or die \"cannot write: $!\\n\";\n"
            + "print $f \"line $_\\n\" for 1..$Count; close $f;\n";
    /**
     * Version 1.0.0 as JSON, reused in the bodies of the finder test.
     */
    static final String V = "{\"major\":1,\"minor\":0,\"revision\":0}";
    /** the acquisition script of the hosts' data source type: a host row of each name in --Hosts */
    static final String HOSTS = "use strict; use Getopt::Long; my $hosts = '';\n"
            + "GetOptions('Hosts=s' => \\$hosts) or die \"bad options\\n\";\n"
            + "open(my $f, '>', 'host.csv') or die \"host.csv: $!\\n\"; my $id = 0;\n"
            + "print $f join(\"\\t\", ++$id, $_, \"SN-$_\"), \"\\n\" for grep { length } split /,/, $hosts; close $f;\n";
    static String command;

    /**
     * Relative paths get "/rest/" in front ("commands" becomes "/rest/commands"). Paths starting
     * with "/" are used as they are, as for the log download link. Every call uses the admin
     * credentials from the configuration and JSON in both directions.
     */
    static Answer call(String method, String path, String json) throws Exception {
        return WfaServer.call(method, path.startsWith("/") ? path : "/rest/" + path, WfaServer.conf("WFA_ADMIN_USER"),
                WfaServer.conf("WFA_ADMIN_PASSWORD"), "application/json", json, "Accept", "application/json");
    }

    /**
     * Makes a JSON string literal. Backslashes are escaped first so that the backslashes added for
     * quotes and newlines are not doubled again. For example, a"b becomes "a\"b", and a two-line
     * script becomes one literal with \n.
     */
    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    @BeforeAll
    static void saveCommand() throws Exception {
        WfaServer.start();
        String name = "it_write_lines_" + SUFFIX;
        // The string representation 'Write ' + Name is what the monitoring test later finds as
        // "Write a…" in the execution details.
        assertEquals(201, call("POST", "commands", "{\"name\":" + quote(name) + ",\"version\":{\"major\":1,\"minor\":0,"
                + "\"revision\":0},\"stringRepresentation\":\"'Write ' + Name\",\"certification\":\"NONE\",\"type\":\"STANDARD\","
                + "\"timeoutInSeconds\":60,\"parameter-definitions\":[{\"name\":\"Name\",\"type\":\"String\",\"mandatory\":true},"
                + "{\"name\":\"Count\",\"type\":\"Integer\",\"mandatory\":true}],\"parameter-mappings\":[{\"objectName\":\"Name\","
                + "\"parameterName\":\"Name\"},{\"objectName\":\"Count\",\"parameterName\":\"Count\"}],\"command-implementations\":"
                + "[{\"command\":" + quote(SCRIPT) + ",\"commandLanguage\":\"PERL\"}]}").status);
        // The uuid is found in the list by a regex that needs "uuid" directly before the quoted
        // name. It therefore depends on that field order in the server's JSON.
        String list = call("GET", "commands", null).body;
        // The single-command GET supplies the full definition, including parameter-definitions,
        // which workflow() later cuts apart.
        command = call("GET", "commands/" + find("\"uuid\":\"([^\"]+)\",\"name\":" + quote(name), list), null).body;
    }

    /** a workflow over the command; approval puts an approval point before it */
    static String workflow(String name, boolean approval) throws Exception {
        // Matches one flat JSON object (no nested braces) that holds "name":"<given name>". It
        // pulls each parameter definition out of the command JSON, and %s is filled with Name or
        // Count.
        String parameter = "\\{[^{}]*\"name\":\"%s\"[^{}]*\\}";
        // The user inputs are $Name (mandatory String) and $Count (Number from 1 to 100, default
        // 3). FilePath is evaluated from $Name. One row runs the command under alias write with
        // ABORT on failure and binds its parameters to $Name and $Count. The breakpoint comment is
        // a quoted expression, so the approval page shows approve the file without the quotes.
        String json = "{\"workflowDetailRepresentation\":{\"name\":" + quote(name) + ",\"certification\":\"NONE\","
                + "\"version\":{\"major\":1,\"minor\":0,\"revision\":0},\"customHttpMethodType\":\"NA\",\"userInputGroups\":"
                + "[{\"name\":\"Inputs\",\"userInputs\":[{\"name\":\"$Name\",\"displayName\":\"Name\",\"mandatory\":true,"
                + "\"userInputType\":{\"type\":\"String\"}},{\"name\":\"$Count\",\"displayName\":\"Count\",\"defaultValue\":\"3\","
                + "\"userInputType\":{\"type\":\"Number\",\"lowerBound\":\"1\",\"upperBound\":\"100\"}}]}],"
                + "\"returnParameters\":[{\"name\":\"FilePath\",\"value\":" + quote("'" + DIR + "' + $Name + '.txt'") + "}],"
                + "\"workflowCommand\":[{\"commandAlias\":\"write\",\"commandDefinition\":" + command
                + ",\"breakpointBeforeCommand\":" + approval + ",\"breakpointComment\":\"'approve the file'\","
                + "\"breakpointCondition\":{\"type\":\"Always\"}}],\"row\":[{\"executionCondition\":{\"type\":\"Always\"},"
                + "\"command-detail\":[{\"workflowCommandAlias\":\"write\",\"executionCondition_commandDetails\":{\"type\":"
                + "\"Always\"},\"failureStrategy\":\"ABORT\",\"otherParameters\":[{\"parameterDefinition\":"
                + find("(" + String.format(parameter, "Name") + ")", command) + ",\"value\":\"$Name\"},{\"parameterDefinition\":"
                + find("(" + String.format(parameter, "Count") + ")", command) + ",\"value\":\"$Count\"}]}]}]}}";
        // The choice is made by the name prefix, so only the test whose workflow starts with
        // it_custom gets a custom URI. It is POST /it<SUFFIX>/{Name}, where the last path segment
        // supplies the Name input.
        if (name.startsWith("it_custom")) {
            json = json.replace("\"customHttpMethodType\":\"NA\"", "\"customHttpMethodType\":\"POST\",\"customUriPath\":\"/it"
                    + SUFFIX + "/{Name}\"");
        }
        Answer created = call("POST", "workflows", json);
        assertEquals(201, created.status, created.body);
        // Returns the uuid of the created workflow, again relying on "uuid" coming directly before
        // "name".
        return find("\"uuid\":\"([^\"]+)\",\"name\"", created.body);
    }

    /**
     * Builds the body for a job or preview. A null count leaves out the Count entry, so the
     * workflow default of 3 applies. Values are inserted unescaped, so names here hold only
     * letters, digits and slashes.
     */
    static String input(String name, String count) {
        return "{\"userInputValues\":[{\"key\":\"Name\",\"value\":\"" + name + "\"}" + (count == null ? ""
                : ",{\"key\":\"Count\",\"value\":\"" + count + "\"}") + "],\"comments\":\"it\"}";
    }

    /**
     * Posts a job, requires 201 and returns the jobId as a digit string for use in later paths.
     */
    static String run(String uuid, String name, String count) throws Exception {
        Answer job = call("POST", "workflows/" + uuid + "/jobs", input(name, count));
        assertEquals(201, job.status, job.body);
        return find("\"jobId\":(\\d+)", job.body);
    }

    /**
     * Polls once a second, at most 90 times, and returns the first status outside the in-progress
     * set. PAUSED counts as a result, which lets the approval tests stop at the breakpoint.
     * "TIMEOUT" matches no expected status, so the calling assertion fails.
     */
    static String status(String uuid, String job) throws Exception {
        for (int i = 0; i < 90; i++) {
            String status = find("\"jobStatus\":\"(\\w+)\"", call("GET", "workflows/" + uuid + "/jobs/" + job, null).body);
            if (!status.matches("SCHEDULED|PENDING|PLANNING|EXECUTING")) {
                return status;
            }
            Thread.sleep(1000);
        }
        return "TIMEOUT";
    }

    @Test
    void aWorkflowIsDesignedPreviewedRunToItsEndAndMonitored() throws Exception {
        String name = "it_lines_" + SUFFIX;
        String uuid = workflow(name, false);
        // The lookup by name, the details and the output-parameter listing must all show the new
        // workflow before anything runs.
        assertTrue(call("GET", "workflows?name=" + name, null).body.contains(uuid));
        assertTrue(call("GET", "workflows/" + uuid + "/details", null).body.contains("\"commandAlias\":\"write\""));
        assertTrue(call("GET", "workflows/" + uuid + "/out", null).body.contains("FilePath"));
        String file = DIR + "a" + SUFFIX + ".txt";
        // Preview only evaluates the return expression. With Name a<SUFFIX> it yields DIR + "a" +
        // SUFFIX + ".txt", and the whole body must equal that one-entry list.
        assertEquals("[{\"key\":\"FilePath\",\"value\":\"" + file + "\"}]",
                call("POST", "workflows/" + uuid + "/preview", input("a" + SUFFIX, "2")).body);
        // A job without the mandatory $Name is refused with 400 and this exact text, and no job is
        // created.
        Answer missing = call("POST", "workflows/" + uuid + "/jobs", "{\"userInputValues\":[{\"key\":\"Count\",\"value\":\"2\"}]}");
        assertEquals(400, missing.status);
        assertEquals("The value for input $Name has to be provided", missing.body);

        String job = run(uuid, "a" + SUFFIX, "2");
        // A single GET with waitInterval=1 must already report COMPLETED. There is no polling loop
        // here.
        Answer waited = call("GET", "workflows/" + uuid + "/jobs/" + job + "?waitInterval=1", null);
        assertEquals("COMPLETED", find("\"jobStatus\":\"(\\w+)\"", waited.body), waited.body);
        // With Count 2 the script writes exactly two lines, and the file must hold exactly those
        // two lines.
        assertEquals("line 1\nline 2\n", new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        assertTrue(call("GET", "workflows/" + uuid + "/jobs/" + job + "/plan/out", null).body.contains(file));
        // The execution list must pair this job id with the workflow name, in that field order.
        assertTrue(call("GET", "workflows/executions", null).body.contains("\"id\":" + job + ",\"workflowName\":\"" + name));
        assertTrue(call("GET", "workflows/executions/" + job, null).body.contains("\"command-string-representation\":\"Write a"));
        assertTrue(call("GET", "workflows/executions/" + job + "/log/0", null).body.contains("Command completed"));
        assertTrue(call("GET", "workflows/execution_status/" + job, null).body.contains("\"status\":\"COMPLETED\""));
        // The download answer holds the zip location as a value. call() uses it as is if it starts
        // with "/", and otherwise prefixes it with /rest/.
        String zip = find("\"value\":\"([^\"]+)\"", call("GET", "workflows/downloadlogs/" + job, null).body);
        assertEquals(200, call("GET", zip, null).status);
    }

    @Test
    void aWorkflowRunsByItsScheduleWhoseInstanceIsSuspendedResumedAndRemoved() throws Exception {
        String uuid = workflow("it_scheduled_" + SUFFIX, false);
        // A cron fragment without its opening brace. It is appended after a name field for the
        // POST, or given a "{" in front for the PUTs. Second 0 of every minute fires within 60
        // seconds, well inside the 90 seconds status() waits.
        String cron = "\"seconds\":\"0\",\"minutes\":\"*\",\"hours\":\"*\",\"daysOfMonth\":\"*\",\"months\":\"*\",\"daysOfWeek\":\"?\"}";
        Answer schedule = call("POST", "schedules", "{\"name\":\"it_each_minute_" + SUFFIX + "\"," + cron);
        assertEquals(201, schedule.status, schedule.body);
        String id = find("\"id\":(\\d+)", schedule.body);
        // Minutes set to 77 is out of range, so the edit is refused with 400.
        assertEquals(400, call("PUT", "schedules/" + id, "{" + cron.replace("\"minutes\":\"*\"", "\"minutes\":\"77\"")).status);

        // Count is left out so that the run uses the default of 3, which the next lines check. The
        // scheduleId makes the job wait for the schedule.
        String job = find("\"jobId\":(\\d+)", call("POST", "workflows/" + uuid + "/jobs", "{\"userInputValues\":[{\"key\":"
                + "\"Name\",\"value\":\"s" + SUFFIX + "\"}],\"scheduleId\":" + id + "}").body);
        String instances = call("GET", "schedules/instances", null).body;
        // The recurring instance is found by the "id" that directly precedes this schedule's name
        // in the instance list.
        String instance = find("\"id\":(\\d+),\"scheduleName\":\"it_each_minute_" + SUFFIX, instances);
        assertEquals("COMPLETED", status(uuid, job), "a run within the minute");
        assertEquals(3, Files.readAllLines(Paths.get(DIR + "s" + SUFFIX + ".txt")).size(), "the default Count");

        // Suspend and resume each answer with the new state of the instance.
        assertTrue(call("POST", "schedules/instances/" + instance + "/suspend", "{}").body.contains("\"SUSPENDED\""));
        assertTrue(call("POST", "schedules/instances/" + instance + "/resume", "{}").body.contains("\"ACTIVE\""));
        Answer edited = call("PUT", "schedules/" + id, "{" + cron.replace("\"minutes\":\"*\"", "\"minutes\":\"*/5\""));
        assertEquals(200, edited.status, edited.body);
        // While an instance still uses the schedule, delete is refused with a message. Only after
        // the instance is removed does the delete answer 204.
        assertTrue(call("DELETE", "schedules/" + id, null).body.contains("used for recurring executions"));
        assertEquals(204, call("DELETE", "schedules/instances/" + instance, null).status);
        assertTrue(!call("GET", "schedules/instances", null).body.contains("\"id\":" + instance + ","));
        assertEquals(204, call("DELETE", "schedules/" + id, null).status, "its job configurations let it go");
        // Reading a deleted schedule answers 400.
        assertEquals(400, call("GET", "schedules/" + id, null).status);
        // Removing the instance and the schedule leaves the finished job COMPLETED.
        assertEquals("COMPLETED", status(uuid, job));
    }

    @Test
    void aPausedExecutionIsResumedOrCanceledThroughTheRestApi() throws Exception {
        String uuid = workflow("it_pause_" + SUFFIX, true);
        // Both jobs stop at the breakpoint. One is resumed through the workflow's job path and the
        // other is canceled through the execution path, each with its own body shape.
        String resumed = run(uuid, "r" + SUFFIX, "1");
        String canceled = run(uuid, "c" + SUFFIX, "1");
        assertEquals("PAUSED", status(uuid, resumed));
        assertEquals("PAUSED", status(uuid, canceled));
        assertEquals(200, call("POST", "workflows/" + uuid + "/jobs/" + resumed + "/resume", "{\"comments\":\"go\"}").status);
        assertEquals(200, call("POST", "workflows/executions/" + canceled + "/cancel", "{\"key\":\"comment\",\"value\":\"stop\"}").status);
        assertEquals("COMPLETED", status(uuid, resumed));
        assertEquals("CANCELED", status(uuid, canceled));
        // The resumed run wrote its file. The canceled one never ran the command, so its file is
        // absent.
        assertTrue(Files.exists(Paths.get(DIR + "r" + SUFFIX + ".txt")));
        assertTrue(!Files.exists(Paths.get(DIR + "c" + SUFFIX + ".txt")));
    }

    @Test
    void aWorkflowPublishedOnItsOwnUriIsPreviewedAndRunThere() throws Exception {
        // The returned uuid is not needed, because this workflow is reached only through its
        // custom path.
        workflow("it_custom_" + SUFFIX, false);
        // call() prefixes /rest/, so the custom URI is reached at /rest/it<SUFFIX>/u<SUFFIX>. The
        // last segment is the Name input, which is why the body carries only Count.
        String path = "it" + SUFFIX + "/u" + SUFFIX;
        String body = "{\"userInputValues\":[{\"key\":\"Count\",\"value\":\"2\"}]}";
        assertTrue(call("POST", path + "/preview", body).body.contains(DIR + "u" + SUFFIX + ".txt"));
        Answer job = call("POST", path + "/jobs", body);
        assertEquals(201, job.status, job.body);
        String id = find("\"jobId\":(\\d+)", job.body);
        // Waits up to 60 tries for COMPLETED without failing on its own. The line count below then
        // decides, and it throws if the file was never written.
        for (int i = 0; i < 60 && !call("GET", path + "/jobs/" + id, null).body.contains("\"jobStatus\":\"COMPLETED\""); i++) {
            Thread.sleep(1000);
        }
        assertEquals(2, Files.readAllLines(Paths.get(DIR + "u" + SUFFIX + ".txt")).size());
    }

    /** the approval page of a paused execution, its form posted with the button */
    static String page(String job, String button, String cookie, String viewState) throws Exception {
        // A GET with executionId opens the page. A POST to the same path without the query submits
        // the form with a comment and the named button ("%3A" is an encoded ":"). The POST must
        // send the ViewState and session cookie from that GET.
        String path = "/approval-portal/approval.jsf" + (button == null ? "?executionId=" + job : "");
        Answer page = button == null ? WfaServer.call("GET", path, WfaServer.conf("WFA_ADMIN_USER"),
                WfaServer.conf("WFA_ADMIN_PASSWORD"), null, null)
                : WfaServer.call("POST", path, WfaServer.conf("WFA_ADMIN_USER"), WfaServer.conf("WFA_ADMIN_PASSWORD"),
                "application/x-www-form-urlencoded", "approval=approval&approval%3Acomment=it&approval%3A" + button
                + "=x&javax.faces.ViewState=" + java.net.URLEncoder.encode(viewState, "UTF-8"), "Cookie", cookie);
        assertEquals(200, page.status, page.body);
        // The Set-Cookie header is appended to the body so the caller can search one string for
        // both the form fields and JSESSIONID. When the header is absent, "null" is appended.
        return page.body + "\n" + page.connection.getHeaderField("Set-Cookie");
    }

    @Test
    void anExecutionPausedAtItsApprovalPointIsApprovedOrRejectedOnTheApprovalPage() throws Exception {
        String uuid = workflow("it_approve_" + SUFFIX, true);
        // One job per button. An approved job must finish COMPLETED and a rejected one CANCELED.
        for (String button : new String[] {"approve", "reject"}) {
            String job = run(uuid, button + SUFFIX, "1");
            assertEquals("PAUSED", status(uuid, job));
            String first = page(job, null, null, null);
            // The first page must name the workflow and show the breakpoint comment.
            assertTrue(first.contains("it_approve_" + SUFFIX) && first.contains("approve the file"), first);
            String cookie = find("(JSESSIONID=[^;]+)", first);
            // The POST reuses the session cookie and ViewState from the first page, so the form is
            // submitted in the same session it was rendered in.
            page(job, button, cookie, find("name=\"javax.faces.ViewState\"[^>]*value=\"([^\"]+)\"", first));
            assertEquals(button.equals("approve") ? "COMPLETED" : "CANCELED", status(uuid, job));
        }
    }

    @Test
    void aUserWhoAskedForMailIsToldOfHisRunsEndAndFailure() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(Integer.parseInt(WfaServer.conf("SMTP_PORT")), "127.0.0.1", "smtp"));
        smtp.start();
        // The only "true" in this body is enabled, so the finally block turns it into "false" to
        // switch mail off again.
        String mail = "{\"enabled\":true,\"serverAddress\":\"localhost\",\"senderEmail\":\"wfa@example.org\",\"userName\":\"\",\"password\":\"\"}";
        try {
            assertEquals(200, call("PUT", "system/configurations/mail", mail).status);
            String user = "it_mailed_" + SUFFIX;
            // The new user asks to be notified of every run end and failure. The jobs must be
            // started with this user's credentials, not the admin's.
            assertEquals(201, call("POST", "users", "{\"name\":\"" + user + "\",\"password\":\"Mailed-pass1!\",\"roleType\":"
                    + "\"Architect\",\"email\":\"" + user + "@example.org\",\"notificationsEnabled\":true,\"notifyExecutionEnd\":true,"
                    + "\"notifyExecutionFailed\":true}").status);
            String uuid = workflow("it_mailing_" + SUFFIX, false);
            // The second name contains subdirectories that do not exist under DIR. The Perl open
            // fails, so that run fails with "cannot write".
            for (String name : new String[] {"m" + SUFFIX, "no/such/m" + SUFFIX}) {
                assertEquals(201, WfaServer.call("POST", "/rest/workflows/" + uuid + "/jobs", user, "Mailed-pass1!",
                        "application/json", input(name, "1"), "Accept", "application/json").status);
            }
            // Waits up to 90 seconds for at least two mails, one per run.
            assertTrue(smtp.waitForIncomingEmail(90000, 2));
            StringBuilder mails = new StringBuilder();
            for (MimeMessage message : smtp.getReceivedMessages()) {
                mails.append(message.getSubject()).append('\n').append(GreenMailUtil.getBody(message)).append('\n');
            }
            assertTrue(mails.toString().contains("FilePath = " + DIR + "m" + SUFFIX + ".txt"), mails.toString());
            // (?s) lets .* cross lines, so the failure subject with its job number may come before
            // the error text in the body.
            assertTrue(mails.toString().matches("(?s).*it_mailing_" + SUFFIX + ", job: \\d+ failed.*cannot write.*"), mails.toString());
        } finally {
            call("PUT", "system/configurations/mail", mail.replace("true", "false"));
            smtp.stop();
        }
    }

    /** the object of a JSON list whose "name" is name and that holds the text */
    static String object(String list, String name, String text) {
        // Tries each occurrence of "name":"<name>" in turn, because several objects in a list can
        // share a name.
        for (int at = list.indexOf("\"name\":" + quote(name)); at >= 0; at = list.indexOf("\"name\":" + quote(name), at + 1)) {
            // Assumes each object starts with an "id" field and takes the nearest such start
            // before the name.
            int start = list.lastIndexOf("{\"id\"", at);
            int end = start;
            // Counts braces from the start. The end == start test makes the first pass run at
            // depth 0, and end stops one past the matching closing brace: {"id":1,"x":{"a":2}}
            // goes to depths 1, 2, 1, 0.
            for (int depth = 0; end == start || depth > 0; end++) {
                depth += list.charAt(end) == '{' ? 1 : list.charAt(end) == '}' ? -1 : 0;
            }
            // The text picks between objects with equal names, for example the host entry of this
            // test's scheme.
            if (list.substring(start, end).contains(text)) {
                return list.substring(start, end);
            }
        }
        // Throwing AssertionError fails the test and shows the searched list.
        throw new AssertionError(name + " with " + text + " in " + list);
    }

    /**
     * Acquisition job ids come back quoted, unlike workflow job ids. The wait lasts up to 90
     * one-second tries and does not fail on a timeout; the later assertions do.
     */
    static void acquire(String dataSource) throws Exception {
        String job = find("\"jobId\":\"(\\d+)\"", call("POST", "data_sources/" + dataSource + "/jobs", null).body);
        for (int i = 0; i < 90 && !call("GET", "data_sources/" + dataSource + "/jobs/" + job, null).body.contains("\"COMPLETED\""); i++) {
            Thread.sleep(1000);
        }
    }

    /** runs the EJB timer of a 009_wfa bean at once, through the server's management CLI */
    static void trigger(String bean) throws Exception {
        String timers = "/deployment=wfa.ear/subdeployment=009_wfa.jar/subsystem=ejb3/stateless-session-bean=" + bean
                + "/service=timer-service";
        // The inner call lists the bean's timers and takes the first whitespace-separated token as
        // the timer's name. The outer call then runs the trigger operation on that timer.
        String outcome = cli(timers + "/timer=" + cli("ls " + timers + "/timer").trim().split("\\s+")[0] + ":trigger");
        assertTrue(outcome.contains("\"success\""), outcome);
    }

    static String cli(String command) throws Exception {
        // Runs the WildFly CLI of the configured version under ROOT against the local management
        // port, with a single --commands string.
        Process cli = new ProcessBuilder(new File(WfaServer.ROOT, "server/wildfly-" + WfaServer.conf("WILDFLY_VERSION")
                + "/bin/jboss-cli.sh").getPath(), "-c", "--controller=localhost:" + WfaServer.conf("MANAGEMENT_PORT"),
                "--commands=" + command).redirectErrorStream(true).start();
        try (Scanner out = new Scanner(cli.getInputStream(), "UTF-8")) {
            // The \A delimiter makes the whole stream one token. Empty output returns "".
            return out.useDelimiter("\\A").hasNext() ? out.next() : "";
        }
    }

    @Test
    void aFinderPicksTheHostOfARunFromAcquiredRowsWhoseReservationIsVerifiedAndPurged() throws Exception {
        String scheme = "it_hosts_" + SUFFIX;
        // The scheme's uuid is looked up by name, and the scheme JSON built from it is reused by
        // the entry, the data source type and, through the entry, every later object.
        assertEquals(201, call("POST", "schemes", "{\"name\":\"" + scheme + "\",\"prettyName\":\"Hosts " + SUFFIX + "\",\"version\":" + V + "}").status);
        String schemeJson = "{\"uuidScheme\":\"" + find("\"uuid\":\"([^\"]+)\"", call("GET", "schemes?name=" + scheme, null).body)
                + "\",\"name\":\"" + scheme + "\",\"prettyName\":\"Hosts " + SUFFIX + "\",\"version\":" + V + "}";
        String text = "\"attributeType\":\"String\",\"stringLength\":64,\"cacheable\":true";
        // The host entry has a name, which is the natural key and not nullable, and a nullable
        // serial. Both are cacheable strings of up to 64 characters.
        assertEquals(201, call("POST", "dictionary_entries", "{\"name\":\"host\",\"type\":\"host\",\"scheme\":" + schemeJson + ",\"version\":"
                + V + ",\"naturalKey\":[\"name\"],\"dictionaryEntryProperty\":[{\"name\":\"name\"," + text + ",\"naturalKey\":true,"
                + "\"nullable\":false},{\"name\":\"serial\"," + text + ",\"naturalKey\":false,\"nullable\":true}]}").status);
        // The data source type runs HOSTS as its acquisition script and requires the Hosts
        // parameter.
        assertEquals(201, call("POST", "data_source_types", "{\"productType\":\"Hosts_" + SUFFIX + "\",\"productVersion\":\"1.0\","
                + "\"method\":\"SCRIPT\",\"language\":\"PERL\",\"defaultIntervalInMinutes\":60,\"defaultTimeoutInMinutes\":5,\"version\":"
                + V + ",\"schemeDetail\":" + schemeJson + ",\"script\":" + quote(HOSTS) + ",\"parameters\":[{\"name\":\"Hosts\","
                + "\"mandatory\":true,\"type\":\"String\"}]}").status);
        // The type's uuid is found by the field order uuid, certification, productType.
        String type = find("\"uuid\":\"([^\"]+)\",\"certification\":\"NONE\",\"productType\":\"Hosts_" + SUFFIX,
                call("GET", "data_source_types", null).body);
        String hosts = "alpha_" + SUFFIX + ",beta_" + SUFFIX + ",gamma_" + SUFFIX;
        // Creating a data source answers 200, not 201. Its Hosts value becomes three rows: alpha,
        // beta and gamma, each with an SN- serial.
        assertEquals(200, call("POST", "data_sources/type/" + type, "{\"name\":\"hosts_" + SUFFIX + "\",\"ip\":\"localhost\","
                + "\"port\":1,\"userName\":\"none\",\"password\":\"none\",\"interval\":60,\"timeout\":5,\"parameters\":["
                + "{\"parameterName\":\"Hosts\",\"value\":\"" + hosts + "\"}]}").status);
        acquire("hosts_" + SUFFIX);

        // Other schemes may have a "host" entry too, so object() keeps the one whose JSON mentions
        // this scheme.
        String entry = object(call("GET", "dictionary_entries", null).body, "host", scheme);
        String entryUuid = find("\"uuid\":\"([^\"]+)\"", entry);
        // The filter returns hosts whose name starts with the prefix parameter, as LIKE
        // '<prefix>%'.
        Answer filter = call("POST", "filters", "{\"name\":\"it_hosts_" + SUFFIX + "\",\"certification\":\"NONE\",\"version\":" + V
                + ",\"dictionaryEntry\":" + entry + ",\"filterType\":\"SQL\",\"query\":\"SELECT host.name, host.serial FROM " + scheme
                + ".host WHERE host.name LIKE '${prefix}%'\",\"parameter\":[{\"name\":\"prefix\",\"label\":\"prefix\",\"parameterType\":"
                + "\"STRING\"}],\"returnedAttribute\":[\"name\",\"serial\"]}");
        assertEquals(201, filter.status, filter.body);
        String filterJson = object(call("GET", "filters/" + entryUuid + "/details", null).body, "it_hosts_" + SUFFIX, scheme);
        // The finder sorts by name in ascending order, so when several hosts match it picks the
        // first in that order.
        assertEquals(201, call("POST", "finders", "{\"name\":\"it_first_host_" + SUFFIX + "\",\"certification\":\"NONE\",\"version\":"
                + V + ",\"dictionaryEntry\":" + entry + ",\"filter\":[" + filterJson + "],\"attribute\":[{\"filter\":" + filterJson
                + ",\"columnName\":\"name\",\"alias\":\"name\",\"sortingOrder\":\"ASCENDING\"}]}").status);
        String finder = object(call("GET", "finders/" + entryUuid + "/details", null).body, "it_first_host_" + SUFFIX, scheme);

        // a command on a host (its name mapped to the Name parameter) that reserves it and whose congruence test finds it
        String name = "it_host_file_" + SUFFIX;
        // The Host object's name attribute is mapped to the Name parameter. The reservation script
        // marks that host's serial as reserved, and the congruence test looks the host up by the
        // same name.
        assertEquals(201, call("POST", "commands", "{\"name\":" + quote(name) + ",\"version\":" + V + ",\"stringRepresentation\":"
                + "\"'File of ' + Name\",\"certification\":\"NONE\",\"type\":\"STANDARD\",\"schemeNames\":\"" + scheme + "\","
                + "\"timeoutInSeconds\":60,\"parameter-definitions\":[{\"name\":\"Name\",\"type\":\"String\",\"mandatory\":true},"
                + "{\"name\":\"Count\",\"type\":\"Integer\",\"mandatory\":true}],\"parameter-mappings\":[{\"objectName\":\"Host\","
                + "\"parameterName\":\"Name\",\"attribute\":\"name\",\"type\":" + entry + "},{\"objectName\":\"Count\",\"parameterName\":"
                + "\"Count\"}],\"reservationScript\":\"UPDATE " + scheme + ".host SET serial = 'reserved' WHERE name = Name\","
                + "\"congruenceTest\":\"SELECT name FROM " + scheme + ".host WHERE name = '${Name}'\",\"command-implementations\":"
                + "[{\"command\":" + quote(SCRIPT) + ",\"commandLanguage\":\"PERL\"}]}").status);
        String hostCommand = call("GET", "commands/" + find("\"uuid\":\"([^\"]+)\",\"name\":" + quote(name), call("GET", "commands", null).body), null).body;
        // $Prefix feeds the finder's filter parameter, and the host it picks becomes host1.
        // FilePath and Name both come from host1.name, and Count is fixed at 2. The regex takes
        // the finder's single flat parameter object.
        Answer created = call("POST", "workflows", "{\"workflowDetailRepresentation\":{\"name\":\"it_found_" + SUFFIX + "\","
                + "\"certification\":\"NONE\",\"version\":" + V + ",\"customHttpMethodType\":\"NA\",\"userInputGroups\":[{\"name\":"
                + "\"Inputs\",\"userInputs\":[{\"name\":\"$Prefix\",\"displayName\":\"Prefix\",\"mandatory\":true,\"userInputType\":"
                + "{\"type\":\"String\"}}]}],\"returnParameters\":[{\"name\":\"FilePath\",\"value\":" + quote("'" + DIR + "' + host1.name + '.txt'")
                + "}],\"workflowCommand\":[{\"commandAlias\":\"file\",\"commandDefinition\":" + hostCommand + ",\"breakpointBeforeCommand\":false}],"
                + "\"row\":[{\"executionCondition\":{\"type\":\"Always\"},\"command-detail\":[{\"workflowCommandAlias\":\"file\","
                + "\"executionCondition_commandDetails\":{\"type\":\"Always\"},\"failureStrategy\":\"ABORT\",\"commandMappedObjects\":"
                + "[{\"objectName\":\"Host\",\"variableName\":\"host1\",\"dictionary-entry\":" + entry + ",\"resource-selector\":{\"finder\":"
                + finder + ",\"filter-parameter-value\":[{\"parameter\":" + find("\"parameter\":\\[(\\{[^{}]*\\})\\]", finder)
                + ",\"value\":\"$Prefix\"}],\"resourceSelectorType\":\"ABORT\",\"execution-condition\":{\"type\":\"Always\"},"
                + "\"dictionary-entry\":" + entry + "}}],\"otherParameters\":[{\"parameterDefinition\":"
                + find("(\\{[^{}]*\"name\":\"Count\"[^{}]*\\})", hostCommand) + ",\"value\":\"2\"}]}]}]}}");
        assertEquals(201, created.status, created.body);
        String uuid = find("\"uuid\":\"([^\"]+)\",\"name\"", created.body);
        // Only beta starts with "be", so the preview names beta's file.
        assertEquals("[{\"key\":\"FilePath\",\"value\":\"" + DIR + "beta_" + SUFFIX + ".txt\"}]",
                call("POST", "workflows/" + uuid + "/preview", "{\"userInputValues\":[{\"key\":\"Prefix\",\"value\":\"be\"}]}").body);
        // No host starts with "zz", so the finder finds nothing and the preview is refused with
        // 400.
        assertEquals(400, call("POST", "workflows/" + uuid + "/preview", "{\"userInputValues\":[{\"key\":\"Prefix\",\"value\":\"zz\"}]}").status);
        // "g" selects gamma. Its run writes two lines and reserves it.
        String job = find("\"jobId\":(\\d+)", call("POST", "workflows/" + uuid + "/jobs", "{\"userInputValues\":[{\"key\":\"Prefix\","
                + "\"value\":\"g\"}]}").body);
        assertEquals("COMPLETED", status(uuid, job));
        assertEquals(2, Files.readAllLines(Paths.get(DIR + "gamma_" + SUFFIX + ".txt")).size());

        // the congruence test after the next acquisition finds the reserved host in the cache
        String reservation = "\"jobId\":" + job + ",[^{}]*\"cacheUpdated\":\"(\\w+)\"";
        // Before the next acquisition the reservation is not yet in the cache. After it, the
        // congruence test finds the host and the reservation reads Yes.
        assertEquals("No", find(reservation, call("GET", "reservation", null).body));
        acquire("hosts_" + SUFFIX);
        assertEquals("Yes", find(reservation, call("GET", "reservation", null).body));

        // the retention timers: the run ended two days ago, past the 24 hours its reservation is kept; its log stays
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://" + WfaServer.conf("DB_HOST") + ":"
                + WfaServer.conf("DB_PORT") + "/", WfaServer.conf("DB_ADMIN_USER"), WfaServer.conf("DB_ADMIN_PASSWORD"))) {
            PreparedStatement ended = connection.prepareStatement("UPDATE wfa.job_execution SET end_time = end_time - ? WHERE id = ?");
            // Two days in milliseconds: 2 · 24 · 3600 · 1000 = 172,800,000. The 1000L makes the
            // product a long.
            ended.setLong(1, 2 * 24 * 3600 * 1000L);
            ended.setInt(2, Integer.parseInt(job));
            // Exactly one changed row confirms the job id matched.
            assertEquals(1, ended.executeUpdate());
        }
        // After the reservation retention timer runs, this job's reservation is gone from the
        // list.
        trigger("ReservationRetentionServiceImpl");
        assertTrue(!call("GET", "reservation", null).body.contains("\"jobId\":" + job + ","));
        // The log retention timer runs as well, but this job's log must still read "Command
        // completed".
        trigger("WorkflowExecutionLogsRetentionServiceImpl");
        assertTrue(call("GET", "workflows/executions/" + job + "/log/0", null).body.contains("Command completed"));
    }
}
