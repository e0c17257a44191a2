/*
 * Guards each intercepted method call with a license check, and proceeds to the target only after
 * the check returns normally.
 */
package com.soltevo.wfa.ui.license;

import com.soltevo.wfa.common.license.WfaLicenseService;

import javax.ejb.EJB;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

public class LicenseInterceptor {
	@EJB
	WfaLicenseService licenseService;
	
	@AroundInvoke
	public Object checkLicense(InvocationContext ctx) throws Exception {
		// An exception from this check propagates before proceed, so the target method does not
		// run.
		this.licenseService.getLicense().assertNotExpired();
		return ctx.proceed();
	}
}
