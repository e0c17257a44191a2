/*
 * Groups static TLS helpers: fetching a server's certificate chain over a direct or proxied
 * connection, converting certificates to and from PEM text, and computing colon-separated digest
 * fingerprints. getSslCertificates completes a handshake with an OutboundTrustManager that checks
 * nothing, then returns the chain that trust manager recorded. PEM parsing goes through
 * readCertificates using the Bouncy Castle X.509 certificate factory. The private constructor
 * prevents instantiation.
 */
package com.soltevo.wfa.common.ssl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class SecurityUtils {

    /**
     * Bounds only the TCP connect on the direct path. No read timeout is set, and the proxied
     * Socket connects without a timeout.
     */
    private static final int SSL_SOCKET_TIMEOUT_MILLISECS = 1000;
    
    private SecurityUtils() {        
    }

    public static X509Certificate[] getSslCertificates(TrustStore outboundCertificate) throws NoSuchAlgorithmException, KeyManagementException, IOException, KeyStoreException, InvalidAlgorithmParameterException {
        
        SSLContext context = SSLContext.getInstance("TLS");
        
        String host = outboundCertificate.getHost();
        String proxyHost = outboundCertificate.getProxyHost();
        String proxyPort = outboundCertificate.getProxyPort();
        int port = outboundCertificate.getPort();
        // No key store and both checks off, so the handshake accepts whatever chain the server
        // presents; the goal is to capture that chain, not to judge it.
        OutboundTrustManager tm = new OutboundTrustManager(null, false, false);
        
        context.init(null, new TrustManager[] { tm }, null);
        SSLSocketFactory factory = context.getSocketFactory();
        
        SSLSocket socket = null;
        Socket tunnel = null;
        try {
        // A proxy is used only when both proxy host and port are non-empty. The port string must
        // parse as an int, or NumberFormatException propagates.
        if (!StringUtils.isEmpty(proxyHost) && !StringUtils.isEmpty(proxyPort)){

           tunnel = new Socket(proxyHost, Integer.parseInt(proxyPort));
           // The tunnel handshake runs over the plain socket before TLS is layered on it. Because
           // autoClose is true, closing the SSL socket also closes the tunnel.
           TunnelHandshakeUtils.doTunnelHandshake(tunnel, host, port);
           
           socket = (SSLSocket) factory.createSocket(tunnel,host, port,true);
       }else {
           socket = (SSLSocket) factory.createSocket();
           socket.connect(new InetSocketAddress(host, port), SSL_SOCKET_TIMEOUT_MILLISECS);
       }
        
        
        socket.setUseClientMode(true);
        // startHandshake forces the handshake now; that is when checkServerTrusted records the
        // chain returned below.
        socket.startHandshake();
        return tm.getCertificateChain();
        } finally {
            // Both sockets are closed quietly whether or not the handshake succeeded, and either
            // may still be null here.
            IOUtils.closeQuietly(socket);
            IOUtils.closeQuietly(tunnel);
        }
    }

    /**
     * Null input or no arguments give null. Non-certificate arguments are skipped, so a call
     * containing only such objects returns an empty string. Each certificate becomes a BEGIN/END
     * block with MIME Base64 lines of 64 characters, split by the platform line separator.
     */
    @SuppressWarnings("resource")
    public static String toPEM(Object... objects) {
                
        if (objects == null || objects.length == 0) {
            return null;
        }        
               
        String cert_begin = "-----BEGIN CERTIFICATE-----\n";
        String end_cert = "\n-----END CERTIFICATE-----\n";
        
        StringWriter stringWriter = new StringWriter();
        try {
            for (Object object : objects) {
                if (object instanceof X509Certificate) {                   
                    stringWriter.write(cert_begin);
                    stringWriter.write(Base64.getMimeEncoder(64, System.lineSeparator().getBytes()).encodeToString(((X509Certificate) object).getEncoded()));                    
                    stringWriter.write(end_cert);
                }
            }
            stringWriter.flush();
            return stringWriter.toString();
        } catch (CertificateEncodingException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(stringWriter);
        }

    }
    
    /**
     * Scans for BEGIN CERTIFICATE, BEGIN X509 CERTIFICATE or BEGIN PKCS7 lines and decodes each
     * block through readCertificates, so one PKCS7 block can add several certificates. Text
     * outside blocks is ignored. Input without blocks yields an empty list. Any parse error,
     * including a missing end marker or a non-X509 certificate, is rethrown as RuntimeException.
     */
    public static List<X509Certificate> certificateListFromPEM(String pemFormattedString) {

        if (pemFormattedString == null) {
            return null;
        }        

        List<X509Certificate> list = new ArrayList<X509Certificate>();

        try (BufferedReader pemReader = new BufferedReader(new StringReader(pemFormattedString))) {
            String line;
            Collection<? extends Certificate> tempList;
            while ((line = pemReader.readLine()) != null) {
                tempList = null;
                if (line.contains("-----BEGIN CERTIFICATE")) {
                    tempList = readCertificates(pemReader, "-----END CERTIFICATE");
                } else if (line.contains("-----BEGIN X509 CERTIFICATE")) {
                    tempList = readCertificates(pemReader, "-----END X509 CERTIFICATE");
                } else if (line.contains("-----BEGIN PKCS7")) {
                    tempList = readCertificates(pemReader, "-----END PKCS7");
                }

                if (tempList != null) {
                    for (Certificate certificate : tempList) {
                        list.add((X509Certificate) certificate);
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return list;
    }
    
    /**
     * Consumes lines from the shared reader up to and including the end marker, so the caller
     * resumes after the block. Lines are trimmed and joined before basic Base64 decoding, which
     * throws IllegalArgumentException on any non-Base64 character in the collected text.
     */
    private static Collection<? extends Certificate> readCertificates(BufferedReader reader, String endMarker)
            throws IOException {

        StringBuffer buf = new StringBuffer();
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.contains(endMarker)) {
                break;
            }
            buf.append(line.trim());
        }

        // A null line means the input ended before the end marker appeared.
        if (line == null) {
            throw new IOException(endMarker + " not found");
        }

        byte[] bytes = Base64.getDecoder().decode(buf.toString());        
                      
        try (ByteArrayInputStream bIn = new ByteArrayInputStream(bytes)) {
            // Requires a provider registered under the name "BC". If it is absent, the
            // NoSuchProviderException becomes a RuntimeException rather than an IOException.
            CertificateFactory certFact = CertificateFactory.getInstance("X.509", "BC");   
            return certFact.generateCertificates(bIn);
        } catch (CertificateException e) {
            throw new IOException(e);
        } catch (NoSuchProviderException e) {           
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Hashes the DER encoding with the named algorithm and encodes the digest as uppercase hex
     * with a colon between bytes. For example, the bytes 0xAB, 0x01, 0xFF give "AB:01:FF", so MD5
     * yields 16 pairs and SHA1 yields 20.
     */
    public static String getFingerprint(X509Certificate certificate, String digestAlgorithmName) {
        try {
            byte[] fingerprintBytes = MessageDigest.getInstance(digestAlgorithmName).digest(
                    certificate.getEncoded());           
            char[] fingerprintChars = Hex.encodeHex(fingerprintBytes,false);           
            StringBuilder fingerprintStringBuilder = new StringBuilder();           
            for (int i = 0; i < fingerprintChars.length; i++) {             
                // i counts hex characters, two per byte, so an even nonzero i marks the start of a
                // new byte.
                if(i != 0 && i%2 == 0){
                    fingerprintStringBuilder.append(':');
                }               
                fingerprintStringBuilder.append(fingerprintChars[i]);
            }            
            return fingerprintStringBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
    }
  

}
