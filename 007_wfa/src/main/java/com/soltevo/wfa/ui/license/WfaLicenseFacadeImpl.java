/*
 * Stateless bean that passes both license calls unchanged to the injected WfaLicenseService and
 * returns its License, adding no checks or state of its own.
 */
package com.soltevo.wfa.ui.license;

import com.soltevo.wfa.common.license.License;
import com.soltevo.wfa.common.license.WfaLicenseService;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class WfaLicenseFacadeImpl implements WfaLicenseFacade {
	
	@EJB
	private WfaLicenseService wfaLicenseService;
	
	@Override
	public License getLicense() {
		return wfaLicenseService.getLicense();
	}
	
	@Override
	public License setLicenseKey(String licenseKey) {
		return wfaLicenseService.setLicenseKey(licenseKey);
	}
}
