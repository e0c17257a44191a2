/*
 * Carries certificate details and validation outcomes as a plain value; Lombok @Data generates
 * accessors, toString and field-based equals and hashCode.
 */
package com.soltevo.wfa.common.ssl;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode
public class CertificateResponse {
		 
	    private String issuedBy;
	    private String issuedTo;
	    private Date validFrom;
	    private Date validTill;
	    private String fingerPrintMD5;
        private String fingerPrintSHA1;
	    private boolean isSelfSigned;
	    private boolean isValid;
        private String pemFormattedString;
        private String uuid;
		private boolean isValidHostName;
		private boolean trustedCertificate;
		private boolean caVerified;
}
