package com.soltevo.wfa.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.soltevo.wfa.WfaServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * AutoSupport through /rest/system/asup: the package is sent over HTTP to the receiver stand-in
 * (stubs/asup-receiver, on the port of the default HTTP destination) and over SMTP to GreenMail, and downloaded;
 * each holds the scrubbed database dump.
 */
class AsupIT {
    private static final String PATH = "/rest/system/asup";

    @BeforeAll
    static void start() throws Exception {
        WfaServer.start();
    }

    private static WfaServer.Answer admin(String method, String path, String json) throws Exception {
        return WfaServer.call(method, path, WfaServer.conf("WFA_ADMIN_USER"), WfaServer.conf("WFA_ADMIN_PASSWORD"),
                "application/json", json, "Accept", "application/json");
    }

    private static String config(String protocol, String destination, String proxyPort) {
        return "{\"protocol\":\"" + protocol + "\",\"destination\":\"" + destination + "\",\"content\":\"CONFIGURATION_ONLY\","
                + "\"scheduler\":{\"hour\":3,\"enabled\":false,\"week-day\":\"TUESDAY\"},"
                + "\"proxy\":{\"host\":\"" + (proxyPort.isEmpty() ? "" : "localhost") + "\",\"port\":\"" + proxyPort + "\"},"
                + "\"runtime\":{\"site\":\"Lab\",\"company\":\"Soltevo\",\"host\":\"vm\",\"os\":\"linux\",\"url\":\"https://localhost:8443\","
                + "\"system-id\":\"asup-it\",\"ha-configured\":false},\"enabled\":true,\"sender-mail-address\":\"wfa@example.org\"}";
    }

    /** The file list of a 7z package and its backup.sql. */
    private static String unpack(File archive) throws Exception {
        return sevenZip("l", archive) + sevenZip("x", "-so", archive, "backup.sql");
    }

    private static String sevenZip(Object... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "7za";
        for (int i = 0; i < args.length; i++) {
            command[i + 1] = args[i].toString();
        }
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    private static void assertScrubbedPackage(String unpacked) {
        for (String entry : new String[] {"system-support-info.xml", "backup.sql", "validation.xml", "X-HEADER-DATA"}) {
            assertTrue(unpacked.contains(entry), entry);
        }
        assertTrue(unpacked.contains("(1,'admin','xxxxxxxx"), "the admin's password is scrubbed");
    }

    @Test
    void theConfigurationIsSavedAndSentOverHttpToTheReceiverButNotThroughABadProxy() throws Exception {
        String destination = admin("GET", PATH + "/destination/HTTP", null).body;
        Matcher url = Pattern.compile("\"value\":\"(http://localhost:(\\d+)/[^\"]*)\"").matcher(destination);
        assertTrue(url.find(), destination);
        assertEquals(400, admin("GET", PATH + "/destination/FTP", null).status);

        File received = Files.createTempDirectory("asup-received").toFile();
        Process receiver = new ProcessBuilder("java", "stubs/asup-receiver/AsupReceiver.java", url.group(2), received.getPath())
                .directory(WfaServer.ROOT).redirectErrorStream(true).start();
        try {
            receiver.getInputStream().read(); // it listens once it speaks
            assertEquals(200, admin("PUT", PATH, config("HTTP", url.group(1), "")).status);
            assertTrue(admin("GET", PATH, null).body.contains("\"destination\":\"" + url.group(1) + "\""));

            assertEquals(204, admin("POST", PATH + "/send", "").status);
            assertScrubbedPackage(unpack(new File(received, "1.7z")));
            assertTrue(new String(Files.readAllBytes(new File(received, "1.headers").toPath()), StandardCharsets.UTF_8).contains("X-netapp-asup-product-site: Lab"));

            WfaServer.Answer refused = admin("POST", PATH + "/send", config("HTTP", url.group(1), "1"));
            assertEquals(500, refused.status);
            assertTrue(refused.body.contains("Connection refused"), refused.body);
            assertFalse(new File(received, "2.7z").exists());
        } finally {
            receiver.destroy();
            admin("PUT", PATH, config("HTTP", "", "").replace("\"enabled\":true", "\"enabled\":false"));
        }
    }

    @Test
    void thePackageIsDownloadedButNotForAnUnknownProtocol() throws Exception {
        WfaServer.Answer download = admin("POST", PATH + "/download", config("HTTP", "", ""));
        assertEquals(303, download.status, download.body);
        File archive = File.createTempFile("asup", ".7z");
        try (InputStream in = new URL(download.connection.getHeaderField("Location")).openStream()) {
            Files.copy(in, archive.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        assertScrubbedPackage(unpack(archive));

        WfaServer.Answer refused = admin("POST", PATH + "/download", config("FTP", "", ""));
        assertEquals(500, refused.status);
        assertTrue(refused.body.contains("not one of the values accepted"), refused.body);
    }

    @Test
    void thePackageIsMailedThroughTheSmtpPeer() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(Integer.parseInt(WfaServer.conf("SMTP_PORT")), "127.0.0.1", "smtp"));
        smtp.start();
        try {
            String mail = "{\"enabled\":true,\"serverAddress\":\"localhost\",\"senderEmail\":\"wfa@example.org\",\"userName\":\"\",\"password\":\"\"}";
            assertEquals(200, admin("PUT", "/rest/system/configurations/mail", mail).status);
            String destination = admin("GET", PATH + "/destination/SMTP", null).body;
            Matcher to = Pattern.compile("\"value\":\"([^\"]+@[^\"]+)\"").matcher(destination);
            assertTrue(to.find(), destination);

            assertEquals(204, admin("POST", PATH + "/send", config("SMTP", to.group(1), "")).status);
            assertTrue(smtp.waitForIncomingEmail(20000, 1));
            MimeMessage message = smtp.getReceivedMessages()[0];
            assertEquals(to.group(1), message.getAllRecipients()[0].toString());
            File archive = File.createTempFile("asup", ".7z");
            try (InputStream in = ((Multipart) message.getContent()).getBodyPart(1).getInputStream()) {
                Files.copy(in, archive.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            assertScrubbedPackage(unpack(archive));
        } finally {
            admin("PUT", "/rest/system/configurations/mail",
                    "{\"enabled\":false,\"serverAddress\":\"\",\"senderEmail\":\"\",\"userName\":\"\",\"password\":\"\"}");
            smtp.stop();
        }
    }
}
