/*
 * Starts an in-memory LDAP directory loaded from an LDIF file alongside the shared WFA server and
 * registers it through the REST API. It then checks that directory users log in with the role of
 * the group mapped to them, and that the admin manages LDAP group mappings. start must run before
 * the tests, which both read url and the admin credentials; stop first disables LDAP and then
 * deletes the server entry before the directory shuts down. Every call goes through UsersIT.call.
 * Groups created in one test are not removed by it.
 */
package com.soltevo.wfa.users;

import static com.soltevo.wfa.users.UsersIT.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.wfa.WfaServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import java.net.URLEncoder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * LDAP through /rest/system/ldap and /rest/ldap_groups against an in-memory directory laid out like Active
 * Directory (src/test/resources/ldap/directory.ldif), and the login of its users through LdapLoginModule with their group's role.
 */
class LdapIT {

    /**
     * Its port is only known once it listens, so url is derived after startListening.
     */
    private static InMemoryDirectoryServer directory;
    private static String url;
    private static String admin;
    private static String adminPassword;

    @BeforeAll
    static void start() throws Exception {
        WfaServer.start();
        admin = WfaServer.conf("WFA_ADMIN_USER");
        adminPassword = WfaServer.conf("WFA_ADMIN_PASSWORD");
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("DC=example,DC=com");
        // A null schema turns off schema checking, so entries with Active Directory attributes
        // such as sAMAccountName and memberOf import without a matching schema.
        config.setSchema(null);
        directory = new InMemoryDirectoryServer(config);
        // true clears the directory before importing; the relative path resolves against the
        // working directory, so the tests must run from the module directory.
        directory.importFromLDIF(true, "src/test/resources/ldap/directory.ldif");
        directory.startListening();
        url = "ldap://localhost:" + directory.getListenPort();
    }

    @AfterAll
    static void stop() throws Exception {
        // Disabling comes before deleting the server; the url is encoded because its colons and
        // slashes would otherwise split the path.
        call("PUT", "/system/ldap", admin, adminPassword, configuration(false, "", ""));
        call("DELETE", "/system/ldap/servers/" + URLEncoder.encode(url, "UTF-8"), admin, adminPassword, null);
        directory.shutDown(true);
    }

    private static String configuration(boolean enabled, String adminGroups, String architectGroups) {
        return "{\"enabled\":" + enabled + ",\"ldapServerUrlList\":\"" + url + "\",\"usernameAttribute\":\"sAMAccountName\","
                + "\"searchTimeOutSeconds\":5,\"distinguishedNameAttribute\":\"distinguishedName\",\"mailAttribute\":\"mail\","
                + "\"groupMembershipAttribute\":\"memberOf\",\"adminGroups\":\"" + adminGroups + "\",\"architectGroups\":\""
                + architectGroups + "\",\"operatorGroups\":\"\",\"guestGroups\":\"\",\"approverGroups\":\"\"}";
    }

    @Test
    void configuredLdapUsersLogInWithTheirGroupsRole() throws Exception {
        String server = "{\"url\":\"" + url + "\",\"bindUsername\":\"CN=svc,DC=example,DC=com\",\"bindPassword\":\"Svc-pass1!\","
                + "\"baseDistinguishedName\":\"DC=example,DC=com\"}";
        // The server must exist before the configuration that names its url is enabled.
        assertEquals(201, call("POST", "/system/ldap/servers", admin, adminPassword, server).status);
        assertEquals(200, call("PUT", "/system/ldap", admin, adminPassword, configuration(true, "WFA Admins", "WFA Architects")).status);
        String read = call("GET", "/system/ldap", admin, adminPassword, null).body;
        assertTrue(read.contains("\"enabled\":true") && read.contains("\"adminGroups\":\"WFA Admins\"") && read.contains(url), read);

        // The test endpoint binds with the given name and password: 200 for the right password,
        // 400 for a wrong one.
        assertEquals(200, call("POST", "/system/ldap/test", admin, adminPassword, "{\"name\":\"lmorgan\",\"password\":\"Morgan-pass1!\"}").status);
        assertEquals(400, call("POST", "/system/ldap/test", admin, adminPassword, "{\"name\":\"lmorgan\",\"password\":\"wrong\"}").status);
        // This posts an unsaved configuration: replacing its only "}" inserts an ldapServers array
        // before the closing brace, and the server JSON is appended after the replace so its own
        // braces stay intact.
        String tested = call("POST", "/system/ldap", admin, adminPassword, "{\"userName\":\"rpatel\",\"password\":\"Patel-pass1!\","
                + "\"ldapConfiguration\":" + configuration(true, "", "").replace("}", ",\"ldapServers\":[" + server + "]}") + "}").body;
        assertTrue(tested.contains("CN=Storage Team,OU=Groups,DC=example,DC=com") && tested.contains("rpatel@example.com"), tested);

        // a group made through /ldap_groups gives its role too; the architect comes from the parent of its group
        assertEquals(201, call("POST", "/ldap_groups", admin, adminPassword, "{\"name\":\"WFA Operators\",\"roleType\":\"Operator\"}").status);
        // Each row holds the login name, its password, the expected role and the expected group
        // name.
        String[][] logins = { { "lmorgan", "Morgan-pass1!", "Admin", "WFA Admins" }, { "tkato", "Kato-pass1!", "Operator", "WFA Operators" },
                { "rpatel", "Patel-pass1!", "Architect", "WFA Architects" } };
        for (String[] login : logins) {
            String me = call("GET", "/users/who_am_i", login[0], login[1], null).body;
            assertTrue(me.contains("\"roleType\":\"" + login[2] + "\"") && me.contains("\"groupName\":\"" + login[3] + "\"")
                    && me.contains("\"ldap\":true"), me);
        }
        // A directory user whose login is refused gets 401 rather than a role.
        assertEquals(401, call("GET", "/users/who_am_i", "bsales", "Sales-pass1!", null).status);
        assertEquals(403, call("GET", "/users/lmorgan", "tkato", "Kato-pass1!", null).status);
        // A non-admin listing LDAP groups sees only its own group.
        String own = call("GET", "/ldap_groups", "tkato", "Kato-pass1!", null).body;
        assertTrue(own.contains("\"WFA Operators\"") && !own.contains("\"WFA Admins\""), own);
        // This runs after the loop, once each directory user has logged in.
        assertTrue(call("GET", "/users", "lmorgan", "Morgan-pass1!", null).body.contains("\"tkato\""));
    }

    @Test
    void theAdminManagesLdapGroups() throws Exception {
        assertEquals(201, call("POST", "/ldap_groups", admin, adminPassword, "{\"name\":\"Finance\",\"roleType\":\"Guest\"}").status);
        // A group without roleType is refused.
        assertEquals(400, call("POST", "/ldap_groups", admin, adminPassword, "{\"name\":\"NoRole\"}").status);
        String group = call("GET", "/ldap_groups/Finance", admin, adminPassword, null).body;
        // The leading greedy .* makes the capture take the last "id" in the body; with no match
        // replaceAll returns the body unchanged.
        String id = group.replaceAll("(?s).*\"id\":(\\d+).*", "$1");
        // An update answers 201 here, not 200.
        assertEquals(201, call("PUT", "/ldap_groups/" + id, admin, adminPassword, "{\"name\":\"Finance\",\"roleType\":\"Approver\"}").status);
        assertTrue(call("GET", "/ldap_groups", admin, adminPassword, null).body.contains("\"roleType\":\"Approver\""));
        // The group shows up under operator_approver once its role is Approver.
        assertTrue(call("GET", "/ldap_groups/operator_approver", admin, adminPassword, null).body.contains("\"Finance\""));
        assertEquals(200, call("DELETE", "/ldap_groups/" + id + "/remove", admin, adminPassword, null).status);
        assertEquals(404, call("GET", "/ldap_groups/Finance", admin, adminPassword, null).status);
        // Removing an id a second time gives 400, not 404.
        assertEquals(400, call("DELETE", "/ldap_groups/" + id + "/remove", admin, adminPassword, null).status);
    }
}
