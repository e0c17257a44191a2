package com.soltevo.wfa.common.apistats;

import javax.ejb.Local;

/**
 * Local EJB view, so only callers inside the same application can inject it.
 */
@Local
public interface ApiStatsDao {
    /**
	 * Increments count against the API
	 * 
	 * @param api
	 *            API whose count need to be incremented
	 * @param apiType
	 *            SOAP/REST
	 * @param restMethodType
	 *            GET, POST, PUT, DELETE and HEAD
	 */
	public void logApiCount(String api, WebServiceType apiType,
			String restMethodType);
}
