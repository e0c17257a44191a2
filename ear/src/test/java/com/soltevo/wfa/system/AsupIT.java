/*
 * Drives the AutoSupport REST resource end to end against a running server. Each test saves a
 * configuration built by config or passes one in the request body, then triggers a send, a
 * download or a scheduled run. It unpacks the resulting 7z package with the 7za command and checks
 * its entries and the scrubbed dump. receiver starts a Java process that writes each package it
 * gets as numbered .7z and .headers files in a new temporary folder. The weekly test reads and
 * updates job rows through db, executions and runNow instead of waiting for the hour. The HTTP,
 * weekly and HTTPS tests end by saving a disabled configuration with an empty destination.
 */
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
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * AutoSupport through /rest/system/asup: the package is sent over HTTP to the receiver stand-in
 * (stubs/asup-receiver, on the port of the default HTTP destination; over HTTPS on 443 with a self-signed
 * certificate) and over SMTP to GreenMail, and downloaded; each holds the scrubbed database dump. The weekly job
 * sends it when its hour comes due.
 */
class AsupIT {
    private static final String PATH = "/rest/system/asup";

    @BeforeAll
    static void start() throws Exception {
        // Starts the server once before any test of the class; every test then calls it over HTTP.
        WfaServer.start();
    }

    /**
     * Sends the request with the administrator credentials read through WfaServer.conf, with JSON
     * as both body type and accepted answer; callers pass a null json for GET requests.
     */
    private static WfaServer.Answer admin(String method, String path, String json) throws Exception {
        return WfaServer.call(method, path, WfaServer.conf("WFA_ADMIN_USER"), WfaServer.conf("WFA_ADMIN_PASSWORD"),
                "application/json", json, "Accept", "application/json");
    }

    /**
     * Builds the full configuration that PUT, send and download take, varying only the protocol,
     * the destination and the proxy port. The scheduler is disabled at hour 3 on Tuesday, and the
     * top-level flag enables AutoSupport. An empty proxyPort also leaves the proxy host empty; any
     * other port sets the host to localhost. Port 1 therefore routes a send through a proxy
     * address with no listener. Tests rewrite fixed substrings of this text with replace, so these
     * fragments must keep their exact spelling.
     */
    private static String config(String protocol, String destination, String proxyPort) {
        return "{\"protocol\":\"" + protocol + "\",\"destination\":\"" + destination + "\",\"content\":\"CONFIGURATION_ONLY\","
                + "\"scheduler\":{\"hour\":3,\"enabled\":false,\"week-day\":\"TUESDAY\"},"
                + "\"proxy\":{\"host\":\"" + (proxyPort.isEmpty() ? "" : "localhost") + "\",\"port\":\"" + proxyPort + "\"},"
                + "\"runtime\":{\"site\":\"Lab\",\"company\":\"Soltevo\",\"host\":\"vm\",\"os\":\"linux\",\"url\":\"https://localhost:8443\","
                + "\"system-id\":\"asup-it\",\"ha-configured\":false},\"enabled\":true,\"sender-mail-address\":\"wfa@example.org\"}";
    }

    /** The receiver stand-in on the port, keeping what it gets in the folder; it listens once it speaks. */
    private static Process receiver(String port, File folder, String... https) throws Exception {
        // The third argument is the first https value or an empty string, so the receiver always
        // gets three arguments. The process runs in WfaServer.ROOT because the script path is
        // relative to it, and its error output is merged into the stream read below.
        Process receiver = new ProcessBuilder("java", "stubs/asup-receiver/AsupReceiver.java", port, folder.getPath(),
                https.length > 0 ? https[0] : "").directory(WfaServer.ROOT).redirectErrorStream(true).start();
        // Reading one byte blocks until the process prints anything, so no send can race the
        // receiver's start; the rest of its output is never read.
        receiver.getInputStream().read();
        return receiver;
    }

    /**
     * Asks the server for its default destination for the protocol and finds the first quoted
     * value that is an http or https URL on localhost. Group 1 is the whole URL. Group 2 holds the
     * port digits and is empty when the URL names no port, which is why the HTTPS test starts its
     * receiver on 443 directly.
     */
    private static Matcher destination(String protocol) throws Exception {
        String destination = admin("GET", PATH + "/destination/" + protocol, null).body;
        Matcher url = Pattern.compile("\"value\":\"(https?://localhost:?(\\d*)/[^\"]*)\"").matcher(destination);
        assertTrue(url.find(), destination);
        return url;
    }

    private static Connection db() throws Exception {
        // Uses the database administrator account because the weekly test both reads and rewrites
        // rows of wfa.job_execution.
        return DriverManager.getConnection("jdbc:mariadb://" + WfaServer.conf("DB_HOST") + ":" + WfaServer.conf("DB_PORT")
                + "/wfa", WfaServer.conf("DB_ADMIN_USER"), WfaServer.conf("DB_ADMIN_PASSWORD"));
    }

    /** The AutoSupport job's executions with this status: "id time" each. */
    private static String executions(Connection db, String status) throws Exception {
        // Each row of the AsupJob's executions in that status is appended as id, space, planned
        // epoch millis and semicolon. For example, id 5 planned at 1000 gives "5 1000;", and two
        // rows give "5 1000;6 2000;". No row gives the empty string, which the weekly test expects
        // once the schedule is disabled.
        StringBuilder found = new StringBuilder();
        try (ResultSet rows = db.createStatement().executeQuery("SELECT e.id, e.next_planned_execution FROM wfa.job_execution e "
                + "JOIN wfa.job_configuration c ON e.job_configuration_id = c.id WHERE c.type = 'AsupJob' AND e.status = '" + status + "'")) {
            while (rows.next()) {
                found.append(rows.getInt(1)).append(' ').append(rows.getLong(2)).append(';');
            }
        }
        return found.toString();
    }

    /**
     * The hour comes due without waiting for it: the job's one scheduled execution, planned at that hour, is moved to
     * now. Once the daemon has run it the next one is scheduled, at the same hour, which is still to come; answers the
     * run's status and message.
     */
    private static String runNow(Connection db, ZonedDateTime due) throws Exception {
        // Splitting "5 1000;" on a space or semicolon yields ["5", "1000"] because split drops the
        // trailing empty piece. A length of 2 therefore means exactly one scheduled execution; two
        // would give 4.
        String[] scheduled = executions(db, "SCHEDULED").split("[ ;]");
        assertEquals(2, scheduled.length);
        // The planned instant must be the due hour the test derived, which shows the server turned
        // week-day and hour into that very instant.
        assertEquals(due.toInstant().toEpochMilli(), Long.parseLong(scheduled[1]));
        // Moving the planned time to now lets the daemon run the execution on its next poll
        // instead of at the due hour.
        db.createStatement().executeUpdate("UPDATE wfa.job_execution SET next_planned_execution = "
                + System.currentTimeMillis() + " WHERE id = " + scheduled[0]);
        String next = "";
        // Polls every 500 ms for at most 120 rounds, about a minute. It stops once some execution
        // is scheduled whose list no longer starts with the old id, meaning the old execution left
        // SCHEDULED and a replacement exists. A timeout falls through to the assertion below with
        // the last list as its message.
        for (int i = 0; i < 120 && (next.isEmpty() || next.startsWith(scheduled[0] + " ")); i++) {
            Thread.sleep(500);
            next = executions(db, "SCHEDULED");
        }
        // The replacement is planned at the same due instant, because that hour is still ahead and
        // remains the next matching week-day and hour.
        assertTrue(next.endsWith(" " + due.toInstant().toEpochMilli() + ";"), next);
        // Reads back the execution that ran and answers its status and message joined by a space,
        // such as FAILED followed by the error text.
        try (ResultSet run = db.createStatement().executeQuery("SELECT status, message FROM wfa.job_execution WHERE id = " + scheduled[0])) {
            assertTrue(run.next());
            return run.getString(1) + " " + run.getString(2);
        }
    }

    /** The file list of a 7z package and its backup.sql. */
    private static String unpack(File archive) throws Exception {
        // Concatenates the 7za listing with backup.sql extracted to standard output. One string
        // then holds both the entry names and the dump text that assertScrubbedPackage searches.
        return sevenZip("l", archive) + sevenZip("x", "-so", archive, "backup.sql");
    }

    /**
     * Runs 7za with each argument turned into text by toString, so a File becomes its path. The
     * output is read to the end before waitFor, and a non-zero exit code fails the test with that
     * output as the message.
     */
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
        // The four names only need to occur somewhere in the listing-plus-dump text.
        for (String entry : new String[] {"system-support-info.xml", "backup.sql", "validation.xml", "X-HEADER-DATA"}) {
            assertTrue(unpacked.contains(entry), entry);
        }
        // The dump must hold the admin row with id 1 whose password column begins with the masked
        // x characters.
        assertTrue(unpacked.contains("(1,'admin','xxxxxxxx"), "the admin's password is scrubbed");
    }

    @Test
    void theConfigurationIsSavedAndSentOverHttpToTheReceiverButNotThroughABadProxy() throws Exception {
        Matcher url = destination("HTTP");
        // A destination request for FTP fails with 400, while HTTP gets a default.
        assertEquals(400, admin("GET", PATH + "/destination/FTP", null).status);

        File received = Files.createTempDirectory("asup-received").toFile();
        Process receiver = receiver(url.group(2), received);
        try {
            // Saving the configuration makes it the one that a send with an empty body uses.
            assertEquals(200, admin("PUT", PATH, config("HTTP", url.group(1), "")).status);
            assertTrue(admin("GET", PATH, null).body.contains("\"destination\":\"" + url.group(1) + "\""));

            // An empty body sends with the saved configuration; the first package this receiver
            // keeps is named 1, because its folder is new.
            assertEquals(204, admin("POST", PATH + "/send", "").status);
            assertScrubbedPackage(unpack(new File(received, "1.7z")));
            String headers = new String(Files.readAllBytes(new File(received, "1.headers").toPath()), StandardCharsets.UTF_8);
            // The site comes from the runtime section. The OS header is compared with this JVM's
            // os.name and os.version, so the server and the test must run on the same host.
            assertTrue(headers.contains("X-netapp-asup-product-site: Lab")
                    && headers.contains("X-netapp-asup-host-os: " + System.getProperty("os.name") + " " + System.getProperty("os.version")), headers);

            // A configuration in the body is used instead of the saved one. Proxy port 1 on
            // localhost refuses the connection, the call answers 500, and no second package
            // arrives.
            WfaServer.Answer refused = admin("POST", PATH + "/send", config("HTTP", url.group(1), "1"));
            assertEquals(500, refused.status);
            assertTrue(refused.body.contains("Connection refused"), refused.body);
            assertFalse(new File(received, "2.7z").exists());
        } finally {
            receiver.destroy();
            // The scheduler's own enabled flag is already false, so replace switches off only the
            // top-level flag; the destination is emptied as well.
            admin("PUT", PATH, config("HTTP", "", "").replace("\"enabled\":true", "\"enabled\":false"));
        }
    }

    @Test
    void theWeeklyJobSendsThePackageWhenItsHourComesDueFailsForABadDestinationAndStopsWhenDisabled() throws Exception {
        Matcher url = destination("HTTP");
        File received = Files.createTempDirectory("asup-weekly").toFile();
        Process receiver = receiver(url.group(2), received);
        // the schedule's finest setting is a whole hour of a weekday: the next one more than a minute away
        ZonedDateTime due = ZonedDateTime.now().plusMinutes(2).truncatedTo(ChronoUnit.HOURS).plusHours(1);
        // Only hour, enabled and week-day replace config's scheduler fragment; getDayOfWeek prints
        // the enum name, such as TUESDAY, the same form config uses.
        String weekly = "\"hour\":" + due.getHour() + ",\"enabled\":true,\"week-day\":\"" + due.getDayOfWeek() + "\"";
        try (Connection db = db()) {
            // Nothing listens on port 1 of localhost, so the first scheduled run must fail with a
            // refused connection.
            String nobody = config("HTTP", "http://localhost:1/", "").replace("\"hour\":3,\"enabled\":false,\"week-day\":\"TUESDAY\"", weekly);
            assertEquals(200, admin("PUT", PATH, nobody).status);
            String failed = runNow(db, due);
            assertTrue(failed.startsWith("FAILED") && failed.contains("Connection refused"), failed);

            // Saving again with the receiver's URL must leave exactly one scheduled execution at
            // the same due instant, which runNow checks before running it.
            assertEquals(200, admin("PUT", PATH, nobody.replace("http://localhost:1/", url.group(1))).status);
            assertTrue(runNow(db, due).startsWith("COMPLETED"));
            // The headers of this scheduled run mark it as weekly; the package is number 1 because
            // the folder was created for this test.
            assertTrue(new String(Files.readAllBytes(new File(received, "1.headers").toPath()), StandardCharsets.UTF_8).contains("(SCHEDULED: Weekly)"));
            assertScrubbedPackage(unpack(new File(received, "1.7z")));

            // config's default scheduler is disabled, and saving it must leave no SCHEDULED
            // execution of the job.
            assertEquals(200, admin("PUT", PATH, config("HTTP", url.group(1), "")).status);
            assertEquals("", executions(db, "SCHEDULED"));
        } finally {
            receiver.destroy();
            admin("PUT", PATH, config("HTTP", "", "").replace("\"enabled\":true", "\"enabled\":false"));
        }
    }

    @Test
    void overHttpsTheReceiversSelfSignedCertificateIsRefusedUntilTheSavedConfigurationTrustsIt() throws Exception {
        Matcher url = destination("HTTPS");
        // Saving an HTTPS configuration reaches the destination, so with no receiver yet the save
        // fails with a refused connection and answers 500.
        WfaServer.Answer noHost = admin("PUT", PATH, config("HTTPS", url.group(1), ""));
        assertEquals(500, noHost.status);
        assertTrue(noHost.body.contains("Connection refused"), noHost.body);

        File received = Files.createTempDirectory("asup-https").toFile();
        // The receiver listens on 443, the port an https URL without a port number implies; the
        // extra argument makes it serve TLS with its self-signed certificate.
        Process receiver = receiver("443", received, "https");
        try {
            // A configuration sent in the body, never saved, fails certificate path validation
            // (PKIX), and the receiver writes nothing.
            WfaServer.Answer untrusted = admin("POST", PATH + "/send", config("HTTPS", url.group(1), ""));
            assertEquals(500, untrusted.status);
            assertTrue(untrusted.body.contains("PKIX"), untrusted.body);
            assertFalse(new File(received, "1.7z").exists());

            // With the receiver up, saving now succeeds. The following send with the saved
            // configuration is accepted and delivered, so the save is what gets the certificate
            // accepted.
            assertEquals(200, admin("PUT", PATH, config("HTTPS", url.group(1), "")).status);
            assertEquals(204, admin("POST", PATH + "/send", "").status);
            assertScrubbedPackage(unpack(new File(received, "1.7z")));
        } finally {
            receiver.destroy();
            admin("PUT", PATH, config("HTTP", "", "").replace("\"enabled\":true", "\"enabled\":false"));
        }
    }

    @Test
    void thePackageIsDownloadedButNotForAnUnknownProtocol() throws Exception {
        // A download answers 303, and the package is fetched from the Location header with a plain
        // URL stream that sends no credentials.
        WfaServer.Answer download = admin("POST", PATH + "/download", config("HTTP", "", ""));
        assertEquals(303, download.status, download.body);
        File archive = File.createTempFile("asup", ".7z");
        try (InputStream in = new URL(download.connection.getHeaderField("Location")).openStream()) {
            Files.copy(in, archive.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        assertScrubbedPackage(unpack(archive));

        // FTP is not among the protocol values the configuration accepts, so the body cannot be
        // mapped and the answer is 500 with that error text.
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
            // An SMTP send uses the server's mail settings, so they are enabled here and disabled
            // again in finally.
            assertEquals(200, admin("PUT", "/rest/system/configurations/mail", mail).status);
            String destination = admin("GET", PATH + "/destination/SMTP", null).body;
            // The default SMTP destination is taken as the first quoted value containing an @.
            Matcher to = Pattern.compile("\"value\":\"([^\"]+@[^\"]+)\"").matcher(destination);
            assertTrue(to.find(), destination);

            assertEquals(204, admin("POST", PATH + "/send", config("SMTP", to.group(1), "")).status);
            // Delivery is not awaited by the send itself; this waits up to 20 s for one message.
            assertTrue(smtp.waitForIncomingEmail(20000, 1));
            MimeMessage message = smtp.getReceivedMessages()[0];
            assertEquals(to.group(1), message.getAllRecipients()[0].toString());
            File archive = File.createTempFile("asup", ".7z");
            // The package is read from the multipart body part at index 1.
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
