/*
 * Starts the product once per test JVM by running bin/start.sh from ROOT, loads conf/wfa.env into
 * CONF for conf() and stops the product through a shutdown hook. conf(), serverLog() and call()
 * read CONF, so they need start() to have run first; before that conf() returns null. call() sends
 * one HTTP request to localhost on HTTP_PORT and reads the whole answer, and find() pulls values
 * out of answer bodies.
 */
package com.soltevo.wfa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The started product for the integration tests: bin/start.sh runs once per test JVM, the server stops when the
 * JVM ends. Calls go over HTTP as a client makes them.
 */
public final class WfaServer {

    /**
     * The parent of the working directory, so the tests run from a module directory one level
     * below the folder that holds bin/ and conf/.
     */
    public static final File ROOT = new File("..").getAbsoluteFile();
    private static final Properties CONF = new Properties();
    /**
     * Set only after start.sh has exited with 0, so a failed start throws and the next start()
     * call tries again.
     */
    private static boolean started;

    private WfaServer() {
    }

    /**
     * Synchronized on the class, so test classes that call it at the same time run the script only
     * once.
     */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        try (FileReader reader = new FileReader(new File(ROOT, "conf/wfa.env"))) {
            CONF.load(reader);
        }
        // inheritIO sends the script's output to the test's console; waitFor blocks until the
        // script exits, and a nonzero code throws.
        Process start = new ProcessBuilder("bin/start.sh").directory(ROOT).inheritIO().start();
        if (start.waitFor() != 0) {
            throw new IllegalStateException("bin/start.sh failed");
        }
        started = true;
        // Registered only after a successful start, so the stop command runs only for a product
        // this JVM started; the hook cannot throw, so failures are printed.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                new ProcessBuilder("bin/start.sh", "stop").directory(ROOT).inheritIO().start().waitFor();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
    }

    public static String conf(String key) {
        return CONF.getProperty(key);
    }

    /** The first group of the regex in the body, which must hold it. */
    public static String find(String regex, String body) {
        // Uses find, not matches, so the regex may match any part of the body; the regex needs at
        // least one capturing group for group(1).
        Matcher matcher = Pattern.compile(regex).matcher(body);
        assertTrue(matcher.find(), regex + " in " + body);
        return matcher.group(1);
    }

    public static File serverLog() {
        return new File(ROOT, "server/wildfly-" + conf("WILDFLY_VERSION") + "/standalone/log/server.log");
    }

    /** An HTTP answer: status, body and the connection for its headers. */
    public static final class Answer {
        public final int status;
        public final String body;
        public final HttpURLConnection connection;

        Answer(int status, String body, HttpURLConnection connection) {
            this.status = status;
            this.body = body;
            this.connection = connection;
        }
    }

    /** Calls http://localhost:HTTP_PORT + path with BASIC credentials (none when user is null). */
    public static Answer call(String method, String path, String user, String password, String contentType,
                              String body, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + conf("HTTP_PORT") + path)
                .openConnection();
        connection.setRequestMethod(method);
        // Redirects are not followed, so a test sees the 3xx status itself.
        connection.setInstanceFollowRedirects(false);
        if (user != null) {
            // Credentials are user:password in UTF-8, Base64 encoded; a null password is joined as
            // the text "null".
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        // Headers come as name/value pairs, e.g. "Accept", "application/xml" sets one header; an
        // odd last element is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        // Without a body no output is opened and contentType is not used.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // getInputStream throws for statuses of 400 and above, so the error stream is read there;
        // it can be null when the answer has no body.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
        }
        // The connection is kept so tests can read headers such as the content type after the body
        // was consumed.
        return new Answer(status, new String(bytes.toByteArray(), StandardCharsets.UTF_8), connection);
    }
}
