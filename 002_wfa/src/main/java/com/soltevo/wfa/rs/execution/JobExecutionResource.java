/*
 * Serves the execution instance of a command that runs inside a workflow job under
 * /execution/jobcommand/{uuid}, for callers on the local host only. getJobCommand resolves the
 * UUID through ExecutionService and, when it names a job instance, returns that instance's real
 * user, workflow, command, job id and workflow id. @AddLinks makes RESTEasy attach links to the
 * other endpoints on that JobCommand. Besides the endpoints it shares with command instances
 * (credentials, log, progress, global config, password input and remote system type credentials),
 * it also accepts workflow return parameters. Each endpoint either delegates to an
 * ExecutionResource helper or forwards its body to ExecutionService and echoes it back.
 */
package com.soltevo.wfa.rs.execution;

import com.soltevo.wfa.command.execution.instance.ExecutionInstance;
import com.soltevo.wfa.command.execution.instance.JobExecutionInstance;
import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.credential.model.Credential;
import com.soltevo.wfa.rs.execution.model.HostUserCredentials;
import com.soltevo.wfa.rs.execution.model.JobCommand;
import com.soltevo.wfa.rs.execution.model.Log;
import com.soltevo.wfa.rs.execution.model.Progress;
import com.soltevo.wfa.rs.model.KeyAndValuePair;
import com.soltevo.wfa.rs.workflow.model.ReturnParameter;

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
 * The execution instance resource for a WFA job command.
 */
@Api(
        value = "JobExecutionResource",
        hidden = true,
        description = "Operations about job execution instance"
        )
@Path("/execution/jobcommand")
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@IgnoreApiStats
public class JobExecutionResource extends ExecutionResource {

    /**
     * Injects the session bean dependencies.
     */
    public JobExecutionResource() {
        // Runs before any request, because every endpoint reaches the inherited executionService.
        SessionUtil.injectDependencies(this);
    }
    
    /**
     * Returns the WFA Job command details for the given job execution instance UUID.
     */
    @AddLinks
    @LinkResource
    @GET
    @Path("/{job_execution_instance_uuid}")

    @ApiOperation(
            value = "Returns the JobCommand details for given job execution instance UUID",
            notes = "This request is only supported from localhost (URI must refer to local host)", 
            response = JobCommand.class
            )
    public JobCommand getJobCommand(
            @Context HttpServletRequest httpServletRequest,
            @ApiParam(value = "Job execution instance UUID") @PathParam("job_execution_instance_uuid") String uuid
            ) {
        // Rejects callers that are not on loopback before the UUID is looked up.
        assertRequestFromLocalHost(httpServletRequest);
        
        JobCommand jobCommand = new JobCommand();
        
        ExecutionInstance executionInstance = executionService.getExecutionInstance(uuid);
        // A command-only instance UUID and a null result both fail here, since instanceof is false
        // for null; both give the same mismatch error.
        if(executionInstance instanceof JobExecutionInstance) {
            JobExecutionInstance jobInstance = (JobExecutionInstance)executionInstance;
            
            // Unlike the command resource, every field is copied from the job instance, so jobId
            // and workflowId carry the job's own values rather than -1.
            jobCommand.setId(uuid);
            jobCommand.setUserName(jobInstance.getUserName());
            jobCommand.setWorkflowName(jobInstance.getWorkflowName());
            jobCommand.setCommandName(jobInstance.getCommandName());
            jobCommand.setJobId(jobInstance.getJobId());
            jobCommand.setWorkflowId(jobInstance.getWorkflowId());
            
        }
        else {
            throw new InvalidRequestException("Mismatch between command type and UUID");
        }
        
        return jobCommand;
    }

    /**
     * Returns the user credentials of the array for the given host.
     */
    @GET
    @LinkResource(value = JobCommand.class, rel="credentials")
    @Path("/{job_execution_instance_uuid}/credentials")
    @ApiOperation(
            value = "Returns the Credential details for given host name or pattern",
            notes = "This request is only supported from localhost (URI must refer to local host)", 
            response = Credential.class
            )
    public Credential getCredentials(
            @Context HttpServletRequest httpServletRequest,
            @ApiParam(value = "Job execution instance UUID") @PathParam("job_execution_instance_uuid") String uuid,
            @ApiParam(value = "Host name or pattern") @QueryParam("hostId") String hostId) {

        // Uses the same shared helper as the command resource: loopback check, lookup and audit. A
        // host with no match gives an empty Credential.
        return getCommandCredentials(httpServletRequest, uuid, hostId);
    }
    
    /**
     * Creates the log message for the given job execution instance UUID.
     */
    @POST
    @LinkResource(value = JobCommand.class, rel="insertlog")
    @Path("/{job_execution_instance_uuid}/log")
    @ApiOperation(
            value = "Creates the log message for given job execution instance UUID",
            notes = "Response contains the log message. "
                    + "This request is only supported from localhost (URI must refer to local host)"
            )
    public Response log(
            @Context HttpServletRequest httpServletRequest,
            @ApiParam(value = "Job execution instance UUID") @PathParam("job_execution_instance_uuid") String uuid,
            @ApiParam(value = "Log message") Log log) {
        // The loopback check comes before logging, so a remote caller cannot add entries to the
        // instance log.
        assertRequestFromLocalHost(httpServletRequest);

        executionService.log(uuid, log.getLevel(), log.getMessage());
        // Returns 201 Created with the submitted Log echoed back.
        return Response.status(Response.Status.CREATED).entity(log).build();
    }

    /**
     * Reports the current progress of the command for the given job execution instance UUID.
     */
    @PUT
    @LinkResource(value = JobCommand.class, rel="updateprogress")
    @Path("/{job_execution_instance_uuid}/progress")
    @ApiOperation(
            value = "Updates the progress for given job execution instance UUID",
            notes = "Response contains the progress data. "
                    + "This request is only supported from localhost (URI must refer to local host)"
            )
    public Response progress(
            @Context HttpServletRequest httpServletRequest,
            @ApiParam(value = "Job execution instance UUID") @PathParam("job_execution_instance_uuid") String uuid,
            @ApiParam(value = "Progress data") Progress progress
            ) {

        assertRequestFromLocalHost(httpServletRequest);
        
        // current, total, percentage and note are forwarded as sent, and the response is 200 OK
        // with the same Progress object.
        executionService.reportProgress(uuid, progress.getCurrent(), progress.getTotal(), progress.getProgressPercentage(), progress.getNote());
        return Response.status(Response.Status.OK).entity(progress).build();
    }
    
    /**
     * Returns the global configuration value for the given key in the global WFA configuration.
     */
    @GET
    @LinkResource(value = JobCommand.class, rel="globalconfig")
    @Path("/{job_execution_instance_uuid}/globalconfig")
    @ApiOperation(
            value = "Returns the global configuration value for the given configuration key",
            notes = "Response contains KeyAndValuePair (config key and the config value). "
                    + "This request is only supported from localhost (URI must refer to local host)"
            )
    public KeyAndValuePair getConfiguration(
            @Context HttpServletRequest httpServletRequest,
            @ApiParam(value = "Job execution instance UUID") @PathParam("job_execution_instance_uuid") String uuid,
            @ApiParam(value = "Global configuration key") @QueryParam("configKey") String configKey
            ) {
        
        // The helper does the loopback check and returns the requested key paired with the
        // service's value.
        return getGlobalConfigValue(httpServletRequest, uuid, configKey);
    }

    /**
     * Adds a return parameter with given name and value for the given job execution instance UUID.
     */
    @POST
    @LinkResource(value = JobCommand.class, rel="returnparameter")
    @Path("/{job_execution_instance_uuid}/returnparameter")
    @ApiOperation(
            value = "Adds a workflow return parameter",
            notes = "Response contains return parameter data. "
                    + "This request is only supported from localhost (URI must refer to local host)"
            )
    public Response addWorkflowParameter(
            @Context HttpServletRequest httpServletRequest,
            @ApiParam(value = "Job execution instance UUID") @PathParam("job_execution_instance_uuid") String uuid,
            @ApiParam(value = "Combination of a parameterName and parameterValue") ReturnParameter returnParameter) {

        // Must pass before anything is handed to the service, so a remote caller cannot add return
        // parameters.
        assertRequestFromLocalHost(httpServletRequest);
        
        // Name and value go straight to the service. The response is 200 OK echoing the submitted
        // ReturnParameter.
        executionService.addWorkflowReturnParameter(uuid, returnParameter.getName(), returnParameter.getValue());
        return Response.status(Response.Status.OK).entity(returnParameter).build();
    }


    /**
     * Returns the decrypted password user input to a command in plain text.
     */
    @GET
    @LinkResource(value = JobCommand.class, rel="passwordinput")
    @Path("/{job_execution_instance_uuid}/passwordinput")
    @ApiOperation(
            value = "Returns the password input in plain text",
            notes = "Response contains password user input in plain text. "
                    + "This request is only supported from localhost (URI must refer to local host)"
            )            
    public String getWfaInputPassword(
            @Context HttpServletRequest httpServletRequest,
            @ApiParam(value = "Job execution instance UUID") @PathParam("job_execution_instance_uuid") String uuid,
            @ApiParam(value = "Password type user input") @QueryParam("encryptedPassword") String encryptedPassword
            ) {  
        // The helper logs the outcome to the instance's log and rethrows WfaException when
        // decryption fails. On success, the plain text is the response body.
        return getPasswordUserInput(httpServletRequest, uuid, encryptedPassword);
    }    
    
    /**
     * Returns the host credentials of the given remote system type.
     */
    @GET
    @LinkResource(value = JobCommand.class, rel="rstcredentials")
    @Path("/{job_execution_instance_uuid}/rstcredentials")
    public HostUserCredentials getRemoteSystemTypeCredentails(
            @Context HttpServletRequest httpServletRequest,
            @PathParam("job_execution_instance_uuid") String uuid,
            @QueryParam("remoteSystemTypeName") String remoteSystemTypeName) {

        // Any failure becomes InvalidRequestException in the helper, including a caller that is
        // not on loopback or an unknown remote system type name.
        return getHostUserCredentials(httpServletRequest, uuid, remoteSystemTypeName);
    }

}
