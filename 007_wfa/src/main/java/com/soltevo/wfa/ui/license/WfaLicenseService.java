package com.soltevo.wfa.ui.license;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;

@Local
@RemoteDestination
public interface WfaLicenseService {
	
	public License getLicense();
	
	/**
	 * Sets the license key to a new value.
	 * 
	 * @return a representation of the new license key
	 */
	public License setLicenseKey(String licenseKey);
}
