/*
 * Maps every EJBException reaching a REST resource to an HTTP response, delegating the status
 * choice to getResponse.
 */
package com.soltevo.wfa.rs;

import javax.ejb.EJBException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.annotations.interception.ServerInterceptor;

@Provider
@ServerInterceptor
public class ApplicationExceptionMapper extends CommonExceptionMapper implements ExceptionMapper<EJBException> {

    @Override
    public Response toResponse(EJBException exception) {
        return getResponse(exception);
    }

}
