package com.soltevo.wfa.rs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.soltevo.wfa.WfaServer;

/** The REST API's login (CUSTOM-BASIC on the security domain wfa): who_am_i answers the logged-in user. */
class LoginIT {

    @BeforeAll
    static void start() throws Exception {
        WfaServer.start();
    }

    @Test
    void whoAmIAnswersTheAdminAndAWrongPassword401() throws Exception {
        String admin = WfaServer.conf("WFA_ADMIN_USER");
        WfaServer.Answer answer = WfaServer.call("GET", "/rest/users/who_am_i", admin,
                WfaServer.conf("WFA_ADMIN_PASSWORD"), null, null);
        assertEquals(200, answer.status, answer.body);
        assertTrue(answer.body.contains("<user") && answer.body.contains("name=\"" + admin + "\""), answer.body);

        assertEquals(401, WfaServer.call("GET", "/rest/users/who_am_i", admin, "wrong", null, null).status);
    }
}
