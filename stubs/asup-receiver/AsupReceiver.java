/*
 * Stand-in for the AutoSupport receiver, the vendor's upload server that this machine cannot reach.
 * A JDK HttpServer on localhost that takes the AutoSupport POST of HttpSender (010_asup): it checks the
 * body against its MD5 header (X-Netapp-asup-payload-checksum) and keeps what it got in a folder, the
 * body as <n>.7z and the request line with the headers as <n>.headers, n counting from 1.
 * Answers 200 when kept, 400 on a checksum mismatch, 405 for any method but POST.
 * With "https" it serves HTTPS with a self-signed certificate for localhost, made at start by keytool in the folder.
 *
 *     java stubs/asup-receiver/AsupReceiver.java <port> <folder> [https]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AsupReceiver {
    private static final String CHECKSUM_HEADER = "X-netapp-asup-payload-checksum";

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path folder = Files.createDirectories(Paths.get(args[1]));
        AtomicInteger count = new AtomicInteger();
        boolean https = args.length > 2 && "https".equals(args[2]);
        HttpServer server = https ? HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0)
                : HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        if (https) {
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(selfSigned(folder.resolve("receiver.p12"))));
        }
        server.createContext("/", exchange -> {
            try {
                receive(exchange, folder, count);
            } catch (Exception e) {
                e.printStackTrace();
                answer(exchange, 500, e.toString());
            }
        });
        // a thread per exchange: a client that connects over TLS and sends nothing holds only its own
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("AutoSupport receiver on http" + (https ? "s" : "") + "://localhost:" + port + "/, keeping uploads in " + folder);
    }

    /** A new key pair and self-signed certificate for localhost, made by the JDK's keytool. */
    private static SSLContext selfSigned(Path keystore) throws Exception {
        char[] password = "receiver".toCharArray();
        Files.deleteIfExists(keystore);
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "receiver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", new String(password))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void receive(HttpExchange exchange, Path folder, AtomicInteger count) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "POST only");
            return;
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
            md5.append(String.format("%02x", b));
        }
        String checksum = exchange.getRequestHeaders().getFirst(CHECKSUM_HEADER);
        if (!md5.toString().equals(checksum)) {
            answer(exchange, 400, "checksum " + checksum + " does not match the body's MD5 " + md5);
            return;
        }
        int n = count.incrementAndGet();
        StringBuilder headers = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n");
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            for (String value : header.getValue()) {
                headers.append(header.getKey()).append(": ").append(value).append('\n');
            }
        }
        Files.write(folder.resolve(n + ".7z"), body);
        Files.write(folder.resolve(n + ".headers"), headers.toString().getBytes(StandardCharsets.UTF_8));
        answer(exchange, 200, "kept as " + n + ".7z");
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
