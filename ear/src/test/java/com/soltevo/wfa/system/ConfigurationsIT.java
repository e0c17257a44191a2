/*
 * Checks the notification and advanced settings of the configurations REST resource by saving each
 * setting as administrator and reading it back. For mail, SNMP and syslog, a local peer catches
 * what the server sends. Each peer starts before the setting is saved, and each of these three
 * settings is disabled again in finally, so later tests find it off. admin is package-visible and
 * static because SystemIT imports it.
 */
package com.soltevo.wfa.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.soltevo.wfa.WfaServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.internet.MimeMessage;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * /system/configurations as an administrator sets it: each notification setting is stored, and what the server
 * sends reaches a peer on this machine (GreenMail on SMTP_PORT, an SNMP4J manager, a UDP syslog receiver).
 */
class ConfigurationsIT {

    private static final String PATH = "/rest/system/configurations";
    /**
     * The trap variable whose value the tests compare with the test notification text.
     */
    private static final OID MESSAGE = new OID("1.3.6.1.4.1.789.1.1.12.0.2");

    @BeforeAll
    static void start() throws Exception {
        WfaServer.start();
    }

    /**
     * Calls as the administrator with JSON content type and accepted answer; json may be null for
     * GET and body-less PUT calls.
     */
    static WfaServer.Answer admin(String method, String path, String json) throws IOException {
        return WfaServer.call(method, path, WfaServer.conf("WFA_ADMIN_USER"), WfaServer.conf("WFA_ADMIN_PASSWORD"),
                "application/json", json, "Accept", "application/json");
    }

    @Test
    void aTestMailReachesEachRecipientThroughTheSmtpPeer() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(Integer.parseInt(WfaServer.conf("SMTP_PORT")), "127.0.0.1", "smtp"));
        smtp.start();
        try {
            String mail = "{\"enabled\":true,\"serverAddress\":\"localhost\",\"senderEmail\":\"wfa@example.org\",\"userName\":\"\",\"password\":\"\"}";
            assertEquals(200, admin("PUT", PATH + "/mail", mail).status);
            // Reading back the sender address shows the PUT stored the settings.
            assertTrue(admin("GET", PATH + "/mail", null).body.contains("\"senderEmail\":\"wfa@example.org\""));

            // Recipients are a comma-separated query parameter. Two addresses mean two delivered
            // messages, which is why the wait is for 2.
            assertEquals(200, admin("POST", PATH + "/mail/test?sendTestMailTo=ops@example.org,dev@example.org", mail).status);
            assertTrue(smtp.waitForIncomingEmail(10000, 2));
            MimeMessage[] received = smtp.getReceivedMessages();
            // One message is checked for the subject and the other for the sender, which comes
            // from the saved settings.
            assertEquals("Test Message From WFA", received[0].getSubject());
            assertEquals("wfa@example.org", received[1].getFrom()[0].toString());

            // An address without an @ (its spaces encoded as %20) makes the send fail with 500 and
            // a message naming the sender.
            WfaServer.Answer bad = admin("POST", PATH + "/mail/test?sendTestMailTo=ops%20at%20example.org", mail);
            assertEquals(500, bad.status);
            assertTrue(bad.body.contains("Failed to send mail message from:wfa@example.org"), bad.body);
        } finally {
            admin("PUT", PATH + "/mail", "{\"enabled\":false,\"serverAddress\":\"\",\"senderEmail\":\"\",\"userName\":\"\",\"password\":\"\"}");
            smtp.stop();
        }
    }

    @Test
    void aTestTrapReachesTheManagerAsV1ToEachHostAndAsV3WithTheShownEngineId() throws Exception {
        // The manager's USM gets a fresh local engine id, the default security protocols and
        // engine boots 0.
        USM usm = new USM(SecurityProtocols.getInstance().addDefaultProtocols(), new OctetString(MPv3.createLocalEngineID()), 0);
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        // Registering both MPv1 and MPv3 on one dispatcher lets the single listener accept the V1
        // traps and the V3 trap.
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv3(usm));
        // Port 0 on loopback lets the system pick a free UDP port, which is read back below and
        // given to the server.
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        Snmp manager = new Snmp(dispatcher, transport);
        // The responder adds PDUs from the transport's thread while the test thread reads the
        // list, hence a thread-safe list.
        List<PDU> traps = new CopyOnWriteArrayList<>();
        manager.addCommandResponder(event -> traps.add(event.getPDU()));
        manager.listen();
        int port = transport.getListenAddress().getPort();
        try {
            // Two management hosts, both this machine, so one test call must yield two V1 traps.
            String v1 = "{\"enable\":true,\"version\":\"V1\",\"managementHost\":\"127.0.0.1, localhost\",\"managementPort\":" + port
                    + ",\"notifyOnWorkflowStart\":true,\"notifyOnWorkflowFailure\":true,\"username\":\"\",\"authenticationProtocol\":\"SHA\","
                    + "\"authenticationPassword\":\"\",\"privacyProtocol\":\"AES128\",\"privacyPassword\":\"\"}";
            assertEquals(200, admin("PUT", PATH + "/snmp", v1).status);
            String stored = admin("GET", PATH + "/snmp", null).body;
            assertTrue(stored.contains("\"managementPort\":" + port) && stored.contains("\"notifyOnWorkflowFailure\":true"), stored);
            // waitFor(2) requires exactly two traps, one per listed host.
            assertEquals(200, admin("POST", PATH + "/snmp/test", v1).status);
            waitFor(traps, 2);
            assertEquals("Test SNMP Notification", traps.get(1).getVariable(MESSAGE).toString());

            String v3 = v1.replace("\"V1\"", "\"V3_AUTH_PRIV\"").replace("127.0.0.1, localhost", "127.0.0.1")
                    .replace("\"username\":\"\"", "\"username\":\"wfauser\"");
            String shortPassword = v3.replace("\"authenticationPassword\":\"\"", "\"authenticationPassword\":\"short\"");
            // An authentication password of five characters is refused with 400 before valid
            // passwords are filled in.
            assertEquals(400, admin("PUT", PATH + "/snmp", shortPassword).status);
            v3 = v3.replace("\"authenticationPassword\":\"\"", "\"authenticationPassword\":\"authpass123\"")
                    .replace("\"privacyPassword\":\"\"", "\"privacyPassword\":\"privpass123\"");
            assertEquals(200, admin("PUT", PATH + "/snmp", v3).status);
            // The server shows its engine id as hex. It is read only after the V3 save, and the
            // manager's user is registered for that engine id so that the trap's keys can be
            // derived.
            Matcher engineId = Pattern.compile("\"engineId\":\"(\\w+)\"").matcher(admin("GET", PATH + "/snmp", null).body);
            assertTrue(engineId.find());
            // The user must match the server's settings: SHA-256 HMAC-192 authentication and
            // AES-128 privacy with the same passwords. Otherwise the trap is not decoded and never
            // reaches the list.
            usm.addUser(new OctetString("wfauser"), new OctetString(Hex.decodeHex(engineId.group(1))), new UsmUser(
                    new OctetString("wfauser"), AuthHMAC192SHA256.ID, new OctetString("authpass123"), PrivAES128.ID, new OctetString("privpass123")));
            assertEquals(200, admin("POST", PATH + "/snmp/test", v3).status);
            waitFor(traps, 3);
            // The V3 trap is the third one received, after the two V1 traps.
            assertEquals("Test SNMP Notification", traps.get(2).getVariable(MESSAGE).toString());
        } finally {
            // Disables SNMP and restores the default port 162 with empty credentials.
            admin("PUT", PATH + "/snmp", "{\"enable\":false,\"version\":\"V1\",\"managementHost\":\"\",\"managementPort\":162,"
                    + "\"authenticationProtocol\":\"SHA\",\"privacyProtocol\":\"AES128\",\"username\":\"\",\"authenticationPassword\":\"\",\"privacyPassword\":\"\"}");
            manager.close();
        }
    }

    @Test
    void serverLogLinesReachTheSyslogPeerOnceEnabled() throws Exception {
        // The socket is bound to a free loopback port; the 10 s timeout makes receive throw
        // instead of hanging when nothing arrives.
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(10000);
            String syslog = "{\"enable\":true,\"host\":\"127.0.0.1:" + peer.getLocalPort() + "\",\"level\":\"INFO\"}";
            assertEquals(200, admin("PUT", PATH + "/syslog", syslog).status);
            // The stored setting must come back as exactly the JSON that was sent, field order
            // included.
            assertEquals(syslog, admin("GET", PATH + "/syslog", null).body);
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            // The test logs nothing itself; it waits for the first datagram the server sends after
            // the save.
            peer.receive(packet);
            String line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // A syslog priority in angle brackets, then WFA and a logger name in the server's
            // package. (?s) lets .* run across line breaks.
            assertTrue(line.matches("(?s)<\\d+>WFA \\[com\\.soltevo\\.wfa\\..*"), line);
        } finally {
            admin("PUT", PATH + "/syslog", "{\"enable\":false}");
        }
    }

    @Test
    void otherSettingsAreStoredAndReadBack() throws Exception {
        // The current settings are read whole, so the change is made by regex on that JSON and the
        // original text can be put back.
        String before = admin("GET", PATH + "/other_advanced", null).body;
        // The value is 101 plus the clock's millis modulo 800, so between 101 and 900; for
        // example, millis ending in 656 give 757.
        int finderMaxResults = 101 + (int) (System.currentTimeMillis() % 800);
        // [^]]* stops at the first closing bracket, so the whole priority list is replaced as long
        // as its entries contain no ].
        String changed = before.replaceFirst("\"finderMaxResults\":\\d+", "\"finderMaxResults\":" + finderMaxResults)
                .replaceFirst("\"commandLanguagePriorityOrders\":\\[[^]]*]", "\"commandLanguagePriorityOrders\":[\"POWER_SHELL\",\"PERL\"]");
        assertEquals(200, admin("PUT", PATH + "/other_advanced", changed).status);
        String after = admin("GET", PATH + "/other_advanced", null).body;
        assertTrue(after.contains("\"finderMaxResults\":" + finderMaxResults) && after.contains("[\"POWER_SHELL\",\"PERL\"]"), after);
        // Puts the settings back as they were read.
        admin("PUT", PATH + "/other_advanced", before);

        // initialSetup travels as a query parameter with no body, and reads back as a key/value
        // pair with the value as a string.
        assertEquals(200, admin("PUT", PATH + "/initialSetup?initialSetup=false", null).status);
        assertEquals("{\"key\":\"initialSetup\",\"value\":\"false\"}", admin("GET", PATH + "/initialSetup", null).body);
        assertEquals(200, admin("PUT", PATH + "/update_version_prompt_enabled?updateVersionPromptEnabled=true", null).status);
        assertEquals("true", admin("GET", PATH + "/get_update_version_prompt_enabled", null).body);
        // SQL formatting is only read and must be on.
        assertEquals("{\"key\":\"sqlFormatting\",\"value\":\"true\"}", admin("GET", PATH + "/sql_formatting_enabled", null).body);
        assertTrue(admin("GET", PATH + "/password_policy", null).body.contains("Must be at least 8 characters long."));
        // Switches the update prompt back off.
        admin("PUT", PATH + "/update_version_prompt_enabled?updateVersionPromptEnabled=false", null);
    }

    /**
     * Polls every 100 ms, at most 100 times (about 10 s), then requires exactly count traps, so an
     * extra trap fails the test as well as a missing one.
     */
    private static void waitFor(List<PDU> traps, int count) throws InterruptedException {
        for (int i = 0; i < 100 && traps.size() < count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, traps.size());
    }
}
