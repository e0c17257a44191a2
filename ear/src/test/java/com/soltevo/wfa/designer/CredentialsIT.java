package com.soltevo.wfa.designer;

import static com.soltevo.wfa.designer.Designer.SUFFIX;
import static com.soltevo.wfa.designer.Designer.call;
import static com.soltevo.wfa.designer.Designer.field;
import static com.soltevo.wfa.designer.Designer.quote;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.wfa.WfaServer;
import com.soltevo.wfa.WfaServer.Answer;

import org.junit.jupiter.api.Test;

/**
 * Remote system types and credentials: the type's Perl connectivity script logs in to a system over HTTPS (this
 * server's REST API stands for one), run by test_script and by the credential tests.
 */
class CredentialsIT {

    /**
     * The script uses the variables $Ip, $Port, $UserName, $Password and $Timeout, skips
     * certificate checks, and dies with the HTTP status on a failed login, which gives the
     * "failed: 401" text the tests look for.
     */
    static final String LOGIN = "use HTTP::Tiny;\nuse MIME::Base64;\n"
            + "my $answer = HTTP::Tiny->new(timeout => $Timeout, verify_SSL => 0)->get(\"https://$Ip:$Port/rest/users/who_am_i\",\n"
            + "    { headers => { Authorization => 'Basic ' . encode_base64(\"$UserName:$Password\", '') } });\n"
            + "die \"Login to $Ip:$Port failed: $answer->{status}\\n\" unless $answer->{success};\n";

    /**
     * The type's only protocol is HTTPS, with the server's HTTPS_PORT as default port and a 30
     * second default timeout, so no test needs to name a port.
     */
    static String type(String name) {
        return "{\"name\":" + quote(name) + ",\"certification\":\"NONE\",\"version\":{\"major\":1,\"minor\":0,\"revision\":0},"
                + "\"connectionProtocol\":\"HttpsOnly\",\"protocolDetails\":[{\"protocol\":\"HTTPS\",\"defaultPort\":"
                + WfaServer.conf("HTTPS_PORT") + ",\"defaultTimeout\":30}],\"connectivityScript\":" + quote(LOGIN) + "}";
    }

    /**
     * userName is always admin; trust says whether the caller accepts the system's certificate.
     */
    static String credential(String ip, String matchType, String type, String password, boolean trust) {
        return "{\"ip\":" + quote(ip) + ",\"matchType\":\"" + matchType + "\",\"remoteSystemType\":" + quote(type)
                + ",\"userName\":\"admin\",\"password\":" + quote(password) + ",\"trustCertificate\":" + trust + "}";
    }

    @Test
    void aTypesConnectivityScriptTestsItsCredentials() throws Exception {
        WfaServer.start();
        String name = "it_system_" + SUFFIX;
        assertEquals(201, call("POST", "/remote_system_types", type(name)).status);
        String uuid = field(call("GET", "/remote_system_types", null).body, name, "uuid");
        String password = WfaServer.conf("WFA_ADMIN_PASSWORD");
        // Left open after the password key, so each call appends its own password and the closing
        // brace.
        String test = "{\"remoteSystemType\":" + type(name) + ",\"hostNameIp\":\"127.0.0.1\",\"userName\":\"admin\",\"password\":";
        assertTrue(call("POST", "/remote_system_types/test_script", test + quote(password) + "}").body.contains("credentials are valid"));
        Answer wrong = call("POST", "/remote_system_types/test_script", test + "\"wrong\"}");
        assertTrue(wrong.status == 500 && wrong.body.contains("failed: 401"), wrong.body);

        // Its status is not checked, so this clears a credential left from an earlier run whether
        // or not one exists.
        call("DELETE", "/credentials/127.0.0.1", null);
        // a self-signed certificate is shown, not stored, until the caller trusts it
        Answer untrusted = call("POST", "/credentials", credential("127.0.0.1", "EXACT", name, password, false));
        assertTrue(untrusted.body.contains("BEGIN CERTIFICATE") && untrusted.body.contains("\"trustCertificate\":false"), untrusted.body);
        assertEquals(404, call("GET", "/credentials/127.0.0.1", null).status);
        Answer added = call("POST", "/credentials", credential("127.0.0.1", "EXACT", name, password, true));
        assertEquals(201, added.status, added.body);
        assertTrue(added.body.contains("\"name\":\"localhost\"") && !added.body.contains(password), added.body);
        assertTrue(call("GET", "/credentials/localhost", null).body.contains(quote(name)));
        assertEquals(200, call("GET", "/credentials/localhost/test", null).status);
        Answer wrongPassword = call("POST", "/credentials/test", credential("127.0.0.1", "EXACT", name, "wrong", false));
        assertTrue(wrongPassword.status == 500 && wrongPassword.body.contains("failed: 401"), wrongPassword.body);

        assertEquals(204, call("DELETE", "/credentials/127.0.0.1", null).status);
        // a PATTERN credential is matched against the host a test names
        assertEquals(201, call("POST", "/credentials", credential("localhost", "PATTERN", name, password, true)).status);
        assertTrue(call("GET", "/credentials/localhost/test", null).body.contains("'testIp' was not provided"));
        assertTrue(call("GET", "/credentials/localhost/test?testIp=127.0.0.1", null).body.contains("does not match"));
        assertEquals(200, call("GET", "/credentials/localhost/test?testIp=localhost", null).status);
        assertEquals(204, call("DELETE", "/credentials/localhost", null).status);
        assertEquals(200, call("DELETE", "/remote_system_types/" + uuid, null).status);
    }
}
