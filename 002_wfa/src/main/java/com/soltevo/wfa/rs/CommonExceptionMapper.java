/*
 * Base for JAX-RS exception mappers: a static table pairs exception classes with HTTP statuses,
 * getResponse asks ExceptionUtils for a mapped exception within the thrown one, and response
 * builds a plain-text reply carrying the root-cause message. Anything unmatched becomes 500.
 * Server errors are logged with the stack trace; client errors get a single warning line.
 */
package com.soltevo.wfa.rs;

import com.soltevo.wfa.asup.AsupException;
import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.InvalidStateException;
import com.soltevo.wfa.common.MethodFailureException;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.UnauthorizedException;
import com.soltevo.wfa.common.validation.ValidationException;
import com.soltevo.wfa.tracker.InvalidUUIDException;
import com.soltevo.wfa.validator.PasswordValidationException;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBAccessException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.UnmarshalException;

import org.apache.log4j.Logger;
import org.jboss.resteasy.spi.BadRequestException;
import org.jboss.resteasy.spi.MethodNotAllowedException;
import org.jboss.resteasy.spi.NotFoundException;

public abstract class CommonExceptionMapper {

    private final static Logger logger = Logger.getLogger(CommonExceptionMapper.class);

    /**
     * Filled once in the static block below and only read afterwards; keys are matched by exact
     * class in getResponse.
     */
    private static Map<Class<? extends Throwable>, Response.StatusType> statusMap =
            new HashMap<Class<? extends Throwable>, Response.StatusType>();

    static {
        statusMap.put(InvalidUUIDException.class, Response.Status.NOT_FOUND);
        statusMap.put(NoObjectFoundException.class, Response.Status.NOT_FOUND);
        statusMap.put(NotFoundException.class, Response.Status.NOT_FOUND);
        statusMap.put(InvalidRequestException.class, Response.Status.BAD_REQUEST);
        statusMap.put(MethodFailureException.class, Response.Status.BAD_REQUEST);
        statusMap.put(InvalidInputException.class, Response.Status.BAD_REQUEST);
        statusMap.put(ValidationException.class, Response.Status.BAD_REQUEST);
        statusMap.put(InvalidStateException.class, Response.Status.BAD_REQUEST);
        statusMap.put(UnmarshalException.class, Response.Status.BAD_REQUEST);
        statusMap.put(BadRequestException.class, Response.Status.BAD_REQUEST);
        statusMap.put(PasswordValidationException.class, Response.Status.BAD_REQUEST);
        statusMap.put(AsupException.class, Response.Status.BAD_REQUEST);
        statusMap.put(UnauthorizedRestCallException.class, Response.Status.FORBIDDEN);
        statusMap.put(UnauthorizedException.class, Response.Status.FORBIDDEN);
        statusMap.put(EJBAccessException.class, Response.Status.FORBIDDEN);
        // Response.StatusType is implemented inline to give 405 with the client-error family, so
        // response logs it as a warning rather than an error.
        statusMap.put(MethodNotAllowedException.class, new Response.StatusType() {
            @Override
            public int getStatusCode() {
                return 405;
            }

            @Override
            public Response.Status.Family getFamily() {
                return Response.Status.Family.CLIENT_ERROR;
            }

            @Override
            public String getReasonPhrase() {
                return "Method Not Allowed";
            }
        });
    }

    /**
     * ExceptionUtils looks through the given exception for one whose class is a map key; the
     * status is then looked up by that exception's own runtime class. For example, if it returns a
     * wrapped NoObjectFoundException, the reply is 404; if it returns null, the status stays 500.
     */
    protected Response getResponse(Throwable exception) {
        Response.StatusType status = Response.Status.INTERNAL_SERVER_ERROR;
        Throwable t = ExceptionUtils.getEncapsulatedException(exception, statusMap.keySet());
        if (t != null) {
            status = statusMap.get(t.getClass());
        }

        return response(status, exception);
    }

    private Response response(Response.StatusType status, Throwable exception) {
        String rootCauseMessage = ExceptionUtils.getRootCauseMessage(exception);

        // Only 5xx statuses log the full exception; 4xx ones log the root-cause message alone,
        // since they reflect bad requests.
        if (status.getFamily() == Response.Status.Family.SERVER_ERROR) {
            logger.error("REST service got exception, returning: " + status.getReasonPhrase() + " (" 
                         + status.getStatusCode() +")", exception);
        }
        else {
            logger.warn("REST request failed, " + rootCauseMessage + ", returning: " + status.getReasonPhrase() + " (" 
                        + status.getStatusCode() + ")");
        }

        // The body is the root-cause message as text/plain for every status, including 500.
        return Response.status(status).type(MediaType.TEXT_PLAIN_TYPE).entity(rootCauseMessage).build();
    }

}
