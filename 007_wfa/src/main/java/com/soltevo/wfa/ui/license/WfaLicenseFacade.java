/*
 * Declares the license operations: read the current License, or submit a key and get a License
 * back.
 */
package com.soltevo.wfa.ui.license;

import com.soltevo.wfa.common.license.License;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;

@Local
@RemoteDestination
public interface WfaLicenseFacade {
	
	License getLicense();
	
	License setLicenseKey(String licenseKey);
}
