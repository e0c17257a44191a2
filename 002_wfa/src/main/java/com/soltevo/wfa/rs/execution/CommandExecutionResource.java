/*
 * Exposes the execution instance of a single WFA command under /execution/command/{uuid}, for
 * callers on the local host only. getCommand resolves the UUID through ExecutionService and
 * describes the command. Because it carries @AddLinks, RESTEasy attaches links for the other
 * endpoints to the returned Command: credentials, log, progress, global config, password input and
 * remote system type credentials. Each of these endpoints either delegates to an ExecutionResource
 * helper or passes the request body straight to ExecutionService and echoes it back. This class
 * keeps no per-request state; every call is keyed by the UUID in the path.
 */
package com.soltevo.wfa.rs.execution;

import com.soltevo.wfa.command.execution.instance.CommandExecutionInstance;
import com.soltevo.wfa.command.execution.instance.ExecutionInstance;
import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.credential.model.Credential;
import com.soltevo.wfa.rs.execution.model.Command;
import com.soltevo.wfa.rs.execution.model.HostUserCredentials;
import com.soltevo.wfa.rs.execution.model.Log;
import com.soltevo.wfa.rs.execution.model.Progress;
import com.soltevo.wfa.rs.model.KeyAndValuePair;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.links.AddLinks;
import org.jboss.resteasy.links.LinkResource;

/**
 * The execution instance resource for a WFA command.
 */
@Api(
        value = "CommandExecutionResource",
        hidden = true,
        description = "Operations about execution instance for a WFA command"
        )
@Path("/execution/command")
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@IgnoreApiStats
public class CommandExecutionResource extends ExecutionResource {

    // Returned as the workflow name by getCommand for every command instance.
    private final static String DUMMY_WORKFLOW_NAME = "DUMMY_WORKFLOW_NAME_FOR_TEST";
    // Returned as the user name by getCommand for every command instance.
    private final static String DUMMY_USERNAME = "DUMMY_USER_FOR_TEST";
    
    /**
     * Injects the session bean dependencies.
     */
    public CommandExecutionResource() {
        // Runs before any request, so the inherited executionService can be used by each endpoint.
        SessionUtil.injectDependencies(this);
    }

    /**
     * Returns the WFA command details for the given command execution instance UUID.
     */
    @AddLinks
    @LinkResource
    @GET
    @Path("/{command_execution_instance_uuid}")
    @ApiOperation(
            value = "Returns the Command details for given command execution instance UUID",
            notes = "This request is only supported from localhost (URI must refer to local host)"
            )
    public Command getCommand(
            @Context HttpServletRequest httpServletRequest,
            @ApiParam(value = "Command execution instance UUID") @PathParam("command_execution_instance_uuid") String uuid
            ) {
        // Checked before the lookup, so a caller that is not on loopback learns nothing about
        // whether the UUID exists.
        assertRequestFromLocalHost(httpServletRequest);
        
        Command command = new Command();
        
        ExecutionInstance executionInstance = executionService.getExecutionInstance(uuid);
        // instanceof is false for null, so both a UUID that the service resolves to null and a job
        // instance UUID end in the InvalidRequestException below.
        if(executionInstance instanceof CommandExecutionInstance) {
            CommandExecutionInstance commandExecutionInstance = (CommandExecutionInstance)executionInstance;
            
            command.setId(uuid);
            // Only the UUID and the command name come from the instance. The user name, the
            // workflow name and the -1 job and workflow ids are the same for every command.
            command.setUserName(DUMMY_USERNAME);
            command.setWorkflowName(DUMMY_WORKFLOW_NAME);
            command.setCommandName(commandExecutionInstance.getCommandName());
            command.setJobId(-1);
            command.setWorkflowId(-1);
        }
        else {
            throw new InvalidRequestException("Mismatch between command type and UUID");
        }
        
        return command;
    }

    /**
     * Returns the credentials of the array for the given host.
     */
    @GET
    @LinkResource(value = Command.class, rel="credentials")
    @Path("/{command_execution_instance_uuid}/credentials")
    @ApiOperation(
            value = "Returns the Credential details for given host name or pattern",
            notes = "This request is only supported from localhost (URI must refer to local host)", 
            response = Credential.class
            )
    public Credential getCredentials(
            @Context HttpServletRequest httpServletRequest,
            @ApiParam(value = "Command execution instance UUID") @PathParam("command_execution_instance_uuid") String uuid, 
            @ApiParam(value = "Host name or pattern") @QueryParam("hostId") String hostId) {

        // The loopback check, the lookup and the auditing all happen in the base helper. A host
        // with no match returns an empty Credential.
        return getCommandCredentials(httpServletRequest, uuid, hostId);
    }

    /**
     * Creates the log message for the given execution instance UUID.
     */
    @POST
    @LinkResource(value = Command.class, rel="insertlog")
    @Path("/{command_execution_instance_uuid}/log")
    @ApiOperation(
            value = "Creates the log message for given command execution instance UUID",
            notes = "Response contains the log message. "
                    + "This request is only supported from localhost (URI must refer to local host)"
            )
    public Response log(
            @Context HttpServletRequest httpServletRequest,
            @ApiParam(value = "Command execution instance UUID") @PathParam("command_execution_instance_uuid") String uuid,
            @ApiParam(value = "Log message") Log log
    ) {
        // Level and message are passed through as sent. The response is 201 Created, with the same
        // Log object as its body.
        assertRequestFromLocalHost(httpServletRequest);
        executionService.log(uuid, log.getLevel(), log.getMessage());
        return Response.status(Response.Status.CREATED).entity(log).build();
    }

    /**
     * Reports the current progress of the command for the given execution instance UUID.
     */
    @PUT
    @LinkResource(value = Command.class, rel="updateprogress")
    @Path("/{command_execution_instance_uuid}/progress")
    @ApiOperation(
            value = "Updates the progress for given command execution instance UUID",
            notes = "Response contains the Progress data. "
                    + "This request is only supported from localhost (URI must refer to local host)"
            )
    public Response progress(
            @Context HttpServletRequest httpServletRequest,
            @ApiParam(value = "Command execution instance UUID") @PathParam("command_execution_instance_uuid") String uuid,
            @ApiParam(value = "Progress data") Progress progress
    ) {
        assertRequestFromLocalHost(httpServletRequest);
        // The four Progress fields are forwarded as sent, and the same object is echoed back with
        // 200 OK.
        executionService.reportProgress(uuid, progress.getCurrent(), progress.getTotal(), progress.getProgressPercentage(), progress.getNote());
        return Response.status(Response.Status.OK).entity(progress).build();
    }
    
    /**
     * Returns the global configuration value for the given key in the global WFA configuration.
     */
    @GET
    @LinkResource(value = Command.class, rel="globalconfig")
    @Path("/{command_execution_instance_uuid}/globalconfig")
    @ApiOperation(
            value = "Returns the global configuration value for the given configuration key",
            notes = "Response cntains KeyAndValuePair (config key and the config value). "
                    + "This request is only supported from localhost(URI must refer to local host)"
            )
    public KeyAndValuePair getConfiguration(
            @Context HttpServletRequest httpServletRequest,
            @ApiParam(value = "Command execution instance UUID") @PathParam("command_execution_instance_uuid") String uuid,
            @ApiParam(value = "Configuration key") @QueryParam("configKey") String configKey
            ) {
        
        // The helper does the loopback check. The response pairs the requested key with whatever
        // value the service returns.
        return getGlobalConfigValue(httpServletRequest, uuid, configKey);
    } 
    
    /**
     * Returns the password user input to a command in plain text.
     */
    @GET
    @LinkResource(value = Command.class, rel="passwordinput")
    @Path("/{command_execution_instance_uuid}/passwordinput")
    @ApiOperation(
            value = "Returns the password input in plain text",
            notes = "This request is only supported from localhost (URI must refer to local host)"
            )
    public String getWfaInputPassword(
            @Context HttpServletRequest httpServletRequest,
            @ApiParam(value = "Command execution instance UUID") @PathParam("command_execution_instance_uuid") String uuid,
            @ApiParam(value = "Password type user input") @QueryParam("encryptedPassword") String encryptedPassword
            ) {  
        // The decrypted value is the plain response body. The helper records success or failure of
        // the decryption in the instance's execution log.
        return getPasswordUserInput(httpServletRequest, uuid, encryptedPassword);
    }
    
    /**
     * Returns the host credentials of the given remote system type.
     */
    @GET
    @LinkResource(value = Command.class, rel="rstcredentials")
    @Path("/{command_execution_instance_uuid}/rstcredentials")
    public HostUserCredentials getRemoteSystemTypeCredentails(
            @Context HttpServletRequest httpServletRequest,
            @PathParam("command_execution_instance_uuid") String uuid,
            @QueryParam("remoteSystemTypeName") String remoteSystemTypeName) {

        // Unlike the credentials endpoint, every failure here surfaces from the helper as
        // InvalidRequestException, including a caller that is not on loopback.
        return getHostUserCredentials(httpServletRequest, uuid, remoteSystemTypeName);
    }

}
