/*
 * Local EJB contract for reading, classifying and storing the license key.
 */
package com.soltevo.wfa.common.license;

import javax.ejb.Local;

@Local
public interface WfaLicenseService {

    License getLicense();

    boolean isNetAppLicensed();

    boolean isPsLicensed();

    License setLicenseKey(String key);

}
