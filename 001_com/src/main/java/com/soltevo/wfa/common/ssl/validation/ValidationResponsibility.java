/*
 * A link in a chain of certificate checks that record findings on one shared wrapper, then call
 * the next link.
 */
package com.soltevo.wfa.common.ssl.validation;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.ssl.CertificateServerWrapper;

public interface ValidationResponsibility {
    public void validate(CertificateServerWrapper certificateServerWrapper) throws WfaException;
    public void setNextResponsibility(ValidationResponsibility next);
}
