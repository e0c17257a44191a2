/*
 * Checks the about, platform, licence, search and validation endpoints over REST, calling as
 * administrator through ConfigurationsIT.admin. Functions and users created here carry RUN in
 * their names, so repeated runs against the same server and search index do not collide. The
 * validation test corrupts a stored function in the database and writes the valid text back before
 * asserting.
 */
package com.soltevo.wfa.system;

import static com.soltevo.wfa.system.ConfigurationsIT.admin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.wfa.WfaServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * About, platform details, the licence, search and the validation of the designer content, called over REST.
 */
class SystemIT {

    /** Letters only, so that each run's names are new words to the search index. */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 26).chars()
            .mapToObj(c -> String.valueOf((char) ('a' + Character.digit(c, 26)))).collect(Collectors.joining());

    @BeforeAll
    static void start() throws Exception {
        // Starts the server once for the class.
        WfaServer.start();
    }

    @Test
    void aboutAndPlatformDetailsDescribeTheServer() throws Exception {
        String about = admin("GET", "/rest/system", null).body;
        // The about answer must hold a numeric major version and a dotted server IP; (?s) lets the
        // pattern span the whole JSON.
        assertTrue(about.matches("(?s).*\"wfa-software-version\":\\{\"majorVersion\":\"\\d+\".*\"serverIp\":\"[\\d.]+\".*"), about);
        // the OS that bin/start.sh names: uname's name and release, as the JVM reads them
        assertTrue(about.contains("\"os\":\"" + System.getProperty("os.name") + " " + System.getProperty("os.version") + "\""), about);
        // The platform answer is compared whole: Linux, with Perl as the only language.
        assertEquals("{\"platformName\":\"LINUX\",\"supportedLanguage\":[\"PERL\"]}", admin("GET", "/rest/platform_details", null).body);
    }

    @Test
    void withoutAValidKeyTheLicenceAnswersItsOwnError() throws Exception {
        // With no licence installed, the GET answers 500 with a plain-text message.
        WfaServer.Answer missing = admin("GET", "/rest/license", null);
        assertEquals(500, missing.status);
        assertEquals("Missing license", missing.body);
        // A key that fails validation answers 500 quoting the key, and the licence is still
        // missing afterwards.
        WfaServer.Answer invalid = admin("PUT", "/rest/license", "{\"key\":\"license\",\"value\":\"bm8gZGF0ZQ==\"}");
        assertEquals(500, invalid.status);
        assertEquals("Could not validate license key 'bm8gZGF0ZQ=='", invalid.body);
        assertEquals("Missing license", admin("GET", "/rest/license", null).body);
    }

    @Test
    void searchFindsTheDesignerContentByTermAndRefusesAnUnknownContext() throws Exception {
        // Both functions share the prefix quota+RUN, so searching that prefix must find both.
        createFunction("quota" + RUN + "Doubler", "q * 2");
        createFunction("quota" + RUN + "Halver", "q / 2");
        String all = admin("GET", "/rest/search?term=quota" + RUN, null).body;
        assertTrue(all.contains("\"name\":\"quota" + RUN + "Doubler\",\"type\":\"FunctionDefinition\"")
                && all.contains("\"name\":\"quota" + RUN + "Halver\""), all);
        // The term is lower case here and still finds Halver, while Doubler is left out.
        String one = admin("GET", "/rest/search?context=FUNCTIONS&term=quota" + RUN + "halver", null).body;
        assertTrue(one.contains("Halver") && !one.contains("Doubler"), one);
        // an operator gets in a named context what the all-sources search gives it: no functions
        assertEquals(201, admin("POST", "/rest/users", "{\"name\":\"op" + RUN + "\",\"password\":\"Oper-pass1!\",\"roleType\":\"Operator\"}").status);
        // The operator's search sends no content type and no body, and gets an empty array.
        assertEquals("[]", WfaServer.call("GET", "/rest/search?context=FUNCTIONS&term=quota" + RUN + "halver", "op" + RUN, "Oper-pass1!",
                null, null, "Accept", "application/json").body);
        // An unknown context is refused with 400 and a message naming it.
        WfaServer.Answer unknown = admin("GET", "/rest/search?context=NOPE&term=quota", null);
        assertEquals(400, unknown.status);
        assertTrue(unknown.body.startsWith("Unknown context NOPE."), unknown.body);
    }

    @Test
    void validationListsOnlyTheContentThatNoLongerCompiles() throws Exception {
        String name = "valid" + RUN + "Check";
        createFunction(name, "q + 1");
        // The function compiles right after creation, so the report does not name it.
        assertFalse(admin("GET", "/rest/configurations/validate", null).body.contains(name));
        // Connects as the WFA database user to change the stored definition directly.
        try (Connection db = DriverManager.getConnection("jdbc:mariadb://" + WfaServer.conf("DB_HOST") + ":" + WfaServer.conf("DB_PORT")
                + "/wfa", WfaServer.conf("WFA_DB_USER"), WfaServer.conf("WFA_DB_PASSWORD"));
             PreparedStatement update = db.prepareStatement("UPDATE function_definition SET mvel_definition = ? WHERE name = ?")) {
            // q + ; is not a statement, which is the compile error the report must show.
            update.setString(1, "def " + name + "(q) { return q + ; }");
            update.setString(2, name);
            update.executeUpdate();
            WfaServer.Answer invalid = admin("GET", "/rest/configurations/validate", null);
            // The valid definition is written back before any assertion, so a failed check still
            // leaves the function compiling.
            update.setString(1, "def " + name + "(q) { return q + 1; }");
            update.executeUpdate();
            assertEquals(200, invalid.status);
            assertTrue(invalid.body.contains("{\"type\":\"Function\",\"identifiers\":\"[name=" + name + "]\",\"message\":\"Mvel function: '"
                    + name + "' has compilation errors: [Error: not a statement]"), invalid.body);
            assertFalse(invalid.body.contains("\"valid\":true"), invalid.body);
        }
    }

    private static void createFunction(String name, String body) throws Exception {
        // Posts a definition of the form def name(q) { return body; } with version 1.0.0 and no
        // certification, and requires 201.
        assertEquals(201, admin("POST", "/rest/functions", "{\"name\":\"" + name + "\",\"mvelDefinition\":\"def " + name + "(q) { return "
                + body + "; }\",\"certification\":\"NONE\",\"version\":{\"major\":1,\"minor\":0,\"revision\":0}}").status);
    }
}
