/*
 * Maps any Throwable that reaches JAX-RS to an HTTP status and a plain-text body holding the root
 * cause message. JAX-RS picks the mapper with the nearest exception type, so this one handles only
 * throwables without a more specific mapper, for example not ConstraintViolationException. The
 * status comes from a fixed table, looked up first with the root cause's class and then with the
 * thrown exception's class, and falls back to 500. Server errors are logged as errors with the
 * stack trace; everything else is logged as a warning with only the message.
 */
package com.soltevo.wfa.rs.validation;

import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.InvalidStateException;
import com.soltevo.wfa.common.MethodFailureException;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.UnauthorizedException;
import com.soltevo.wfa.common.validation.ValidationException;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.UnauthorizedRestCallException;
import com.soltevo.wfa.tracker.InvalidUUIDException;
import com.soltevo.wfa.validator.PasswordValidationException;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBAccessException;
import javax.security.auth.login.LoginException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotAcceptableException;
import javax.ws.rs.NotAllowedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.NotSupportedException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.UnmarshalException;

import org.apache.log4j.Logger;
import org.hibernate.ObjectNotFoundException;
import org.jboss.resteasy.annotations.interception.ServerInterceptor;
import org.jboss.resteasy.spi.BadRequestException;

/**
 * This class is used to intercept WFA exceptions that occur and map them to HTTP response codes.
 */
@Provider
@ServerInterceptor
public class WfaExceptionMapper implements ExceptionMapper<Throwable> 
{
    private static final Logger logger = Logger.getLogger(WfaExceptionMapper.class);

    /**
     * Keyed by exact class, because lookups use getClass(); a subclass of a listed exception is
     * not matched and falls through to the next lookup or to 500.
     */
    private static final Map<Class<? extends Throwable>, Response.Status> ROOT_EXCEPTION_TO_STATUS;
    
    static
    {
        ROOT_EXCEPTION_TO_STATUS = new HashMap<Class<? extends Throwable>, Response.Status>();
        
        ROOT_EXCEPTION_TO_STATUS.put(ObjectNotFoundException.class, Response.Status.NOT_FOUND);
        ROOT_EXCEPTION_TO_STATUS.put(NoObjectFoundException.class, Response.Status.NOT_FOUND);
        ROOT_EXCEPTION_TO_STATUS.put(InvalidUUIDException.class, Response.Status.NOT_FOUND);
        ROOT_EXCEPTION_TO_STATUS.put(NotFoundException.class, Response.Status.NOT_FOUND);
        
        ROOT_EXCEPTION_TO_STATUS.put(MethodFailureException.class, Response.Status.BAD_REQUEST);
        ROOT_EXCEPTION_TO_STATUS.put(InvalidInputException.class, Response.Status.BAD_REQUEST);
        ROOT_EXCEPTION_TO_STATUS.put(ValidationException.class, Response.Status.BAD_REQUEST);
        ROOT_EXCEPTION_TO_STATUS.put(InvalidStateException.class, Response.Status.BAD_REQUEST);
        ROOT_EXCEPTION_TO_STATUS.put(BadRequestException.class, Response.Status.BAD_REQUEST);
        ROOT_EXCEPTION_TO_STATUS.put(javax.ws.rs.BadRequestException.class, Response.Status.BAD_REQUEST);
        ROOT_EXCEPTION_TO_STATUS.put(InvalidRequestException.class, Response.Status.BAD_REQUEST);
        ROOT_EXCEPTION_TO_STATUS.put(UnmarshalException.class, Response.Status.BAD_REQUEST);
        ROOT_EXCEPTION_TO_STATUS.put(PasswordValidationException.class, Response.Status.BAD_REQUEST);
        ROOT_EXCEPTION_TO_STATUS.put(NotSupportedException.class, Response.Status.BAD_REQUEST);
        ROOT_EXCEPTION_TO_STATUS.put(NotAcceptableException.class, Response.Status.BAD_REQUEST);
        
        ROOT_EXCEPTION_TO_STATUS.put(NotAllowedException.class, Response.Status.METHOD_NOT_ALLOWED);
        
        ROOT_EXCEPTION_TO_STATUS.put(UnauthorizedException.class, Response.Status.FORBIDDEN);
        ROOT_EXCEPTION_TO_STATUS.put(EJBAccessException.class, Response.Status.FORBIDDEN);
        ROOT_EXCEPTION_TO_STATUS.put(ForbiddenException.class, Response.Status.FORBIDDEN);
        
        ROOT_EXCEPTION_TO_STATUS.put(UnauthorizedRestCallException.class, Response.Status.FORBIDDEN);
        
        // LoginException alone maps to 401; the authorization failures above map to 403.
        ROOT_EXCEPTION_TO_STATUS.put(LoginException.class, Response.Status.UNAUTHORIZED);
    }

    /**
     * Converts an exception to a response.
     * 
     * @param exception the exception
     * @return the response
     */
    public Response toResponse(Throwable exception) 
    {
        // Both the status lookup and the response text start from the root cause rather than from
        // the outer exception.
        Throwable root = ExceptionUtils.getRootCause(exception);
        String message = ExceptionUtils.getRootCauseMessage(exception);
        
        // The root cause is tried first, so a ForbiddenException whose root cause is an
        // ObjectNotFoundException gives 404, not 403.
        Response.Status status = ROOT_EXCEPTION_TO_STATUS.get(root.getClass());
        
        if(status == null) 
        {
            // Reached only when the root cause's class is unlisted; e.g. an outer
            // NotAllowedException over an unlisted root cause gives 405.
            status = ROOT_EXCEPTION_TO_STATUS.get(exception.getClass());
        }
        
        if(status == null) 
        {
            status = Response.Status.INTERNAL_SERVER_ERROR;
        }
        
        // Only the 500 fallback can reach this branch, since the table holds no 5xx status; the
        // full exception is logged so unexpected failures keep their stack trace.
        if(status.getFamily() == Response.Status.Family.SERVER_ERROR)
        {
            logger.error("REST service got exception, returning: " + status.getReasonPhrase() + " (" + status.getStatusCode() + ")", exception);
        }
        else
        {
            logger.warn("REST request failed, " + message + ", returning: " + status.getReasonPhrase() + " (" + status.getStatusCode() + ")");
        }
        
        // The body is the root cause message for every status, including 500.
        return Response.status(status).type(MediaType.TEXT_PLAIN_TYPE).entity(message).build();
    }

}
