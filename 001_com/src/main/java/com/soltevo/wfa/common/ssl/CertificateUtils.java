/*
 * Builds a CertificateResponse summary of a remote server from the certificates and status flags
 * held by a CertificateServerWrapper. setupCertificateResponse reads the first certificate for the
 * issuer and subject common names, the validity dates and the MD5 and SHA1 fingerprints, copies
 * the wrapper's expiry, self-signed, trusted and CA flags, and sets a PEM string. The private
 * matchesHostName helper decides whether the subject common name covers the host named in the
 * wrapper's trust store details.
 */
package com.soltevo.wfa.common.ssl;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class CertificateUtils {
     
    private static final String ALGORITHM_NAME_SHA1 = "SHA1";
    private static final String ALGORITHM_NAME_MD5 = "MD5";
           
    /**
     * Compares case-insensitively using Locale.ROOT. A name starting with "*." matches any host
     * whose text from its first dot onward equals the name without the asterisk. For example,
     * "*.example.com" matches "db.example.com". It does not match "example.com", whose suffix is
     * ".com", or "a.b.example.com", whose suffix is ".b.example.com". A null on either side yields
     * false.
     */
    private static boolean matchesHostName(String name, String hostName) {
        if (name == null || hostName == null) {
            return false;
        }
        String n = name.toLowerCase(Locale.ROOT);
        String h = hostName.toLowerCase(Locale.ROOT);
        if (n.startsWith("*.")) {
            int dot = h.indexOf('.');
            // The dot > 0 test rejects hosts with no dot (indexOf gives -1) and hosts starting
            // with a dot (index 0), so a wildcard never matches a bare label.
            return dot > 0 && h.substring(dot).equals(n.substring(1));
        }
        return n.equals(h);
    }

    public static CertificateResponse setupCertificateResponse(CertificateServerWrapper certificateServerWrapper) throws CertificateEncodingException {
        
        X509Certificate[] certificates = certificateServerWrapper.getCertificates();
        String hostName = certificateServerWrapper.getTrustStoreDetails().getHost();
        CertificateResponse certificateResponse = new CertificateResponse();        
        
        // With a null or empty array the response keeps its default field values, so callers get
        // an empty response rather than an exception.
        if ( certificates != null && certificates.length > 0) {
            
            X509Certificate certificate = certificates[0];
            X500Principal issuerX500Principal = certificate.getIssuerX500Principal();
            
            // The issuer principal is rendered in RFC1779 form and reparsed by Bouncy Castle so
            // that the CN attribute can be looked up; without a CN, the whole distinguished name
            // string is used instead.
            X500Name issuerX500Name = new X500Name(issuerX500Principal.getName("RFC1779"));            
            RDN[] issuerCN = issuerX500Name.getRDNs(BCStyle.CN);            
            String issuerCNs = issuerCN.length > 0 ? IETFUtils.valueToString(issuerCN[0].getFirst().getValue()) : issuerX500Name.toString();
            
            certificateResponse.setIssuedBy(issuerCNs);       
                                    
            X500Principal subjectX500Principal = certificate.getSubjectX500Principal();
            X500Name subjectX500Name = new X500Name(subjectX500Principal.getName("RFC1779"));           
            RDN[] subjectCN = subjectX500Name.getRDNs(BCStyle.CN);
            String subjectCNValue = subjectCN.length > 0 ? IETFUtils.valueToString(subjectCN[0].getFirst().getValue()) : subjectX500Name.toString();
            
            certificateResponse.setIssuedTo(subjectCNValue);
            // The subjectCN length check stops the full-DN fallback string from ever being
            // compared with the host, so a subject without a CN always gets false here.
            certificateResponse.setValidHostName(subjectCN.length > 0 && matchesHostName(subjectCNValue, hostName));       
            certificateResponse.setValidFrom(certificate.getNotBefore());
            certificateResponse.setValidTill(certificate.getNotAfter());
            // Each fingerprint is a digest of the encoded certificate, written as uppercase hex
            // pairs separated by colons.
            certificateResponse.setFingerPrintMD5(SecurityUtils.getFingerprint(certificate, ALGORITHM_NAME_MD5));
            certificateResponse.setFingerPrintSHA1(SecurityUtils.getFingerprint(certificate, ALGORITHM_NAME_SHA1));
            // These flags are copied from the wrapper as they stand when this method runs; the
            // valid flag is the inverse of isExpired.
            certificateResponse.setValid(!certificateServerWrapper.isExpired());
            certificateResponse.setSelfSigned(certificateServerWrapper.isSelfSigned());
            certificateResponse.setTrustedCertificate(certificateServerWrapper.isAlreadyTrusted());
            certificateResponse.setCaVerified(certificateServerWrapper.isCAValid());
            
            // When the server sends a chain, the second certificate is returned; otherwise the first one.
            if (certificates.length>1) {                
                certificateResponse.setPemFormattedString(SecurityUtils.toPEM(certificates[1]));
            } else {
                certificateResponse.setPemFormattedString(SecurityUtils.toPEM(certificate)); 
            }
             
                       
        }           
        return certificateResponse;        
                       
    }
    
}
