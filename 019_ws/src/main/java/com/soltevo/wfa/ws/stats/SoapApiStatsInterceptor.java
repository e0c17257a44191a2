/*
 * Before each intercepted call proceeds, passes the method's annotations and name to SoapApiStats.
 */
package com.soltevo.wfa.ws.stats;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

@Stateless
public class SoapApiStatsInterceptor {

    @EJB
    private SoapApiStats soapApiStats;

    @AroundInvoke
    public Object logSoapCall(InvocationContext ctx) throws Throwable {
        soapApiStats.logApiInDb(ctx.getMethod().getAnnotations(), ctx.getMethod().getName());
        // Logging runs first, so a call is counted even if it throws.
        return ctx.proceed();
    }
}
