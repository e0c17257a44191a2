/*
 * Drives the shared WFA server's REST endpoints, plus one SOAP call, as local users of each role.
 * call adds the /rest prefix and JSON headers and is also used by LdapIT; addUser creates a user
 * under the admin credentials loaded in start and returns its generated name. Tests then act as
 * those users by passing their credentials on each call, so password changes, role changes and
 * removals show up on the very next request. runWorkflow builds a one-command workflow and waits
 * for a job run by a given user. Names depend on SUFFIX and the shared counter, so users added in
 * different tests or runs do not clash even though not all are removed.
 */
package com.soltevo.wfa.users;

import static com.soltevo.wfa.WfaServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.wfa.WfaServer;
import com.soltevo.wfa.WfaServer.Answer;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Local users through /rest/users as a client calls them: the admin manages them, each role logs in with its rights. */
class UsersIT {

    /**
     * Current milliseconds modulo 1,000,000 in base 36, at most four characters; for example
     * 890123 gives "j2tn".
     */
    private static final String SUFFIX = Long.toString(System.currentTimeMillis() % 1000000, 36);
    /**
     * Incremented by each addUser across all tests of the class, so names stay distinct within one
     * run.
     */
    private static int count;
    private static String admin;
    private static String adminPassword;

    @BeforeAll
    static void start() throws Exception {
        WfaServer.start();
        admin = WfaServer.conf("WFA_ADMIN_USER");
        adminPassword = WfaServer.conf("WFA_ADMIN_PASSWORD");
    }

    /**
     * Package-private so LdapIT can import it; the body is sent as application/json and the answer
     * is asked for in JSON. A null user and password make an unauthenticated call, as
     * validate_credentials needs.
     */
    static Answer call(String method, String path, String user, String password, String json) throws Exception {
        return WfaServer.call(method, "/rest" + path, user, password, "application/json", json, "Accept", "application/json");
    }

    static String addUser(String role, String password) throws Exception {
        // First two letters of the role lower-cased, the counter, an underscore and SUFFIX: the
        // first "Operator" gives "op1_" followed by the suffix. The email is built from the same
        // name.
        String name = role.substring(0, 2).toLowerCase() + (++count) + "_" + SUFFIX;
        Answer answer = call("POST", "/users", admin, adminPassword,
                "{\"name\":\"" + name + "\",\"password\":\"" + password + "\",\"roleType\":\"" + role + "\",\"email\":\"" + name + "@example.com\"}");
        // The body is the failure message, so a refused creation shows the server's reason.
        assertEquals(201, answer.status, answer.body);
        return name;
    }

    @Test
    void theAdminManagesLocalUsers() throws Exception {
        String operator = addUser("Operator", "Oper-pass1!");
        String approver = addUser("Approver", "Appr-pass1!");
        // A password failing the password rules is refused with 400 and a message saying it does
        // not meet them.
        Answer weak = call("POST", "/users", admin, adminPassword, "{\"name\":\"weak_" + SUFFIX + "\",\"password\":\"weakpass\",\"roleType\":\"Guest\"}");
        assertEquals(400, weak.status);
        assertTrue(weak.body.contains("does not meet"), weak.body);

        String all = call("GET", "/users", admin, adminPassword, null).body;
        assertTrue(all.contains("\"" + operator + "\"") && all.contains("\"" + approver + "\""), all);
        assertTrue(call("GET", "/users/" + approver, admin, adminPassword, null).body.contains("\"roleType\":\"Approver\""));
        // An unknown name, here containing a slash, answers 404.
        assertEquals(404, call("GET", "/users/corp/nobody_" + SUFFIX, admin, adminPassword, null).status);
        String both = call("GET", "/users/operator_approver", admin, adminPassword, null).body;
        // The operator and approver both appear, the admin does not.
        assertTrue(both.contains("\"" + operator + "\"") && both.contains("\"" + approver + "\"") && !both.contains("\"" + admin + "\""), both);

        // A PUT without a password keeps the password and changes only role and email.
        assertEquals(200, call("PUT", "/users/" + operator, admin, adminPassword,
                "{\"name\":\"" + operator + "\",\"roleType\":\"Operator\",\"email\":\"new@example.com\"}").status);
        assertTrue(call("GET", "/users/" + operator, admin, adminPassword, null).body.contains("new@example.com"));

        // the operator sees only itself, changes its own password and logs in with the new one
        String own = call("GET", "/users", operator, "Oper-pass1!", null).body;
        assertTrue(own.contains("\"" + operator + "\"") && !own.contains("\"" + admin + "\""), own);
        assertEquals(403, call("GET", "/users/" + admin, operator, "Oper-pass1!", null).status);
        // A wrong old password gives 400, while the still-valid login credentials are accepted.
        assertEquals(400, call("PUT", "/users/" + operator + "/password", operator, "Oper-pass1!",
                "{\"oldPassword\":\"wrong\",\"newPassword\":\"Oper-pass2!\"}").status);
        assertEquals(200, call("PUT", "/users/" + operator + "/password", operator, "Oper-pass1!",
                "{\"oldPassword\":\"Oper-pass1!\",\"newPassword\":\"Oper-pass2!\"}").status);
        assertTrue(call("GET", "/users/who_am_i", operator, "Oper-pass2!", null).body.contains("\"" + operator + "\""));
        // a role that the admin changes holds at the user's next call
        assertEquals(403, call("GET", "/credentials", operator, "Oper-pass2!", null).status);
        assertEquals(200, call("PUT", "/users/" + operator, admin, adminPassword,
                "{\"name\":\"" + operator + "\",\"roleType\":\"Architect\",\"email\":\"new@example.com\"}").status);
        // Same credentials, no new login: only the stored role changed between the two calls.
        assertEquals(200, call("GET", "/credentials", operator, "Oper-pass2!", null).status);

        // The admin cannot remove itself, and removing an unknown user is also 400 rather than
        // 404.
        assertEquals(400, call("DELETE", "/users/" + admin + "/remove", admin, adminPassword, null).status);
        assertEquals(400, call("DELETE", "/users/ghost_" + SUFFIX + "/remove", admin, adminPassword, null).status);
        assertEquals(200, call("DELETE", "/users/" + approver + "/remove", admin, adminPassword, null).status);
        assertEquals(404, call("GET", "/users/" + approver, admin, adminPassword, null).status);
    }

    /** The user runs a workflow of one Perl command to its end; answers the job's id. */
    static String runWorkflow(String user, String password) throws Exception {
        // One name per run serves both the command and the workflow.
        String name = "users_it_hello_" + SUFFIX;
        // The command takes one mandatory String parameter, Message, and its Perl implementation
        // prints a greeting followed by its arguments.
        assertEquals(201, call("POST", "/commands", admin, adminPassword, "{\"name\":\"" + name + "\",\"type\":\"STANDARD\","
                + "\"timeoutInSeconds\":60,\"stringRepresentation\":\"Message\",\"version\":{\"major\":1,\"minor\":0,\"revision\":0},"
                + "\"parameter-definitions\":[{\"name\":\"Message\",\"type\":\"String\",\"mandatory\":true}],\"parameter-mappings\":"
                + "[{\"parameterName\":\"Message\",\"objectName\":\"Message\"}],\"command-implementations\":[{\"commandLanguage\":"
                + "\"PERL\",\"command\":\"print qq(Hello @ARGV)\"}]}").status);
        // The regex captures the uuid of the command with this name from the full list; the
        // command read by that uuid is then embedded verbatim as the workflow's commandDefinition.
        String command = call("GET", "/commands/" + find("\"uuid\":\"([^\"]+)\",\"name\":\"" + name + "\"",
                call("GET", "/commands", admin, adminPassword, null).body), admin, adminPassword, null).body;
        // One row with one step aliased Say that aborts on failure; its Message parameter
        // definition is the innermost object in the command JSON naming Message, and its value is
        // the quoted string 'users'.
        Answer workflow = call("POST", "/workflows", admin, adminPassword, "{\"workflowDetailRepresentation\":{\"name\":\"" + name
                + "\",\"certification\":\"NONE\",\"version\":{\"major\":1,\"minor\":0,\"revision\":0},\"customHttpMethodType\":\"NA\","
                + "\"userInputGroups\":[],\"returnParameters\":[],\"workflowCommand\":[{\"commandAlias\":\"Say\",\"commandDefinition\":" + command + "}],\"row\":[{\"executionCondition\":"
                + "{\"type\":\"Always\"},\"command-detail\":[{\"workflowCommandAlias\":\"Say\",\"failureStrategy\":\"ABORT\","
                + "\"executionCondition_commandDetails\":{\"type\":\"Always\"},\"otherParameters\":[{\"parameterDefinition\":"
                + find("(\\{[^{}]*\"name\":\"Message\"[^{}]*\\})", command) + ",\"value\":\"'users'\"}]}]}]}}");
        assertEquals(201, workflow.status, workflow.body);
        // The job is started as the given user, not the admin, using the uuid from the create
        // answer.
        Answer job = call("POST", "/workflows/" + find("\"uuid\":\"([^\"]+)\",\"name\"", workflow.body) + "/jobs", user, password,
                "{\"userInputValues\":[],\"comments\":\"it\"}");
        assertEquals(201, job.status, job.body);
        String id = find("\"jobId\":(\\d+)", job.body);
        // Polls once a second, at most 90 times, while the job is in an active state; the id is
        // returned whatever the final state, so callers check COMPLETED themselves.
        for (int i = 0; i < 90 && call("GET", "/workflows/jobs/" + id, user, password, null).body
                .matches(".*\"jobStatus\":\"(SCHEDULED|PENDING|PLANNING|EXECUTING)\".*"); i++) {
            Thread.sleep(1000);
        }
        return id;
    }

    @Test
    void aChangedPasswordOrARemovedUserLogsInNoMore() throws Exception {
        // an admin who ran a workflow changes its own password: the old one is refused at once, the new one kept
        String runner = addUser("Admin", "Admin-pass1!");
        String job = runWorkflow(runner, "Admin-pass1!");
        assertTrue(call("GET", "/workflows/jobs/" + job, runner, "Admin-pass1!", null).body.contains("\"jobStatus\":\"COMPLETED\""));
        // its command log is read as the execution is: not by a guest
        assertTrue(call("GET", "/workflows/executions/" + job + "/log/0", runner, "Admin-pass1!", null).body.contains("Command completed"));
        // A freshly added guest is refused the same log with 403.
        assertEquals(403, call("GET", "/workflows/executions/" + job + "/log/0", addUser("Guest", "Guest-pass1!"), "Guest-pass1!", null).status);
        assertEquals(200, call("PUT", "/users/" + runner + "/password", runner, "Admin-pass1!",
                "{\"oldPassword\":\"Admin-pass1!\",\"newPassword\":\"Admin-pass2!\"}").status);
        // The old password is refused on the very next call.
        assertEquals(401, call("GET", "/users/who_am_i", runner, "Admin-pass1!", null).status);
        assertEquals(200, call("GET", "/users/who_am_i", runner, "Admin-pass2!", null).status);
        long start = System.nanoTime(); // a repeated call is answered from the domain's cache, not logged in anew
        assertEquals(200, call("GET", "/system/configurations/mail", runner, "Admin-pass2!", null).status);
        // 5_000_000_000 nanoseconds is five seconds.
        assertTrue(System.nanoTime() - start < 5_000_000_000L);

        // a password changed by an admin, then by its user through the SOAP UserService
        String operator = addUser("Operator", "Oper-pass1!");
        assertEquals(200, call("GET", "/users/who_am_i", operator, "Oper-pass1!", null).status);
        // An admin sets another user's password without giving the old one.
        assertEquals(200, call("PUT", "/users/" + operator + "/password", admin, adminPassword, "{\"newPassword\":\"Oper-pass2!\"}").status);
        assertEquals(401, call("GET", "/users/who_am_i", operator, "Oper-pass1!", null).status);
        // Called directly because the path is outside /rest and the body is SOAP XML; SOAPAction
        // is sent as an empty quoted string, and the user authenticates with its current password
        // while changing it.
        assertEquals(200, WfaServer.call("POST", "/wfa-ws/UserService_doc", operator, "Oper-pass2!", "text/xml; charset=utf-8",
                "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.wfa.soltevo.com/\"><s:Body>"
                        + "<ws:changePassword><oldPassword>Oper-pass2!</oldPassword><newPassword>Oper-pass3!</newPassword>"
                        + "</ws:changePassword></s:Body></s:Envelope>", "SOAPAction", "\"\"").status);
        assertEquals(401, call("GET", "/users/who_am_i", operator, "Oper-pass2!", null).status);
        assertEquals(200, call("GET", "/users/who_am_i", operator, "Oper-pass3!", null).status);

        // removed users log in no more; the removed admin's run still lists and reads
        assertEquals(200, call("DELETE", "/users/" + runner + "/remove", admin, adminPassword, null).status);
        assertEquals(200, call("DELETE", "/users/" + operator + "/remove", admin, adminPassword, null).status);
        // Refused even for a call the runner made successfully before its removal.
        assertEquals(401, call("GET", "/system/configurations/mail", runner, "Admin-pass2!", null).status);
        assertEquals(401, call("GET", "/users/who_am_i", operator, "Oper-pass3!", null).status);
        // The trailing comma keeps a job 12 from matching "id":123.
        assertTrue(call("GET", "/workflows/executions", admin, adminPassword, null).body.contains("\"id\":" + job + ","));
        assertTrue(call("GET", "/workflows/jobs/" + job, admin, adminPassword, null).body.contains("\"jobStatus\":\"COMPLETED\""));
    }

    @Test
    void eachRoleLogsInAndIsHeldToItsRights() throws Exception {
        // Each row holds a role, a call that role may make and a call it may not, each given as
        // method and path.
        String[][] cases = { // role, a call it may make, a call it may not make
                { "Architect", "GET /credentials", "POST /users" },
                { "Approver", "GET /users/operator_approver", "GET /credentials" },
                { "Operator", "GET /users/who_am_i", "GET /system/configurations/mail" },
                { "Guest", "GET /users", "GET /backups" },
                { "Backup", "GET /users/who_am_i", "GET /credentials" } };
        for (String[] c : cases) {
            String user = addUser(c[0], "Role-pass1!");
            String me = call("GET", "/users/who_am_i", user, "Role-pass1!", null).body;
            assertTrue(me.contains("\"roleType\":\"" + c[0] + "\""), me);
            String[] may = c[1].split(" ");
            String[] mayNot = c[2].split(" ");
            assertEquals(200, call(may[0], may[1], user, "Role-pass1!", null).status, c[0] + " " + c[1]);
            // A POST carries an empty JSON object, every other method no body.
            assertEquals(403, call(mayNot[0], mayNot[1], user, "Role-pass1!", "POST".equals(mayNot[0]) ? "{}" : null).status, c[0] + " " + c[2]);
        }
        // A name never created is refused with 401.
        assertEquals(401, call("GET", "/users/who_am_i", "nobody_" + SUFFIX, "Role-pass1!", null).status);
    }

    @Test
    void sessionCallsLoginValidateAndLogout() throws Exception {
        // No body or content type; the ntap_request_csrf_token header asks for a CSRF cookie,
        // which the login answer sets as ntap_csrf.
        Answer login = WfaServer.call("POST", "/rest/users/login", admin, adminPassword, null, null, "ntap_request_csrf_token", "1");
        assertEquals(200, login.status);
        String cookie = login.connection.getHeaderField("Set-Cookie");
        assertNotNull(cookie);
        assertTrue(cookie.startsWith("ntap_csrf="), cookie);
        // Credentials travel in the body and the call itself is unauthenticated: right ones give
        // 200, a wrong password 401.
        assertEquals(200, call("POST", "/users/validate_credentials", null, null,
                "{\"username\":\"" + admin + "\",\"password\":\"" + adminPassword + "\"}").status);
        assertEquals(401, call("POST", "/users/validate_credentials", null, null,
                "{\"username\":\"" + admin + "\",\"password\":\"wrong\"}").status);
        assertEquals(200, call("POST", "/users/logout", admin, adminPassword, null).status);
    }
}
