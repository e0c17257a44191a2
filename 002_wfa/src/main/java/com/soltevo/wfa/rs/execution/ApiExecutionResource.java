/*
 * Serves REST calls, from the local host only, under /execution/api for API execution instances. A
 * caller first posts to /create, which asks the execution service for a new API execution instance
 * and returns its UUID wrapped in a GenericSession. The caller then passes that UUID to
 * /{uuid}/credentials to get a host's user name and password. The loopback check, the credential
 * lookup and the audit logging all come from the shared ExecutionResource base, so this class only
 * adds the two routes.
 */
package com.soltevo.wfa.rs.execution;

import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.rs.credential.model.Credential;
import com.soltevo.wfa.rs.execution.model.GenericSession;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.links.AddLinks;
import org.jboss.resteasy.links.LinkResource;

/**
 * The execution resource for a generic execution session.
 */
@Api(
        value = "ApiExecutionResource",
        hidden = true,
        description = "Operations about generic execution session"
        )
@Path("/execution/api")
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
public class ApiExecutionResource extends ExecutionResource {

    /**
     * Injects the session bean dependencies.
     */
    public ApiExecutionResource() {
        // Done in the constructor, before any request method runs, because both endpoints below
        // use the inherited executionService field.
        SessionUtil.injectDependencies(this);
    }
    
    /**
     * Creates a generic session.
     */
    @AddLinks
    @LinkResource(value = GenericSession.class, rel="create")
    @POST
    @Path("/create")
    @ApiOperation(
            value = "Creates a generic session",
            notes = "Returns a GenericSession. "
            + "This request is only supported from localhost (URI must refer to local host).", 
            response = GenericSession.class
            )
    public GenericSession createGenericSession(
            @Context HttpServletRequest httpServletRequest
            ) {
        // The loopback check runs first, so a remote caller gets the UnauthorizedRestCallException
        // and no execution instance is created.
        assertRequestFromLocalHost(httpServletRequest);
        // Only the new instance's UUID is returned. @AddLinks and the GenericSession link
        // resources let RESTEasy attach the create and credentials links, and the credentials link
        // is built from the session's uuid.
        return new GenericSession(executionService.createApiExecutionInstance().getUuid());
    }
    
    /**
     * Returns the user credentials of the array for the given host.
     */
    @GET
    @LinkResource(value = GenericSession.class, rel="credentials", pathParameters="${uuid}")
    @Path("/{uuid}/credentials")
    @ApiOperation(
            value = "Returns the user credentials for a given host",
            notes = "This request is only supported from localhost (URI must refer to local host).", 
            response = Credential.class
            )
    public Credential getCredentials(
            @Context HttpServletRequest httpServletRequest,
            @ApiParam(value = "UUID of the execution instance") @PathParam("uuid") String uuid, 
            @ApiParam(value = "Host name or pattern for which user credential is needed") @QueryParam("hostId") String hostId) {

        // The base helper does its own loopback check and audit logging. A host with no match
        // gives an empty Credential rather than an error.
        return getCommandCredentials(httpServletRequest, uuid, hostId);
    }
       
}
