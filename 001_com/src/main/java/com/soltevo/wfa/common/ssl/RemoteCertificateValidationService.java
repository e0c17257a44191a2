/*
 * Fetches a remote server's certificates for a TrustStore, runs a chain of validations on them
 * and, depending on the outcome or on a force flag, saves them into the trust store. The
 * constructor connects right away through SecurityUtils.getSslCertificates and wraps the result in
 * a CertificateServerWrapper that all later calls share. validateCertificate calls validate, which
 * builds or reuses the validation chain and returns a CertificateResponse, then calls
 * addCertificateToTrustStore when allowed. Failures are rethrown as WfaException carrying only the
 * original message.
 */
package com.soltevo.wfa.common.ssl;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.ssl.validation.CertificateCAValidation;
import com.soltevo.wfa.common.ssl.validation.CertificateExpiryValidation;
import com.soltevo.wfa.common.ssl.validation.CertificateSelfSignedValidation;
import com.soltevo.wfa.common.ssl.validation.CertificateTrustValidation;
import com.soltevo.wfa.common.ssl.validation.ValidationResponsibility;

import java.security.cert.X509Certificate;

public class RemoteCertificateValidationService {
    
    /**
     * Boxed Booleans defaulting to false. The one-argument constructor leaves both false, so only
     * the expiry check runs and saving depends on the conditions in validateCertificate.
     */
    Boolean isTrustingForcibilly = false;
    Boolean isValidationFull = false;
    CertificateServerWrapper certificateServerWrapper;
    TrustStore trustStoreObject;
    
    final static String VALIDATION_APPROACH_TEST = "test";  
    final static String VALIDATION_APPROACH_FULL = "full";
    
    public RemoteCertificateValidationService(TrustStore trustStoreObject,boolean isTrustingForcibilly, boolean isValidationFull) {
        this(trustStoreObject);
        
        this.isTrustingForcibilly = isTrustingForcibilly;
        this.isValidationFull = isValidationFull;
        
    }
    
    public RemoteCertificateValidationService(TrustStore trustStoreObject) {        
        this.trustStoreObject = trustStoreObject;
        // Because the wrapper is filled here, building the service already performs network I/O
        // and can throw WfaException.
        this.certificateServerWrapper = initCertificatServerWrapper();
    }    
    
    private CertificateServerWrapper initCertificatServerWrapper() throws WfaException {
        try {
            // The truststore passphrase is set before fetching. The fetch handshake uses a
            // non-verifying trust manager, so certificates are retrieved even from self-signed or
            // untrusted servers.
            SslCertificateUtils.setTruststorePassphrase();
            X509Certificate[] certificates = SecurityUtils.getSslCertificates(this.trustStoreObject);
            return new CertificateServerWrapper(this.trustStoreObject, certificates);
        } catch (Exception e) {
           throw new WfaException(e.getMessage());
        }
    }
 
       
    public CertificateResponse validateCertificate() throws WfaException {
        
        CertificateResponse certificateResponse = null;
        try {
            // Without force, the certificate is saved only when it is not self-signed and its CN
            // matches the host; otherwise the first response is returned unsaved. With force, it
            // is always saved.
            if(!isTrustingForcibilly){
                certificateResponse = validate();
                if (!certificateResponse.isSelfSigned() && certificateResponse.isValidHostName()) {
                    // addCertificateToTrustStore calls validate again, so on this path the chain
                    // runs twice and the second response, with the trusted flag set, replaces the
                    // first.
                    certificateResponse = addCertificateToTrustStore();                    
                }
            }else {
                certificateResponse = addCertificateToTrustStore();
            }
                        
        } catch (Exception ex) {
           throw new WfaException(ex.getMessage());
        }
         
        return certificateResponse;
    }
    
    private CertificateResponse addCertificateToTrustStore(){
        
        CertificateResponse certificateResponse = null;
        try{            
            // Validation runs before saving, so if it throws, nothing is written to the trust
            // store.
            certificateResponse = validate();
            SslCertificateUtils.saveCertificate(this.trustStoreObject, certificateServerWrapper.getCertificates());
            certificateResponse.setTrustedCertificate(true);
        } catch (Exception ex) {
           throw new WfaException(ex.getMessage());
        }
        
        return certificateResponse;
    }
    
    public void removeCertificateFromTrustStore(){
        try{
            SslCertificateUtils.removeCertificate(this.trustStoreObject);
        } catch (Exception ex) {
           throw new WfaException(ex.getMessage());
        }
    }
        
    /**
     * The test approach is just the expiry check. The full approach links expiry, then
     * self-signed, then trust, then CA through setNextResponsibility, and in both cases the expiry
     * check is returned as the head.
     */
    private ValidationResponsibility prepareValidationResponsibility(String validation){       
        
        ValidationResponsibility certificateExpiryValidation = new CertificateExpiryValidation();
        
        if(VALIDATION_APPROACH_FULL.equals(validation)){
            
            ValidationResponsibility certificateTrustValidation = new CertificateTrustValidation();
            ValidationResponsibility certificateSelfSignedValidation = new CertificateSelfSignedValidation();
            ValidationResponsibility certificateCAVerifiedValidation = new CertificateCAValidation();
            
            certificateTrustValidation.setNextResponsibility(certificateCAVerifiedValidation);
            certificateSelfSignedValidation.setNextResponsibility(certificateTrustValidation);
            certificateExpiryValidation.setNextResponsibility(certificateSelfSignedValidation);
        }
        
        return certificateExpiryValidation;        
    }
    
    private CertificateResponse validate() throws Exception{
                
        // The chain is built once and cached on the wrapper, so later validate calls reuse it
        // instead of rebuilding.
        if (certificateServerWrapper.getValidationResponsibility() == null) {
            
            ValidationResponsibility validationResponsibility =null;
            if(!isValidationFull){
                validationResponsibility = prepareValidationResponsibility(VALIDATION_APPROACH_TEST);
            }else if(isValidationFull){
                validationResponsibility = prepareValidationResponsibility(VALIDATION_APPROACH_FULL);
            }
                           
            certificateServerWrapper.setValidationResponsibility(validationResponsibility);
        }

        certificateServerWrapper.getValidationResponsibility().validate(certificateServerWrapper);

        // The response is built from the wrapper only after the chain has run on it.
        return CertificateUtils.setupCertificateResponse(certificateServerWrapper);
    }
}
