/*
 * Holds a server's X509 certificate chain together with the truststore it is checked against, a
 * validation responsibility and four outcome flags. The object is a mutable carrier: every field
 * is read and written through plain getters and setters, with no checks, and the array is stored
 * and returned as the same reference.
 */
package com.soltevo.wfa.common.ssl;

import com.soltevo.wfa.common.ssl.validation.ValidationResponsibility;

import java.security.cert.X509Certificate;

public class CertificateServerWrapper {
    private X509Certificate[] certificates;
    private ValidationResponsibility validationResponsibility;
    private TrustStore trustStoreDetails;
    /**
     * All four flags start false, so a new wrapper reports not expired, not trusted, not
     * self-signed and not CA-valid until a setter changes them.
     */
    private boolean isExpired = false;
    private boolean isAlreadyTrusted = false;
    private boolean isSelfSigned = false;
    private boolean isCAValid = false;

    public CertificateServerWrapper(TrustStore trustStoreDetails, X509Certificate[] certificates) {
        this.trustStoreDetails = trustStoreDetails;
        this.certificates = certificates;
    }

    /**
     * Leaves certificates, truststore and validation responsibility null until their setters are
     * called.
     */
    public CertificateServerWrapper() {
    }

    public X509Certificate[] getCertificates() {
        return certificates;
    }

    public void setCertificates(X509Certificate[] certificates) {
        this.certificates = certificates;
    }

    public ValidationResponsibility getValidationResponsibility() {
        return validationResponsibility;
    }

    public void setValidationResponsibility(ValidationResponsibility validationResponsibility) {
        this.validationResponsibility = validationResponsibility;
    }

    public TrustStore getTrustStoreDetails() {
        return trustStoreDetails;
    }

    public void setTrustStoreDetails(TrustStore trustStoreDetails) {
        this.trustStoreDetails = trustStoreDetails;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public void setExpired(boolean expired) {
        isExpired = expired;
    }

    public boolean isAlreadyTrusted() {
        return isAlreadyTrusted;
    }

    public void setAlreadyTrusted(boolean alreadyTrusted) {
        isAlreadyTrusted = alreadyTrusted;
    }

    public boolean isSelfSigned() {
        return isSelfSigned;
    }

    public void setSelfSigned(boolean selfSigned) {
        isSelfSigned = selfSigned;
    }

    public boolean isCAValid() {
        return isCAValid;
    }

    public void setCAValid(boolean CAValid) {
        isCAValid = CAValid;
    }
}
