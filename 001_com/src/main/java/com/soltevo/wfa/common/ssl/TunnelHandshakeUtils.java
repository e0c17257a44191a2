package com.soltevo.wfa.common.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Opens a tunnel to a host through an HTTP proxy (HTTP CONNECT), so that TLS can run over the proxy socket.
 */
public class TunnelHandshakeUtils {

    private TunnelHandshakeUtils() {
    }

    /**
     * Asks the proxy at the other end of the tunnel socket to connect to host:port, and reads its answer up to the
     * end of the headers. Throws IOException unless the proxy answers with status 200.
     */
    public static void doTunnelHandshake(Socket tunnel, String host, int port) throws IOException {
        OutputStream out = tunnel.getOutputStream();
        String request = "CONNECT " + host + ":" + port + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n\r\n";
        out.write(request.getBytes(StandardCharsets.US_ASCII));
        out.flush();

        // The headers end with an empty line; nothing past it is read, as it belongs to the tunnel.
        InputStream in = tunnel.getInputStream();
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        int newLines = 0;
        while (newLines < 2) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("Unexpected end of the proxy's answer to CONNECT " + host + ":" + port);
            }
            if (b == '\n') {
                newLines++;
            } else if (b != '\r') {
                newLines = 0;
            }
            headers.write(b);
        }

        String statusLine = headers.toString("US-ASCII").split("\r?\n", 2)[0];
        String[] statusParts = statusLine.split(" ");
        if (statusParts.length < 2 || !statusParts[0].startsWith("HTTP/") || !"200".equals(statusParts[1])) {
            throw new IOException("Unable to tunnel through the proxy to " + host + ":" + port + ". Proxy returns \"" + statusLine + "\"");
        }
    }
}
