/*
 * Records whether the leaf certificate is already in the endpoint's own store, via
 * SslCertificateUtils.isAlreadyTrusted. It then hands the wrapper to the next link; the answer is
 * stored either way and does not stop the chain.
 */
package com.soltevo.wfa.common.ssl.validation;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.ssl.CertificateServerWrapper;
import com.soltevo.wfa.common.ssl.SslCertificateUtils;

import org.apache.log4j.Logger;

public class CertificateTrustValidation implements ValidationResponsibility {

    private static final Logger logger = Logger.getLogger(CertificateTrustValidation.class);
    ValidationResponsibility nextValidationResponsibility;

    @Override
    public void validate(CertificateServerWrapper certificateServerWrapper) throws WfaException {
        try {
            boolean isAlreadyTrusted = SslCertificateUtils.isAlreadyTrusted(certificateServerWrapper.getCertificates()[0], certificateServerWrapper.getTrustStoreDetails());
            certificateServerWrapper.setAlreadyTrusted(isAlreadyTrusted);

            if(nextValidationResponsibility != null) {
                nextValidationResponsibility.validate(certificateServerWrapper);
            }

        } catch (Exception e) {
            // Checking can create an empty store file first; any failure here or in a later link
            // is logged at info level and rewrapped with only its message.
            logger.info("Certificate not trusted. " + e.getMessage());
            throw new WfaException(e.getMessage());
        }
    }

    @Override
    public void setNextResponsibility(ValidationResponsibility next) {
        this.nextValidationResponsibility = next;
    }
}
