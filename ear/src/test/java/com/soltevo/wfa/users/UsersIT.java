package com.soltevo.wfa.users;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.wfa.WfaServer;
import com.soltevo.wfa.WfaServer.Answer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Local users through /rest/users as a client calls them: the admin manages them, each role logs in with its rights. */
class UsersIT {

    private static final String SUFFIX = Long.toString(System.currentTimeMillis() % 1000000, 36);
    private static int count;
    private static String admin;
    private static String adminPassword;

    @BeforeAll
    static void start() throws Exception {
        WfaServer.start();
        admin = WfaServer.conf("WFA_ADMIN_USER");
        adminPassword = WfaServer.conf("WFA_ADMIN_PASSWORD");
    }

    static Answer call(String method, String path, String user, String password, String json) throws Exception {
        return WfaServer.call(method, "/rest" + path, user, password, "application/json", json, "Accept", "application/json");
    }

    static String addUser(String role, String password) throws Exception {
        String name = role.substring(0, 2).toLowerCase() + (++count) + "_" + SUFFIX;
        Answer answer = call("POST", "/users", admin, adminPassword,
                "{\"name\":\"" + name + "\",\"password\":\"" + password + "\",\"roleType\":\"" + role + "\",\"email\":\"" + name + "@example.com\"}");
        assertEquals(201, answer.status, answer.body);
        return name;
    }

    @Test
    void theAdminManagesLocalUsers() throws Exception {
        String operator = addUser("Operator", "Oper-pass1!");
        String approver = addUser("Approver", "Appr-pass1!");
        Answer weak = call("POST", "/users", admin, adminPassword, "{\"name\":\"weak_" + SUFFIX + "\",\"password\":\"weakpass\",\"roleType\":\"Guest\"}");
        assertEquals(400, weak.status);
        assertTrue(weak.body.contains("does not meet"), weak.body);

        String all = call("GET", "/users", admin, adminPassword, null).body;
        assertTrue(all.contains("\"" + operator + "\"") && all.contains("\"" + approver + "\""), all);
        assertTrue(call("GET", "/users/" + approver, admin, adminPassword, null).body.contains("\"roleType\":\"Approver\""));
        assertEquals(404, call("GET", "/users/corp/nobody_" + SUFFIX, admin, adminPassword, null).status);
        String both = call("GET", "/users/operator_approver", admin, adminPassword, null).body;
        assertTrue(both.contains("\"" + operator + "\"") && both.contains("\"" + approver + "\"") && !both.contains("\"" + admin + "\""), both);

        assertEquals(200, call("PUT", "/users/" + operator, admin, adminPassword,
                "{\"name\":\"" + operator + "\",\"roleType\":\"Operator\",\"email\":\"new@example.com\"}").status);
        assertTrue(call("GET", "/users/" + operator, admin, adminPassword, null).body.contains("new@example.com"));

        // the operator sees only itself, changes its own password and logs in with the new one
        String own = call("GET", "/users", operator, "Oper-pass1!", null).body;
        assertTrue(own.contains("\"" + operator + "\"") && !own.contains("\"" + admin + "\""), own);
        assertEquals(403, call("GET", "/users/" + admin, operator, "Oper-pass1!", null).status);
        assertEquals(400, call("PUT", "/users/" + operator + "/password", operator, "Oper-pass1!",
                "{\"oldPassword\":\"wrong\",\"newPassword\":\"Oper-pass2!\"}").status);
        assertEquals(200, call("PUT", "/users/" + operator + "/password", operator, "Oper-pass1!",
                "{\"oldPassword\":\"Oper-pass1!\",\"newPassword\":\"Oper-pass2!\"}").status);
        assertTrue(call("GET", "/users/who_am_i", operator, "Oper-pass2!", null).body.contains("\"" + operator + "\""));

        assertEquals(400, call("DELETE", "/users/" + admin + "/remove", admin, adminPassword, null).status);
        assertEquals(400, call("DELETE", "/users/ghost_" + SUFFIX + "/remove", admin, adminPassword, null).status);
        assertEquals(200, call("DELETE", "/users/" + approver + "/remove", admin, adminPassword, null).status);
        assertEquals(404, call("GET", "/users/" + approver, admin, adminPassword, null).status);
    }

    @Test
    void eachRoleLogsInAndIsHeldToItsRights() throws Exception {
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
            assertEquals(403, call(mayNot[0], mayNot[1], user, "Role-pass1!", "POST".equals(mayNot[0]) ? "{}" : null).status, c[0] + " " + c[2]);
        }
        assertEquals(401, call("GET", "/users/who_am_i", "nobody_" + SUFFIX, "Role-pass1!", null).status);
    }

    @Test
    void sessionCallsLoginValidateAndLogout() throws Exception {
        Answer login = WfaServer.call("POST", "/rest/users/login", admin, adminPassword, null, null, "ntap_request_csrf_token", "1");
        assertEquals(200, login.status);
        String cookie = login.connection.getHeaderField("Set-Cookie");
        assertNotNull(cookie);
        assertTrue(cookie.startsWith("ntap_csrf="), cookie);
        assertEquals(200, call("POST", "/users/validate_credentials", null, null,
                "{\"username\":\"" + admin + "\",\"password\":\"" + adminPassword + "\"}").status);
        assertEquals(401, call("POST", "/users/validate_credentials", null, null,
                "{\"username\":\"" + admin + "\",\"password\":\"wrong\"}").status);
        assertEquals(200, call("POST", "/users/logout", admin, adminPassword, null).status);
    }
}
