package com.soltevo.wfa.rs.workflow;

import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.engine.job.WorkflowJob;
import com.soltevo.wfa.engine.reservations.ReservationsDao;
import com.soltevo.wfa.engine.workflow.table.CustomHttpMethodType;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDaoImpl;
import com.soltevo.wfa.rs.UnauthorizedRestCallException;
import com.soltevo.wfa.rs.WorkflowRestService;
import com.soltevo.wfa.rs.model.KeyAndValuePair;
import com.soltevo.wfa.rs.workflow.model.JobRepresentation;
import com.soltevo.wfa.rs.workflow.model.JobStatus;
import com.soltevo.wfa.rs.workflow.model.ReturnParameter;
import com.soltevo.wfa.rs.workflow.model.UserInputQueryResult;
import com.soltevo.wfa.rs.workflow.model.WorkflowInput;
import com.soltevo.wfa.rs.workflow.model.WorkflowRepresentation;
import com.soltevo.wfa.ui.TesterFacade;
import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UserRoleType;
import com.soltevo.wfa.users.UsersDao;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;
import java.util.List;

import javax.ejb.EJB;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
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
import javax.ws.rs.core.UriInfo;

import org.jboss.resteasy.links.AddLinks;
import org.jboss.resteasy.links.LinkResource;

/**
 * Represents all WFA workflows that can be invoked through pre-configured
 * custom URI paths.
 */
@Api(value = "CustomWorkflowResource", tags = "Execution:Workflows", description = "Represents all WFA workflows that can be "
        + "invoked through pre-configured custom URI paths")
@Path("/")
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
public class CustomWorkflowResource {

    @EJB
    private UsersDao usersDao;
    @EJB
    private WorkflowRestService workflowRestService;
    @EJB
    private TabularWorkflowDao workflowDao;
    @EJB
    private TesterFacade testerFacade;
    @EJB
    private ReservationsDao reservationsDao;

    public CustomWorkflowResource() {
        // Every endpoint reads the @EJB fields below, so this call has to run at construction,
        // before any request method uses them.
        SessionUtil.injectDependencies(this);
    }

    /**
     * Returns the workflow for the given URI path pattern
     *
     * @param workflowCustomUriPath
     *            workflow URI pattern
     * @param workflowCustomHttpMethodType
     *            HTTP method
     * @return workflow representation
     */
    @AddLinks
    @LinkResource(value = WorkflowRepresentation.class, rel = "custom-self", pathParameters = "${customUriPathForAtomLink}", constraint = "${(customHttpMethodType != null)}" )
    @GET
    @Path("/{many:.*}")
    @ApiOperation( value = "Returns the workflow for the given custom URI path and custom HTTP method type.",
            response = WorkflowRepresentation.class, notes = "Response contains the WorkflowRepresentation" )
    public Response getWorkFlowByCustomUriPath(@ApiParam(value = "Custom HTTP method type configuration of the workflow. Possible values are: POST, PUT, DELETE.", required = true) @QueryParam("custom_http_method_type") CustomHttpMethodType workflowCustomHttpMethodType, @ApiParam( value = "Custom URI path of the workflow. Provide the URI path without '/' character in the beginning." ) @PathParam("many") String workflowCustomUriPath) {
        // The {many:.*} template also matches paths such as "a/out" or "a/jobs/7". JAX-RS prefers
        // the template with more literal characters, so those requests go to the dedicated
        // methods. Only the remaining paths are served here.
        checkAuthorizedUser();
        // The lookup is keyed by path and method together, because the same custom path can be
        // configured once per HTTP method. Without the method the workflow cannot be chosen.
        if (workflowCustomHttpMethodType == null) {
            throw new InvalidInputException("Custom HTTP method type query parameter is mandatory.");
        }
        // Same lookup as preview and execute, returning a representation rather than the table
        // entity.
        WorkflowRepresentation currentWorkflow = workflowRestService
                .getWorkflowByRestAttributes(workflowCustomUriPath, workflowCustomHttpMethodType);
        if (currentWorkflow == null) {
            // A missing combination of path and method is reported as not found, not as invalid
            // input.
            throw new NoObjectFoundException("No workflow available for the given custom URI path and HTTP method type.");
        }
        // An explicit 200 response wraps the representation so @AddLinks can decorate it.
        return Response.status(Response.Status.OK).entity(currentWorkflow).build();
    }

    /**
     * Returns the output parameters of a given workflow.
     *
     * @param workflowCustomUriPath
     *            Workflow URI pattern.
     * @param workflowCustomHttpMethodType
     *            The Custom HTTP method type of the workflow.
     * @return List of return parameters
     */
    @LinkResource(value = WorkflowRepresentation.class, rel = "custom-out-parameter", pathParameters = "${customUriPathForAtomLink}", constraint = "${(customHttpMethodType != null)}" )
    @GET
    @Path("/{many:.*}/out")
    @ApiOperation( value = "Returns the list of output parameters for a given workflow.",
            response = ReturnParameter.class, notes = "Applicable for a workflow configured with a custom URI path and custom HTTP method type. Response contains the list of ReturnParameters" )
    public List<ReturnParameter> getWorkFlowReturnParameters(@ApiParam(value = "Custom HTTP method type configuration of the workflow.", required = true) @QueryParam("custom_http_method_type") CustomHttpMethodType workflowCustomHttpMethodType, @ApiParam( value = "Custom URI path of the workflow. Provide the URI path without '/' character in the beginning." ) @PathParam("many") String workflowCustomUriPath) {
        checkAuthorizedUser();
        if (workflowCustomHttpMethodType == null) {
            throw new InvalidInputException("Custom HTTP method type query parameter is mandatory.");
        }
        // The DAO takes (method, path), while getWorkflowByRestAttributes takes (path, method);
        // the argument order must not be copied between them.
        TabularWorkflow workflow = workflowDao.getMatchingCustomUriPathWorkflow(workflowCustomHttpMethodType, workflowCustomUriPath);
        if (workflow == null) {
            throw new NoObjectFoundException("No workflow available for the given custom URI path and HTTP method type.");
        }
        // The resourceId in this case is the workflow id
        return workflowRestService.getWorkFlowReturnParameters(workflow.getId());
    }

    /**
     * Runs a preview of the workflow in its current state, utilizing the
     * provided user inputs.
     *
     * @param workflowCustomUriPath
     *            URI pattern of the workflow
     * @param previewInput
     *            Previewed user inputs.
     * @return The return parameters (if exist).
     */
    @AddLinks
    @LinkResource(value = WorkflowRepresentation.class, rel = "custom-POST-preview", pathParameters = "${customUriPathForAtomLink}", constraint = "${(customHttpMethodType == 'POST')}" )
    @POST
    @Path("/{many:.*}/preview")
    @ApiOperation( value = "Previews the workflow and returns the list of return parameters (if there are any).",
            response = KeyAndValuePair.class, notes = "Applicable for a workflow configured with a custom URI path and custom HTTP method type as POST. Response contains the list of KeyAndValuePair." )
    public List<KeyAndValuePair> previewWorkflowPost(@ApiParam( value = "Custom URI path of the workflow. Provide the URI path without '/' character in the beginning." ) @PathParam("many") String workflowCustomUriPath, @ApiParam( value = "Workflow input parameters. For this operation, 'executionDateAndTime' and 'scheduleId' fields won't be used."  ) WorkflowInput previewInput) {
        // The HTTP verb of the call fixes the method type, so a PUT to a path configured only for
        // POST finds no workflow. The link constraint likewise adds this link only to workflows
        // whose customHttpMethodType is POST.
        checkAuthorizedUser();
        return previewWorkflow(workflowCustomUriPath, previewInput, CustomHttpMethodType.POST);
    }

    /**
     * Runs a preview of the workflow in its current state, utilizing the
     * provided user inputs.
     *
     * @param workflowCustomUriPath
     *            URI pattern of the workflow
     * @param previewInput
     *            Previewed user inputs.
     * @return The return parameters (if exist).
     */
    @AddLinks
    @LinkResource(value = WorkflowRepresentation.class, rel = "custom-PUT-preview", pathParameters = "${customUriPathForAtomLink}", constraint = "${(customHttpMethodType == 'PUT')}" )
    @PUT
    @Path("/{many:.*}/preview")
    @ApiOperation( value = "Previews the workflow and returns the list of return parameters (if there are any).",
            response = KeyAndValuePair.class, notes = "Applicable for a workflow configured with a custom URI path and custom HTTP method type as PUT. Response contains the list of KeyAndValuePair." )
    public List<KeyAndValuePair> previewWorkflowPut(@ApiParam( value = "Custom URI path of the workflow. Provide the URI path without '/' character in the beginning." ) @PathParam("many") String workflowCustomUriPath, @ApiParam( value = "Workflow input parameters. For this operation, 'executionDateAndTime' and 'scheduleId' fields won't be used."  ) WorkflowInput previewInput) {
        checkAuthorizedUser();
        return previewWorkflow(workflowCustomUriPath, previewInput, CustomHttpMethodType.PUT);
    }

    /**
     * Runs a preview of the workflow in its current state, utilizing the
     * provided user inputs.
     *
     * @param workflowCustomUriPath
     *            URI pattern of the workflow
     * @return The return parameters (if exist).
     */
    @AddLinks
    @LinkResource(value = WorkflowRepresentation.class, rel = "custom-DELETE-preview", pathParameters = "${customUriPathForAtomLink}", constraint = "${(customHttpMethodType == 'DELETE')}" )
    @DELETE
    @Path("/{many:.*}/preview")
    @ApiOperation( value = "Previews the workflow and returns the list of return parameters (if there are any).",
            response = KeyAndValuePair.class, notes = "Applicable for a workflow configured with a custom URI path and custom HTTP method type as DELETE. Response contains the list of KeyAndValuePair." )
    public List<KeyAndValuePair> previewWorkflowDelete(@ApiParam( value = "Custom URI path of the workflow. Provide the URI path without '/' character in the beginning." ) @PathParam("many") String workflowCustomUriPath) {
        checkAuthorizedUser();
        // A DELETE call carries no body, so the input is null. The path is then the only source of
        // input values.
        return previewWorkflow(workflowCustomUriPath, null, CustomHttpMethodType.DELETE);
    }

    private List<KeyAndValuePair> previewWorkflow(String workflowCustomUriPath, WorkflowInput previewInput,
            CustomHttpMethodType workflowCustomHttpMethodType) {
        // The method type comes from the calling verb and is never taken from user input.
        WorkflowRepresentation currentWorkflow = workflowRestService
                .getWorkflowByRestAttributes(workflowCustomUriPath, workflowCustomHttpMethodType);
        if (currentWorkflow == null) {
            throw new NoObjectFoundException("No workflow available for the given custom URI path and HTTP method type.");
        }
        // Merge the given inputs with the values from the custom URI path
        WorkflowInput mergedInputs = WorkflowResourceUtils
                .mergeWorkflowInputs(previewInput, workflowCustomUriPath, currentWorkflow, workflowCustomHttpMethodType != CustomHttpMethodType.DELETE);
        // The preview runs against the workflow id resolved from path and method, never against an
        // id given by the caller.
        return workflowRestService.previewWorkflow(currentWorkflow.getId(), mergedInputs.getUserInputEqualsValue());
    }

    /**
     * Executes a given workflow.
     *
     * @param workflowCustomUriPath
     *            URI pattern of the workflow
     * @param jobInput
     *            The inputs of the workflow.
     * @param uriInfo
     *            Application and request context information.
     * @return The job representation of the executed workflow.
     */
    @AddLinks
    @LinkResource(value = WorkflowRepresentation.class, rel = "custom-POST-execute", pathParameters = "${customUriPathForAtomLink}", constraint = "${(customHttpMethodType == 'POST')}" )
    @POST
    @Path("/{many:.*}/jobs")
    @ApiOperation( value = "Executes the specified workflow and returns the job details.", code = 201,
            response = JobRepresentation.class, notes = "Applicable for a workflow configured with a custom URI path and custom HTTP method type as POST. Response contains the JobRepresentation entity." )
    public Response executeWorkflowPost(@ApiParam( value = "Custom URI path of the workflow. Provide the URI path without '/' character in the beginning." ) @PathParam("many") String workflowCustomUriPath, @ApiParam( value = "Workflow input parameters. When workflow execution is scheduled with input 'scheduleId', input 'executionDateAndTime' won't be accepted."  ) WorkflowInput jobInput, @Context UriInfo uriInfo) {
        checkAuthorizedUser();
        // Same rules as preview: the verb selects which workflow configuration is looked up.
        return executeWorkflow(workflowCustomUriPath, jobInput, uriInfo, CustomHttpMethodType.POST);
    }

    /**
     * Executes a given workflow.
     *
     * @param workflowCustomUriPath
     *            URI pattern of the workflow
     * @param jobInput
     *            The inputs of the workflow.
     * @param uriInfo
     *            Application and request context information.
     * @return The job representation of the executed workflow.
     */
    @AddLinks
    @LinkResource(value = WorkflowRepresentation.class, rel = "custom-PUT-execute", pathParameters = "${customUriPathForAtomLink}", constraint = "${(customHttpMethodType == 'PUT')}" )
    @PUT
    @Path("/{many:.*}/jobs")
    @ApiOperation( value = "Executes the specified workflow and returns the job details.", code = 201,
            response = JobRepresentation.class, notes = "Applicable for a workflow configured with a custom URI path and custom HTTP method type as PUT. Response contains the JobRepresentation entity." )
    public Response executeWorkflowPut(@ApiParam( value = "Custom URI path of the workflow. Provide the URI path without '/' character in the beginning." ) @PathParam("many") String workflowCustomUriPath, @ApiParam( value = "Workflow input parameters. When workflow execution is scheduled with input 'scheduleId', input 'executionDateAndTime' won't be accepted."  ) WorkflowInput jobInput, @Context UriInfo uriInfo) {
        checkAuthorizedUser();
        return executeWorkflow(workflowCustomUriPath, jobInput, uriInfo, CustomHttpMethodType.PUT);
    }

    /**
     * Executes a given workflow.
     *
     * @param workflowCustomUriPath
     *            URI pattern of the workflow
     * @param uriInfo
     *            Application and request context information.
     * @return The job representation of the executed workflow.
     */
    @AddLinks
    @LinkResource(value = WorkflowRepresentation.class, rel = "custom-DELETE-execute", pathParameters = "${customUriPathForAtomLink}", constraint = "${(customHttpMethodType == 'DELETE')}" )
    @DELETE
    @Path("/{many:.*}/jobs")
    @ApiOperation( value = "Executes the specified workflow and returns the job details.", code = 201,
            response = JobRepresentation.class, notes = "Applicable for a workflow configured with a custom URI path and custom HTTP method type as DELETE. Response contains the JobRepresentation entity." )
    public Response executeWorkflowDelete(@ApiParam( value = "Custom URI path of the workflow. Provide the URI path without '/' character in the beginning." ) @PathParam("many") String workflowCustomUriPath, @Context UriInfo uriInfo) {
        checkAuthorizedUser();
        // Like the DELETE preview, this passes null input, so no schedule, execution time or
        // comments can be given for a DELETE execution.
        return executeWorkflow(workflowCustomUriPath, null, uriInfo, CustomHttpMethodType.DELETE);
    }

    private Response executeWorkflow(String workflowCustomUriPath, WorkflowInput jobInput, @Context UriInfo uriInfo,
            CustomHttpMethodType workflowCustomHttpMethodType) {
        // Get the workflow through custom configuration
        WorkflowRepresentation workflowRepresentation = workflowRestService
                .getWorkflowByRestAttributes(workflowCustomUriPath, workflowCustomHttpMethodType);
        // The workflow is resolved before inputs are merged, because the merge needs its
        // definition to read values from the path.
        if (workflowRepresentation == null) {
            throw new NoObjectFoundException("No workflow available for the given custom URI path and HTTP method type.");
        }

        // Merge the given inputs with the values from the custom URI path
        WorkflowInput mergedInputs = WorkflowResourceUtils
                .mergeWorkflowInputs(jobInput, workflowCustomUriPath, workflowRepresentation, workflowCustomHttpMethodType != CustomHttpMethodType.DELETE);

        // The execution time and scheduleId are both forwarded unchanged. The API contract says an
        // execution time is not accepted once a scheduleId is given.
        int jobId = workflowRestService.executeWorkflow(workflowRepresentation.getId(),
                mergedInputs.getUserInputEqualsValue(), mergedInputs.getExecutionDateAndTime(),
                mergedInputs.getScheduleId(), mergedInputs.getComments(), false);
        // The status is read right after the job is started, so it reflects the state at
        // submission; clients poll the Location URI for progress.
        JobStatus jobStatus = workflowRestService.getJobStatus(jobId);

        // The job id is boxed here because the constructor takes an Integer.
        JobRepresentation jobRepresentation = new JobRepresentation(Integer.valueOf(jobId), workflowRepresentation,
                jobStatus);

        // The job id is appended to the request URI. For example, a request to ".../vols/jobs"
        // that starts job 42 gives ".../vols/jobs/42", which is served by getJobStatus.
        String location = uriInfo.getRequestUri().toString() + "/" + jobId;
        // A 201 Created status with a Location header is returned, matching code = 201 in the
        // operation's documentation.
        return Response.status(Response.Status.CREATED).entity(jobRepresentation).location(URI.create(location)).build();
    }

    /**
     * Returns the status of the given job.
     *
     * @param workflowJobCustomUriPath
     *            URI pattern of the workflow
     * @param jobId
     *            the id of the job we want its status.
     * @param waitInterval
     *            If not zero, then wait for the completion of the job.
     * @return the state of the job.
     */
    @AddLinks
    @LinkResource(value = JobRepresentation.class, rel = "custom-self", pathParameters = { "${workflow.customUriPathForAtomLink}", "${jobId}" }, constraint = "${(workflow.customHttpMethodType != null)}" )
    @GET
    @Path("/{many:.*}/jobs/{job_id}")
    @ApiOperation( value = "Returns the status of a given job for a workflow.",
            response = JobRepresentation.class, notes = "Applicable for a workflow configured with a custom URI path and custom HTTP method type. Response contains the JobRepresentation entity." )
    public JobRepresentation getJobStatus(@ApiParam( value = "Custom URI path of the workflow. Provide the URI path without '/' character in the beginning." ) @PathParam("many") String workflowJobCustomUriPath, @ApiParam( value = "JobID of the Job"  ) @PathParam("job_id") Integer jobId, @ApiParam( value = "If non zero then wait for the completion of the job"  ) @QueryParam("waitInterval") Integer waitInterval) {
        checkAuthorizedUser();
        // The job is first tied to this custom path. Only then is its status read, so a job id
        // from another workflow is refused before anything about it is returned.
        WorkflowRepresentation workflowRepresentation = validateAndGetWorkflowForJob(jobId, workflowJobCustomUriPath);
        JobStatus jobStatus = WorkflowResourceUtils
                .checkJobAgainstWorkflow(jobId, workflowRepresentation, workflowRestService);
        // Should we wait for completion?
        if ((waitInterval != null) && (waitInterval.intValue() != 0)) {
            jobStatus = workflowRestService.waitForCompletion(jobId);
        }
        // This reuses the workflow already validated above rather than looking it up again.
        return new JobRepresentation(jobId, workflowRepresentation, jobStatus);
    }

    /**
     * Resumes a given job if paused
     *
     * @param workflowCustomUriPath
     *            URI pattern of the workflow
     * @param jobId
     *            the id of the job we want to resume.
     * @param jobInput
     *            the workflow inputs.
     * @return the state of the job.
     */
    @AddLinks
    @LinkResource(value = JobRepresentation.class, rel = "custom-resume", pathParameters = { "${workflow.customUriPathForAtomLink}", "${jobId}" }, constraint = "${(workflow.customHttpMethodType != null)}" )
    @POST
    @Path("/{many:.*}/jobs/{job_id}/resume")
    @ApiOperation( value = "Resumes the given job if it is in a paused state.",
            response = JobRepresentation.class, notes = "Applicable for a workflow configured with a custom URI path and custom HTTP method type. Response contains the JobRepresentation entity." )
    public JobRepresentation resumeWorkflow(@ApiParam( value = "Custom URI path of the workflow. Provide the URI path without '/' character in the beginning." ) @PathParam("many") String workflowCustomUriPath, @ApiParam( value = "JobID of the Job"  ) @PathParam("job_id") Integer jobId, @ApiParam( value = "Workflow input parameters. For this operation, 'scheduleId' field won't be used."  ) WorkflowInput jobInput) {
        checkAuthorizedUser();
        WorkflowRepresentation workflowRepresentation = validateAndGetWorkflowForJob(jobId, workflowCustomUriPath);
        // Resume and cancel are always POST, whatever method type the workflow was configured
        // with. Only the target state differs between the two calls.
        return WorkflowResourceUtils.updateJobState(workflowRepresentation, jobId, jobInput, WorkflowResourceUtils.TargetJobState.RESUME, workflowRestService);
    }

    /**
     * Cancels a given job if not in final status
     *
     * @param workflowCustomUriPath
     *            URI pattern of the workflow
     * @param jobId
     *            the id of the job we want to cancel.
     * @param jobInput
     *            the workflow inputs.
     * @return the state of the job.
     */
    @AddLinks
    @LinkResource(value = JobRepresentation.class, rel = "custom-cancel", pathParameters = { "${workflow.customUriPathForAtomLink}", "${jobId}" }, constraint = "${(workflow.customHttpMethodType != null)}" )
    @POST
    @Path("/{many:.*}/jobs/{job_id}/cancel")
    @ApiOperation( value = "Cancels the specified job if it is not yet in a final state.",
            response = JobRepresentation.class, notes = "Applicable for a workflow configured with a custom URI path and custom HTTP method type. Response contains the JobRepresentation entity." )
    public JobRepresentation cancelWorkflow(@ApiParam( value = "Custom URI path of the workflow. Provide the URI path without '/' character in the beginning." ) @PathParam("many") String workflowCustomUriPath, @ApiParam( value = "JobID of the Job"  ) @PathParam("job_id") Integer jobId, @ApiParam( value = "Workflow input parameters. For this operation, 'scheduleId' field won't be used."  ) WorkflowInput jobInput) {
        checkAuthorizedUser();
        WorkflowRepresentation workflowRepresentation = validateAndGetWorkflowForJob(jobId, workflowCustomUriPath);
        // Shares updateJobState with resume; TargetJobState.CANCEL selects the transition.
        return WorkflowResourceUtils.updateJobState(workflowRepresentation, jobId, jobInput, WorkflowResourceUtils.TargetJobState.CANCEL, workflowRestService);
    }

    /**
     * Clears the reservation of failed command and all successive commands that
     * did not get executed, because of the failed command, in a workflow
     *
     * @param workflowJobCustomUriPath
     *            URI pattern of the workflow
     * @param jobId
     *            the id of the job whose reservation should be cleared
     * @return an OK response.
     */
    @AddLinks
    @LinkResource(value = JobRepresentation.class, rel = "custom-reservation", pathParameters = { "${workflow.customUriPathForAtomLink}", "${jobId}" }, constraint = "${(workflow.customHttpMethodType != null)}" )
    @DELETE
    @Path("/{many:.*}/jobs/{job_id}/reservation")
    @ApiOperation( value = "Clears the reservation of failed command and all successive commands that did not get executed, because of the failed command, in a workflow.",
            notes = "Applicable for a workflow configured with a custom URI path and custom HTTP method type. Returns the response with Status.OK" )
    public Response clearReservation(@ApiParam( value = "Custom URI path of the workflow. Provide the URI path without '/' character in the beginning." ) @PathParam("many") String workflowJobCustomUriPath, @ApiParam( value = "JobID of the Job"  ) @PathParam("job_id") Integer jobId) {
        checkAuthorizedUser();
        WorkflowRepresentation workflowRepresentation = validateAndGetWorkflowForJob(jobId, workflowJobCustomUriPath);
        // The returned status is not needed here. The call stays so the job is checked against the
        // workflow before its reservations are removed.
        WorkflowResourceUtils.checkJobAgainstWorkflow(jobId, workflowRepresentation, workflowRestService);

        // Delete the reservations
        reservationsDao.removeWorkflowReservationsForFailedCommands(jobId);
        // The response has no body, only status OK.
        return Response.status(Response.Status.OK).build();
    }

    /**
     * Returns the output parameters of a given completed job.
     *
     * @param workflowJobCustomUriPath
     *            URI pattern of the workflow
     * @param jobId
     *            the id of the job we want its status.
     * @param parameters
     *            Selected parameters to return.
     * @return The return parameters.
     */
    @LinkResource(value = JobRepresentation.class, rel = "custom-out", pathParameters = { "${workflow.customUriPathForAtomLink}", "${jobId}" }, constraint = "${(workflow.customHttpMethodType != null)}" )
    @GET
    @Path("/{many:.*}/jobs/{job_id}/plan/out")
    @ApiOperation( value = "Returns the output parameters of a given completed job.",
            notes = "Applicable for a workflow configured with a custom URI path and custom HTTP method type. Returns the list of KeyAndValuePair." )
    public List<KeyAndValuePair> getReturnParameters(@ApiParam( value = "Custom URI path of the workflow. Provide the URI path without '/' character in the beginning." ) @PathParam("many") String workflowJobCustomUriPath, @ApiParam( value = "JobID of the Job"  ) @PathParam("job_id") Integer jobId, @ApiParam( value = "Return parameters"  ) @QueryParam("parameters") String[] parameters) {
        checkAuthorizedUser();
        // This is called for its check alone; its return value is not needed, because the
        // parameters are read by job id.
        validateAndGetWorkflowForJob(jobId, workflowJobCustomUriPath);
        // The parameters array is forwarded as received, including when no "parameters" query
        // values were given.
        return workflowRestService.getReturnParameters(jobId, parameters);
    }

    /**
     * Returns the results of the user input for the given user input
     *
     * @param workflowCustomUriPath
     *            URI pattern of the workflow
     * @param inputName
     *            the name of the user input (without $)
     * @param uri
     *            The URI information
     * @param workflowCustomHttpMethodType
     *            HTTP method
     * @return the list of possible values according to the input
     */
    @AddLinks
    @GET
    @Path("/{many:.*}/user_input/{user_input_name}")
    @ApiOperation( value = "Returns the user input result for a given user input type.",
            response = UserInputQueryResult.class, notes = "Applicable for a workflow configured with a custom URI path and custom HTTP method type. Response contains UserInputQueryResult.<br>Input type is either \"Query\" or \"QueryMultiSelect\" or \"DictionaryEntry\". Reservation flag is derived from the workflow and applied to the user input results. <br>For dependent user inputs, values should be passed through query params of the URI.<br><br>Response contains the UserInputQueryResult entity." )
    public UserInputQueryResult getUserInputQueryResult(@ApiParam(value = "Custom HTTP method type configuration of the workflow. Possible values are: POST, PUT, DELETE.", required = true) @QueryParam("custom_http_method_type") CustomHttpMethodType workflowCustomHttpMethodType, @ApiParam( value = "Custom URI path of the workflow. Provide the URI path without '/' character in the beginning." ) @PathParam("many") String workflowCustomUriPath, @ApiParam( value = "The name of input query (without $)"  ) @PathParam("user_input_name") String inputName, @Context UriInfo uri) {
        checkAuthorizedUser();
        // This is mandatory for the same reason as in getWorkFlowByCustomUriPath: a path alone may
        // name several workflows.
        if (workflowCustomHttpMethodType == null) {
            throw new InvalidInputException("Custom HTTP method type query parameter is mandatory.");
        }
        TabularWorkflow workflow = workflowDao.getMatchingCustomUriPathWorkflow(workflowCustomHttpMethodType, workflowCustomUriPath);
        // A user input can only be resolved within one concrete workflow, so an unmatched path and
        // method fail here.
        if (workflow == null) {
            throw new NoObjectFoundException("No workflow available for the given custom URI path and HTTP method type.");
        }
        // The full UriInfo is passed so that values of dependent user inputs, given as query
        // parameters, reach the query.
        return WorkflowResourceUtils.getUserInputQueryResult(uri, inputName, workflow, testerFacade);
    }

    /**
     * Returns the workflow of the given job, after checking that it matches
     * the custom URI path
     *
     * @param jobId
     *            job ID
     * @param workflowJobCustomUriPath
     *            workflow URI path
     */
    private WorkflowRepresentation validateAndGetWorkflowForJob(int jobId, String workflowJobCustomUriPath) {
        // Only the custom URI path is compared below, not the HTTP method type. The job endpoints
        // therefore need no custom_http_method_type, and they accept a job of any workflow
        // configured on that path. The jobId is unboxed to int here, and the path template always
        // supplies it.
        WorkflowJob workflowJob = workflowRestService.getWorkflowJob(jobId, false);
        WorkflowRepresentation currentWorkflow = workflowRestService
                .getWorkflowById(workflowJob.getWorkflowId());
        // This is a path match rather than an equality test, so the values embedded in the
        // caller's path may differ from the workflow's configured pattern.
        if (!TabularWorkflowDaoImpl
                .isCustomUriPathAMatchToWorkflow(workflowJobCustomUriPath, currentWorkflow.getCustomUriPath())) {
            // This is thrown when the job exists but belongs to a workflow whose path does not
            // match. An unknown path therefore gives an input error here, not a not-found error.
            throw new InvalidInputException("Job id '" + jobId
                    + "' is not that of a workflow with the custom URI path that is used in this API call.");
        }
        return currentWorkflow;
    }

    // Every public endpoint calls this before any lookup. A caller with another role is therefore
    // rejected the same way whether or not the path names a workflow.
    private void checkAuthorizedUser() {
        User currentUser = usersDao.getCurrentUser();
        // Only these four role types pass; any other role type is refused. A new role gets access
        // only by being added to this chain.
        if ((currentUser.getUserRoleType() != UserRoleType.Admin)
                && (currentUser.getUserRoleType() != UserRoleType.Approver)
                && (currentUser.getUserRoleType() != UserRoleType.Architect)
                && (currentUser.getUserRoleType() != UserRoleType.Operator)) {
            // The message names the current user, so the caller sees which account was refused.
            throw new UnauthorizedRestCallException(
                    "User '" + currentUser.getName() + "' is not authorized user to perform this operation.");
        }
    }

}
