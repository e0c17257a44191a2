/*
 * Keeps the trusted certificate for each outbound endpoint in one store file per TrustStore
 * descriptor. The file is either a passphrase-protected JCEKS keystore or a plain PEM text file,
 * and isPEMFormatFile picks which. Saving, removing and lookup all branch on that flag; the
 * keystore branch goes through getKeyStore, which fetches the shared passphrase on first use and
 * creates the file when it is absent. Every change rewrites the whole file. getSslContext turns
 * the keystore into a TLS context, and the URL helpers pull the host and port out of a string.
 */
package com.soltevo.wfa.common.ssl;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.io.ExecutionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class SslCertificateUtils {

    private static final Logger logger = Logger.getLogger(SslCertificateUtils.class);

    private static final String PASSKEY_FOR_VAULT = "VAULT::truststore-block::truststore-password::1";

    /**
     * Shared, mutable passphrase used for every keystore read and write here and read directly by
     * CertificateCAValidation; it stays null until setTruststorePassphrase runs, which getKeyStore
     * triggers on first use.
     */
    public static char[] TRUSTSTORE_PASSPHRASE ;
    private static final String TRUSTSTORE_TYPE = "jceks";

    /**
     * Replaces the passphrase on each call; a null answer from the vault throws WfaException and
     * leaves the previous value in place.
     */
    public static void setTruststorePassphrase() {
        try {
            String truststorePassphrase = ExecutionUtils.getPasswordFromVault(PASSKEY_FOR_VAULT);
            if (truststorePassphrase == null) {
                throw new WfaException("Could not receive password from vault.");
            }

            TRUSTSTORE_PASSPHRASE = truststorePassphrase.toCharArray();

        } catch (WfaException e) {
            throw e;
        }
    }

    /**
     * Trust decisions go to an OutboundTrustManager built over this keystore; any failure,
     * including one from getKeyStore, is logged and rethrown as a WfaException carrying only the
     * message.
     */
    public static SSLContext getSslContext(TrustStore outboundCertificate) {
        try {
            KeyStore trustStore = getKeyStore(outboundCertificate);

            SSLContext context = SSLContext.getInstance("TLS");
            OutboundTrustManager tm = new OutboundTrustManager(trustStore, true, false);
            context.init(null, new TrustManager[] { tm }, null);

            return context;
        } catch (Exception e) {
            logger.warn("Failed during SslCertificateUtils:getSSLContext", e);
            throw new WfaException(e.getMessage());
        }
    }

    public static KeyStore getKeyStore(TrustStore outboundCertificate) {
        File f = new File(outboundCertificate.getTrustStoreFilePath());
        try {
            // a send over TLS may come before any certificate check has read the passphrase
            if (TRUSTSTORE_PASSPHRASE == null) {
                setTruststorePassphrase();
            }
            KeyStore trustStore = KeyStore.getInstance(TRUSTSTORE_TYPE);

            // A missing file is written out as an empty store under the passphrase, so later loads
            // of the same path succeed and the returned store has no entries.
            if (!f.exists()) {
                // Create new keystore
                try (OutputStream fos = new FileOutputStream(f)){
                    trustStore.load(null, TRUSTSTORE_PASSPHRASE);
                    trustStore.store(fos, TRUSTSTORE_PASSPHRASE);
                }
            } else {
                // Load existing keystore
                try (InputStream fis = new FileInputStream(f)) {
                    trustStore.load(fis, TRUSTSTORE_PASSPHRASE);
                }
            }

            return trustStore;
        } catch (Exception ex) {
            logger.warn("Failed during SSLCertificateUtils:getKeyStore", ex);
            throw new WfaException(ex.getMessage());
        }
    }

    /**
     * The alias is prefix + host + "_" + port; for example prefix "out_", host "example.com" and
     * port 443 give "out_example.com_443". Any old entry under that alias is deleted before the
     * new one is set, then the whole store overwrites the file.
     */
    private static void addCertificate(KeyStore trustStore, TrustStore outboundCertificate, X509Certificate cert) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
        trustStore.deleteEntry(outboundCertificate.getAiasPrefix() + outboundCertificate.getHost() + "_" + outboundCertificate.getPort());

        trustStore.setCertificateEntry(outboundCertificate.getAiasPrefix() + outboundCertificate.getHost() + "_" + outboundCertificate.getPort(), cert);
        try (FileOutputStream fos = new FileOutputStream(new File(outboundCertificate.getTrustStoreFilePath()))) {
            trustStore.store(fos, TRUSTSTORE_PASSPHRASE);
        }
    }

    /**
     * Only the first of the certificates the host returned, the ones the caller validated, is
     * stored and returned. Every failure, including the no-certificate case, is rethrown as a new
     * WfaException with the message only.
     */
    public static X509Certificate saveCertificate(TrustStore outboundCertificate, X509Certificate[] certificates) throws KeyStoreException {
        try {

            if (certificates != null && certificates.length>0){
                addToTrustStore(outboundCertificate, certificates[0]);
            } else{
                logger.warn("Failed during SSLCertificateUtils:saveCertificate, No Certificate returned from Remote server");
                // This exception is caught just below, so it is logged a second time and rewrapped
                // with the same message.
                throw new WfaException("No Certificate returned from Remote server");
            }

            return certificates[0];
        } catch (Exception ex) {
            logger.warn("Failed during SSLCertificateUtils:saveCertificate", ex);
            throw new WfaException(ex.getMessage());
        }

    }

    private static void addToTrustStore(TrustStore outboundCertificate, X509Certificate certificate) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
        if(outboundCertificate.isPEMFormatFile()){
            addCertificatePEM(outboundCertificate, certificate);
        }else{
            KeyStore ks = getKeyStore(outboundCertificate);
            addCertificate(ks, outboundCertificate, certificate);
        }
    }

    private static void addCertificatePEM(TrustStore outboundCertificate, X509Certificate certificate) throws  IOException{
        File file = getPEMFile(outboundCertificate);

        //Remove cert if already exists
        removeCertificate(outboundCertificate);

        // removeCertificate runs first, so the host's current certificate is dropped before the
        // new one is appended (true appends rather than overwrites); a removal failure arrives as
        // WfaException and stops the add.
        FileUtils.writeStringToFile(file, SecurityUtils.toPEM(new X509Certificate[]{certificate}), true);
    }

    /**
     * Creates the file empty when absent, so readers get an empty string instead of a missing-file
     * error.
     */
    private static File getPEMFile(TrustStore outboundCertificate) throws IOException{
        String pathName = outboundCertificate.getTrustStoreFilePath();
        File file = new File(pathName);
        //create file if it does not exist
        if(!file.exists()){
            file.createNewFile();
        }
        return file;
    }

    public static void removeCertificate(TrustStore outboundCertificate) {
        try {
            if (outboundCertificate.isPEMFormatFile()){
                removeCertificatePEM(outboundCertificate);
            }else{
                KeyStore trustStore = getKeyStore(outboundCertificate);
                // Uses the same alias formula as addCertificate; for a path with no file,
                // getKeyStore has just created an empty store, and that empty store is written
                // back.
                trustStore.deleteEntry(outboundCertificate.getAiasPrefix() + outboundCertificate.getHost() + "_" + outboundCertificate.getPort());
                try (FileOutputStream fos = new FileOutputStream(new File(outboundCertificate.getTrustStoreFilePath()))) {
                    trustStore.store(fos, TRUSTSTORE_PASSPHRASE);
                }
            }
        } catch (Exception ex) {
            logger.warn("Failed during SSLCertificateUtils:removeCertificate", ex);
            throw new WfaException(ex.getMessage());
        }
    }

    /**
     * Parses the file into a list and removes the first entry equal to the host's current leaf
     * certificate. It then overwrites the file with the rest. If the host returns no certificate,
     * the parsed contents are written back unchanged.
     */
    private static void removeCertificatePEM(TrustStore outboundCertificate) throws  IOException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, InvalidAlgorithmParameterException{
        File f = getPEMFile(outboundCertificate);

        String PEMString = FileUtils.readFileToString(f);
        List<X509Certificate> chain = SecurityUtils.certificateListFromPEM(PEMString);

        //find remote certificate since we only have Host and port
        X509Certificate[] remoteCert = SecurityUtils.getSslCertificates(outboundCertificate);
        if(remoteCert != null && remoteCert.length > 0){
            //remove remote cert from chain
            chain.remove(remoteCert[0]);
        }

        String PEMOut = SecurityUtils.toPEM(chain.toArray());
        FileUtils.writeStringToFile(f, PEMOut);
    }

    /**
     * In the keystore branch a match is found by certificate through getCertificateAlias, not by
     * this host's alias, so the same certificate stored under any alias counts as trusted.
     */
    public static boolean isAlreadyTrusted(Certificate certificate, TrustStore outboundCertificate) throws KeyStoreException, IOException {
        if(outboundCertificate.isPEMFormatFile()){
            return isAlreadyTrustdPEM(certificate, outboundCertificate);
        }else{
            KeyStore trustStore = getKeyStore(outboundCertificate);
            return trustStore.getCertificateAlias(certificate) != null;
        }
    }

    /**
     * A null or empty parse, as for a newly created file, gives false; otherwise membership uses
     * X509Certificate equality.
     */
    private static boolean isAlreadyTrustdPEM(Certificate certificate, TrustStore outboundCertificate) throws IOException{
        File f = getPEMFile(outboundCertificate);
        String PEMString = FileUtils.readFileToString(f);
        List<X509Certificate> chain = SecurityUtils.certificateListFromPEM(PEMString);
        if (chain != null && chain.size()>0){
            //look for remote cert in file
            return chain.contains(certificate);
        }
        return false;
    }

    public static String getHostName(String url) throws URISyntaxException {
        URI uri = new URI(url);
        String hostname = uri.getHost();

        if (hostname != null) {
            return hostname.startsWith("www.") ? hostname.substring(4) : hostname;
        } else {
            return getHost(url);
        }
    }

    /**
     * The port the url names, or defaultPort when it names none or cannot be parsed.
     */
    public static int getPort(String url, int defaultPort) {
        try {
            int port = new URI(url).getPort();
            return port > 0 ? port : defaultPort;
        } catch (URISyntaxException e) {
            return defaultPort;
        }
    }

    public static String getHost(String url) {
        String host = null;
        if (url != null) {
            String[] s = url.split("//");
            if (s.length > 1) {
                host = s[1];
            }
        }

        return host;
    }

}
