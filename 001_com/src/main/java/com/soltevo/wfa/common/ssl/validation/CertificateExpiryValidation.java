/*
 * Checks the leaf certificate's validity period against the current time. When the check fails it
 * marks the wrapper expired and stops the chain; otherwise it hands the wrapper to the next link.
 */
package com.soltevo.wfa.common.ssl.validation;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.ssl.CertificateServerWrapper;

import java.security.cert.CertificateException;

import org.apache.log4j.Logger;

public class CertificateExpiryValidation implements ValidationResponsibility {

    private static final Logger logger = Logger.getLogger(CertificateExpiryValidation.class);
    private ValidationResponsibility nextValidationResponsibility;

    @Override
    public void validate(CertificateServerWrapper certificateServerWrapper) throws WfaException {
        try {
            try {
                certificateServerWrapper.getCertificates()[0].checkValidity();
            } catch (CertificateException e) {
                // checkValidity throws CertificateExpiredException or
                // CertificateNotYetValidException, both subclasses of CertificateException, so a
                // not-yet-valid certificate is flagged expired too.
                certificateServerWrapper.setExpired(true);
                logger.warn("Certificate Expired. " + e.getMessage());
                throw new WfaException("Certificate Expired.");
            }

            if(nextValidationResponsibility != null){
                nextValidationResponsibility.validate(certificateServerWrapper);
            }
        } catch (Exception e) {
            // Also catches the WfaException thrown above and any from later links, so each is
            // logged again and rewrapped with its message; an empty certificate array ends here as
            // well.
            logger.warn(e.getMessage());
            throw new WfaException(e.getMessage());
        }
    }

    @Override
    public void setNextResponsibility(ValidationResponsibility next) {
        this.nextValidationResponsibility = next;
    }
}
