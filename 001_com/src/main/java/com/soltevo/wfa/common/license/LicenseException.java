/*
 * Unchecked error the license service throws for a missing or unparsable key.
 */
package com.soltevo.wfa.common.license;

public class LicenseException extends RuntimeException {
    public LicenseException(String s) {
        super(s);
    }
}
