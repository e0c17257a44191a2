/*
 * Serves as both the X509 trust manager and the hostname verifier for outbound TLS, forwarding
 * each check to delegates that recreateDelegate picks. With verification on, the delegates are a
 * PKIX trust manager built from the given key store, or from JVM defaults when that store is null
 * or empty, and the default HttpsURLConnection verifier. With verification off, they accept every
 * chain and host. checkServerTrusted also keeps a copy of the last non-empty chain it saw;
 * getCertificateChain returns that copy after a handshake, which is how
 * SecurityUtils.getSslCertificates uses it.
 */
package com.soltevo.wfa.common.ssl;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class OutboundTrustManager implements X509TrustManager, HostnameVerifier {
    
    private KeyStore outboundTrustStore;
    /**
     * Both delegates are volatile so that a recreateDelegate call on one thread is seen by checks
     * on other threads. The two are assigned one after the other, not as a single atomic swap.
     */
    private volatile X509TrustManager trustManagerDelegate;
    private volatile HostnameVerifier hostnameVerifierDelegate;
    /**
     * Written by checkServerTrusted and read by getCertificateChain; it stays null until a
     * non-empty server chain has been checked.
     */
    private X509Certificate[] certificateChain;
    
    public OutboundTrustManager(KeyStore outboundTrustStore, boolean verifyCertificate, boolean verifyHostname)
            throws NoSuchAlgorithmException, KeyStoreException, InvalidAlgorithmParameterException {
        this.outboundTrustStore = outboundTrustStore;
        recreateDelegate(verifyCertificate, verifyHostname);
    }
    
    /**
     * Package-private. It lets same-package code switch modes on an existing instance, and the two
     * flags are independent, so certificate checks can run without hostname checks or the reverse.
     */
    void recreateDelegate(boolean verifyCertificate,boolean verifyHostname) throws NoSuchAlgorithmException, KeyStoreException, InvalidAlgorithmParameterException {
        if (verifyCertificate) {
            trustManagerDelegate = createSecureTrustManager();
        } else {
            trustManagerDelegate = new EmptyTrustManager();
        }
        if (verifyHostname) {
            hostnameVerifierDelegate = createSecureHostNameVerifier();
        } else {
            hostnameVerifierDelegate = trustAllHostNameVerifier();
        }
        
    }
    
    private X509TrustManager createSecureTrustManager() throws KeyStoreException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
        X509TrustManager tm = null;
        // Calling init with a null KeyStore makes a JSSE trust manager factory fall back to the
        // JVM's default trust store.
        if(outboundTrustStore !=null && outboundTrustStore.size() >0 ) {
            factory.init(this.outboundTrustStore);
        }else {
            factory.init((KeyStore)null);
        }
        // If the factory returns several X509 trust managers, the last one is kept.
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                tm = (X509TrustManager) trustManager;
            }
        }
        return tm;
    }
    
    private HostnameVerifier createSecureHostNameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }
    
    private HostnameVerifier trustAllHostNameVerifier() {
        return new TrustAllHostNameVerifier();
    }
    
    public static class TrustAllHostNameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }

    }
    
    /**
     * Accepts any chain and auth type without checking and reports no accepted issuers;
     * recreateDelegate selects it when certificate verification is off.
     */
    private static class EmptyTrustManager implements X509TrustManager {

        private static final X509Certificate[] ACCEPTED_ISSUERS = new X509Certificate[0];

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return ACCEPTED_ISSUERS;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {

        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        }

    }
    
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return getHostNameVerifierDelegate().verify(hostname, session);
    }
    
    private HostnameVerifier getHostNameVerifierDelegate() {
        return hostnameVerifierDelegate;
    }
    
    private X509TrustManager getTrustManagerDelegate() {
        return trustManagerDelegate;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        getTrustManagerDelegate().checkClientTrusted(chain, authType);
    }
    
    
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // The copy is taken before delegating, so the chain is recorded even if the delegate then
        // throws CertificateException. An empty chain leaves the earlier value in place.
        if(chain.length >0){
          this.certificateChain = Arrays.copyOf(chain, chain.length);  
        }        
        getTrustManagerDelegate().checkServerTrusted(chain, authType);
    }
    
    /**
     * Returns a fresh copy so callers cannot change the stored chain.
     */
    public X509Certificate[] getCertificateChain(){
        return Arrays.copyOf(this.certificateChain,this.certificateChain.length);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Always reports an empty issuer list, whatever the delegate would report.
        return new X509Certificate[0];
    }


}
