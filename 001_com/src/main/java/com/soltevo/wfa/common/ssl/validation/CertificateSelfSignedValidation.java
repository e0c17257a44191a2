/*
 * Flags the wrapper as self-signed when the leaf certificate's signature verifies against its own
 * public key, then hands the wrapper on to the next link either way.
 */
package com.soltevo.wfa.common.ssl.validation;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.ssl.CertificateServerWrapper;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

public class CertificateSelfSignedValidation implements ValidationResponsibility {

    private static final Logger logger = Logger.getLogger(CertificateSelfSignedValidation.class);
    ValidationResponsibility nextResponsibility;

    public void validate(CertificateServerWrapper certificateServerWrapper) throws WfaException{
        X509Certificate[] certificates = certificateServerWrapper.getCertificates();

        // There is no try block here, so an empty array or an exception from a later link reaches
        // the caller unwrapped; the flag is only ever set to true, never cleared.
        if (isSelfSigned(certificates[0])){
            logger.info("Certificate is self signed.");
            certificateServerWrapper.setSelfSigned(true);
        }

        if (nextResponsibility != null) {
            nextResponsibility.validate(certificateServerWrapper);
        }
    }

    public void setNextResponsibility(ValidationResponsibility next) {
        nextResponsibility = next;
    }

    /**
     * verify throws a GeneralSecurityException subclass on a signature mismatch or unusable key,
     * so a certificate signed with some other key gives false.
     */
    private static boolean isSelfSigned(X509Certificate certificate){
        try {
            certificate.verify(certificate.getPublicKey());
            return true;

        } catch (GeneralSecurityException securityException ) {
            return false;
        }
    }
}
