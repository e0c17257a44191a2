/*
 * Checks the remote chain against the JVM's own CA store as one link in the validation chain. It
 * loads jssecacerts from the Java home's lib/security folder, or cacerts when jssecacerts is not a
 * regular file. It then runs a PKIX path validation over the wrapper's certificates with
 * revocation checking off. The wrapper is marked CA-valid only when that validation succeeds, and
 * the next link runs in either case.
 */
package com.soltevo.wfa.common.ssl.validation;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.ssl.CertificateServerWrapper;
import com.soltevo.wfa.common.ssl.SslCertificateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class CertificateCAValidation implements ValidationResponsibility{
    private static final Logger logger = Logger.getLogger(CertificateCAValidation.class);
    ValidationResponsibility nextResponsibility;

    private static final char SEP = File.separatorChar;
    private static final String JVM_CA_CERT = System.getProperty("java.home") + SEP + "lib" + SEP + "security";

    public void validate(CertificateServerWrapper certificateServerWrapper) throws WfaException {
        try{
            File dir = new File(JVM_CA_CERT);
            File file = new File(dir, "jssecacerts");
            if (!file.isFile()) { // not found
                file = new File(dir, "cacerts");
            }
            try (InputStream inputStream = new FileInputStream(file)) {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Uses the shared passphrase as it stands; this class never calls
                // setTruststorePassphrase, so the value depends on earlier keystore access
                // elsewhere.
                keyStore.load(inputStream, SslCertificateUtils.TRUSTSTORE_PASSPHRASE );

                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                List<X509Certificate> remoteChain = Arrays.asList(certificateServerWrapper.getCertificates());
                CertPath certPath = certificateFactory.generateCertPath(remoteChain);

                CertPathValidator certPathValidator = CertPathValidator.getInstance("PKIX");
                // This constructor throws when the store holds no trusted certificate entries,
                // which ends in the outer catch.
                PKIXParameters parameters = new PKIXParameters(keyStore);
                parameters.setRevocationEnabled(false);

                PKIXCertPathValidatorResult validatorResult = (PKIXCertPathValidatorResult) certPathValidator.validate(certPath, parameters);

                certificateServerWrapper.setCAValid(true);
            }catch (CertPathValidatorException ex) {
                // A failed path is only logged; the CA flag keeps its prior value and the next
                // link still runs.
                logger.warn("Certificate not verified by valid CA. " + ex.getMessage());
            }

            if(nextResponsibility != null){
                nextResponsibility.validate(certificateServerWrapper);
            }
        } catch (Exception e) {
            // Other failures land here, such as a missing CA file or an exception raised by a
            // later link, and are rewrapped into a new WfaException with only the message.
            throw new WfaException(e.getMessage());
        }
    }

    public void setNextResponsibility(ValidationResponsibility next) {
        this.nextResponsibility = next;
    }

}
