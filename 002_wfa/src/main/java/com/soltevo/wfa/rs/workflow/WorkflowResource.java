/*
 * Exposes workflows and their jobs as a REST resource under /workflows. Each endpoint checks its
 * input and then hands the work to the container-injected services and DAOs, mostly
 * WorkflowRestService, TabularWorkflowDao and ServerWorkflowFacade. Public endpoints take a
 * workflow UUID, resolve it to the numeric id that the service layer expects, and return
 * representations or Responses. Some of them first pass the role gate in checkAuthorizedUser. The
 * job listing pages its results with an opaque nextTag that stores the filters and a job-id cursor
 * between calls. The hidden endpoints handle previews, logs, user input queries, locking, export
 * and saving workflows.
 */
package com.soltevo.wfa.rs.workflow;

import org.yaml.snakeyaml.util.UriEncoder;
import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.license.WfaLicenseService;
import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;
import com.soltevo.wfa.engine.reservations.ReservationsDao;
import com.soltevo.wfa.engine.workflow.UserInputType;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.model.filter.Criteria;
import com.soltevo.wfa.rs.EntityExportRequest;
import com.soltevo.wfa.rs.ImmediateParentInfo;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.UnauthorizedRestCallException;
import com.soltevo.wfa.rs.WorkflowRestService;
import com.soltevo.wfa.rs.model.KeyAndValuePair;
import com.soltevo.wfa.rs.util.RestUtils;
import com.soltevo.wfa.rs.workflow.detail.module.WorkflowDetailRepresentation;
import com.soltevo.wfa.rs.workflow.detail.module.WorkflowPreviewRequestModel;
import com.soltevo.wfa.rs.workflow.execution.model.WorkflowExecutionResultRepresentation;
import com.soltevo.wfa.rs.workflow.execution.model.WorkflowExecutionStatus;
import com.soltevo.wfa.rs.workflow.model.CalculateUserInputQueryRequest;
import com.soltevo.wfa.rs.workflow.model.CheckCyclicUserInputRequest;
import com.soltevo.wfa.rs.workflow.model.JobRepresentation;
import com.soltevo.wfa.rs.workflow.model.JobStatus;
import com.soltevo.wfa.rs.workflow.model.ReturnParameter;
import com.soltevo.wfa.rs.workflow.model.UserInputQueryResult;
import com.soltevo.wfa.rs.workflow.model.UserInputTemplate;
import com.soltevo.wfa.rs.workflow.model.WorkflowHeader;
import com.soltevo.wfa.rs.workflow.model.WorkflowInput;
import com.soltevo.wfa.rs.workflow.model.WorkflowRepresentation;
import com.soltevo.wfa.rs.workflow.request.WorkflowCreateRequest;
import com.soltevo.wfa.rs.workflow.utils.WorkflowConverter;
import com.soltevo.wfa.ui.SchemeFacade;
import com.soltevo.wfa.ui.ServerWorkflowFacade;
import com.soltevo.wfa.ui.TesterFacade;
import com.soltevo.wfa.ui.domain.TestQueryResultsWithColumnsInfo;
import com.soltevo.wfa.ui.domain.workflow.DictionaryEntryUserInputType;
import com.soltevo.wfa.ui.domain.workflow.UserInput;
import com.soltevo.wfa.ui.domain.workflow.Workflow;
import com.soltevo.wfa.ui.domain.workflow.monitoring.WorkflowExecutionResult;
import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UserRoleType;
import com.soltevo.wfa.users.UsersDao;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jboss.resteasy.links.AddLinks;
import org.jboss.resteasy.links.LinkResource;
import org.jboss.resteasy.links.LinkResources;

/**
 * REST resource for workflows and their jobs.
 *
 */
@Path("/workflows")
@Api(value = "WorkflowResource", tags = "Execution:Workflows", description = "Operations about workflows managed by WFA.")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class WorkflowResource {

    // Page size for getAllJobStatus when neither the query nor a nextTag supplies maxRecords. The
    // DAO is asked for one row more than this, so the listing can tell whether another page
    // exists.
    private final Integer DEFAULT_MAX_RECORDS = 1000;
    // Main service behind most endpoints: lookups by UUID, name or id, execution, job status,
    // return parameters and saving.
    @EJB
    private WorkflowRestService workflowRestService;
    // Direct workflow lookup by UUID, which returns null when nothing matches. The endpoints turn
    // that null into NoObjectFoundException. It also answers the job listing for users who are
    // neither operators nor approvers.
    @EJB
    private TabularWorkflowDao workflowDao;
    // Supplies the job listing for operator and approver users, and is handed to
    // WorkflowConverter.
    @EJB
    private CategoryDao categoryDao;
    // Evaluates user input queries, both for stored workflows and for the request-driven
    // calculateUserInputQuery.
    @EJB
    private TesterFacade testerFacade;
    // Source of the current user, used for the role gate and for choosing how jobs are listed.
    @EJB
    private UsersDao usersDao;
    // Passed to the transform methods of the execution result and status representations.
    @EJB
    private WorkflowMonitoringDao workflowMonitoringDao;
    // Clears the reservations of failed commands and is handed to WorkflowConverter.
    @EJB
    private ReservationsDao reservationsDao;
    // Handles log download, execution results and status, command log fragments, lock, unlock,
    // removal, export and the cyclic user input check, all by numeric id.
    @EJB
    private ServerWorkflowFacade serverWorkflowFacade;
    // Only passed into WorkflowConverter, together with schemeFacade, when user input details are
    // converted.
    @EJB
    private DictionaryDao dictionaryDao;
    @EJB
    private SchemeFacade schemeFacade;
    // Consulted through RestUtils during export, for workflows whose certification requires a
    // license.
    @EJB
    private WfaLicenseService wfaLicenseService;
    private static final Logger LOGGER = Logger.getLogger(WorkflowResource.class);

    /**
     * Injects the EJB dependencies into this resource.
     */
    public WorkflowResource() {
        // Every endpoint uses the @EJB fields, so they must be filled here before any request
        // method runs; otherwise each of those calls would fail with a NullPointerException.
        SessionUtil.injectDependencies(this);
    }

    /**
     * Get a representation of all workflows, of the workflows in the given categories or of the workflow with the given name.
     * @return Returns a list of workflow representations.
     */
    @GET
    @LinkResource(rel = "list", value = WorkflowRepresentation.class)
    @AddLinks
    @ApiOperation(value = "Returns the list of workflows",
            notes = "Response contains the list of WorkflowRepresentations.",
            response = WorkflowRepresentation.class)
    public List<WorkflowRepresentation> getWorkflows(
            @ApiParam(
                    value = "Returns the list of workflows in the given categories. More than one category can"
                    + " be provided",
                    allowMultiple = true
            ) @QueryParam("categories") String[] categories,
            @ApiParam(
                    value = "Returns the workflow with given name",
                    allowMultiple = true
            ) @QueryParam("name") String[] name) {
        // Filled by exactly one of three branches: categories, a single name, or everything.
        WorkflowRepresentation[] workflows;
        // Categories and name exclude each other. For example, ?categories=A&name=B is rejected
        // before any lookup takes place.
        if (categories != null && categories.length > 0) {
            if (name != null && name.length > 0) {
                throw new InvalidRequestException("Invalid Query Parameter(s): Only categories or name can be "
                        + "specified. Not both");
            }
            // All given categories go to the service in one call as an array.
            workflows = this.workflowRestService.getAllWorkflows(categories);
        } else if (name != null && name.length > 0) {
            // Only one name is accepted, so ?name=a&name=b fails here.
            if (name.length != 1) {
                throw new InvalidRequestException("Invalid Query Parameter(s): Only one workflow name parameter "
                        + "allowed");
            }
            // The name is trimmed first, so a name of only spaces such as "   " becomes "" and is
            // rejected as blank below.
            String workflowName = name[0].trim();
            if (workflowName.length() <= 0) {
                throw new InvalidRequestException("Invalid Query Parameter(s): Workflow name parameter cannot be blank");
            }
            // Only the by-name branch attaches a user input template. The list branches return
            // workflows without one.
            workflows = new WorkflowRepresentation[1];
            workflows[0] = this.workflowRestService.getWorkflowByName(workflowName);
            addUserInputTemplate(workflows[0]);
        } else {
            // A null category array asks the service for every workflow.
            workflows = this.workflowRestService.getAllWorkflows(null);
        }

        // Arrays.asList gives a fixed-size view backed by the array. A null or empty result
        // becomes a new empty list, so callers never receive null.
        if (workflows != null && workflows.length > 0) {
            return Arrays.asList(workflows);
        }
        return new ArrayList<WorkflowRepresentation>();
    }

    /**
     * Get the representation for an existing workflow only for Admin/Approver/Architect/Operator users.
     * @return the WorkflowRepresentation entity
     */
    @GET
    @Path("/{workflow_uuid}")
    @AddLinks
    @LinkResource(value = WorkflowRepresentation.class, rel = "self")
    @ApiOperation(value = "Returns the workflow for the given UUID",
            notes = "Response contains the WorkflowRepresentations",
            response = WorkflowRepresentation.class)
    public Response getWorkFlowByUuid(
            @ApiParam(
                    value = "UUID of the workflow")
            @PathParam(("workflow_uuid")) String workflowUuid) {
        // The role gate runs before the lookup, so a user without a permitted role is refused even
        // when the UUID is unknown.
        checkAuthorizedUser();
        WorkflowRepresentation workflow = workflowRestService.getWorkflowByUuid(workflowUuid, false);
        // Fills userInputTemplate with each input name and its default value, so a client can
        // start from a complete input list.
        addUserInputTemplate(workflow);
        return Response.status(Response.Status.OK).entity(workflow).build();
    }

    // Returns the detailed representation used by the workflow editor, straight from the service
    // and without adding a user input template.
    @GET
    @Path("/{workflow_uuid}/details")
    @AddLinks
    @LinkResource(value = WorkflowDetailRepresentation.class, rel = "self")
    @ApiOperation(
            value = "Returns the workflow for the given UUID",
            notes = "Response contains the WorkflowRepresentations",
            response = WorkflowDetailRepresentation.class,
            hidden = true
    )
    @IgnoreApiStats
    public WorkflowDetailRepresentation getWorkFlowDetailsByUuid(
            @ApiParam(
                    value = "UUID of the workflow")
            @PathParam("workflow_uuid") String workflowUuid) {
        return this.workflowRestService.getWorkflowDetailByUuid(workflowUuid);
    }

    @GET
    @LinkResource(value = WorkflowRepresentation.class, rel = "out-parameter")
    @Path("/{workflow_uuid}/out")
    @ApiOperation(value = "Returns the list of output parameters for a given workflow",
            notes = "Response contains the list of ReturnParameters",
            response = ReturnParameter.class)
    public List<ReturnParameter> getWorkFlowReturnParameters(
            @ApiParam(
                    value = "UUID of the workflow")
            @PathParam(("workflow_uuid")) String workflowUuid) {
        // The caller needs a permitted role; the UUID is then resolved to the numeric id that
        // getWorkFlowReturnParameters expects.
        checkAuthorizedUser();
        WorkflowRepresentation currentWorkflow = workflowRestService.getWorkflowByUuid(workflowUuid, false);
        return workflowRestService.getWorkFlowReturnParameters(currentWorkflow.getId());
    }

    /**
     * Preview the workflow and get the results
     * @param workflowUuid
     * @param previewInput
     * @return the list of preview results
     */
    @POST
    @LinkResource(value = WorkflowRepresentation.class, rel = "preview")
    @Path("/{workflow_uuid}/preview")
    @ApiOperation(value = "Previews the workflow and returns the list of return parameters (if there are any)",
            notes = "Response contains the list of KeyAndValuePair",
            response = KeyAndValuePair.class)
    public List<KeyAndValuePair> previewWorkflow(
            @ApiParam(
                    value = "UUID of the workflow")
            @PathParam(("workflow_uuid")) String workflowUuid,
            @ApiParam(
                    value = "Workflow input parameters. For this operation, 'executionDateAndTime' "
                    + "and 'scheduleId' fields won't be used.")
            WorkflowInput previewInput) {
        // Both the body and its key-value list must be present. An empty list still passes this
        // check.
        if (previewInput == null || previewInput.getUserInputKeyValues() == null) {
            throw new InvalidRequestException("No preview input specified");
        }
        // The preview runs against the stored workflow, found by its UUID and passed on by its
        // numeric id.
        WorkflowRepresentation currentWorkflow = workflowRestService.getWorkflowByUuid(workflowUuid, false);
        // Inputs are handed over in the form produced by getUserInputEqualsValue.
        return workflowRestService.previewWorkflow(currentWorkflow.getId(), previewInput.getUserInputEqualsValue());
    }

    /**
     * Execute the workflow and start the job
     * @param workflowUuid
     * @param jobInput
     * @param uriInfo
     * @return The new job.
     */
    @POST
    @Path("/{workflow_uuid}/jobs")
    @AddLinks
    @LinkResources({
        @LinkResource(value = WorkflowRepresentation.class, rel = "execute"),
        @LinkResource(value = JobRepresentation.class,
                pathParameters = {"${workflow.uuid}", "${jobId}"})
    })
    @ApiOperation(value = "Executes the specified workflow and returns the job details",
            notes = "Response contains the JobRepresentation entity.",
            response = JobRepresentation.class,
            code = HttpURLConnection.HTTP_CREATED)
    public Response executeWorkflow(
            @ApiParam(
                    value = "UUID of the workflow")
            @PathParam("workflow_uuid") String workflowUuid,
            @ApiParam(
                    value = "Workflow input parameters. When workflow execution is scheduled with input"
                    + " 'scheduleId', input 'executionDateAndTime' won't be accepted.<br>userInputValues field is "
                    + "mandatory.")
            WorkflowInput jobInput,
            @Context UriInfo uriInfo) {
        // A job needs a body with a key-value list. Execution date, schedule id and comments may
        // be left null and are passed on as they are.
        if (jobInput == null || jobInput.getUserInputKeyValues() == null) {
            throw new InvalidRequestException("No job input specified. Must specify user input");
        }
        WorkflowRepresentation workflow = workflowRestService.getWorkflowByUuid(workflowUuid, false);
        // The platform compatibility check runs before execution, so no job is created for a
        // workflow without a compatible implementation.
        if (!workflowDao.hasCompatibleImplementation(workflow.getId())) {
            throw new InvalidRequestException("Unable to execute the workflow. The workflow is not compatible to "
                    + "the current platform");
        }
        // The final false flag is the only difference between this call and the one in
        // executeWorkflowFromEpochTime.
        int jobId = workflowRestService.executeWorkflow(workflow.getId(),
                jobInput.getUserInputEqualsValue(), jobInput.getExecutionDateAndTime(), jobInput.getScheduleId(),
                jobInput.getComments(), false);
        // The status is read right after the start, so the 201 body shows the job's first known
        // state.
        JobStatus jobStatus = workflowRestService.getJobStatus(jobId);
        JobRepresentation jobRepresentation = new JobRepresentation(jobId, workflow, jobStatus);

        // The Location header is the request URI with "/" and the job id appended. For example,
        // .../workflows/{uuid}/jobs and job 42 give .../workflows/{uuid}/jobs/42, which is the
        // getJobStatus path.
        String location = uriInfo.getRequestUri().toString() + "/" + jobId;
        return Response.status(Response.Status.CREATED).entity(jobRepresentation)
                .location(URI.create(location)).build();
    }

    /**
     * Execute the workflow and start the job
     * @param workflowUuid
     * @param jobInput
     * @param uriInfo
     * @return The new job.
     */
    @POST
    @Path("/{workflow_uuid}/execute")
    @AddLinks
    @LinkResources({
        @LinkResource(value = WorkflowRepresentation.class, rel = "execute"),
        @LinkResource(value = JobRepresentation.class,
                pathParameters = {"${workflow.uuid}", "${jobId}"})
    })
    @ApiOperation(value = "Executes the specified workflow and returns the job details",
            notes = "Response contains the JobRepresentation entity.",
            response = JobRepresentation.class,
            code = HttpURLConnection.HTTP_CREATED,
            hidden = true)
    public Response executeWorkflowFromEpochTime(
            @ApiParam(
                    value = "UUID of the workflow")
            @PathParam("workflow_uuid") String workflowUuid,
            @ApiParam(
                    value = "Workflow input parameters. When workflow execution is scheduled with input"
                    + " 'scheduleId', input 'executionDateAndTime' won't be accepted.<br>userInputValues field is "
                    + "mandatory.")
            WorkflowInput jobInput,
            @Context UriInfo uriInfo) {
        // Same input rule as executeWorkflow: a body with a key-value list is required.
        if (jobInput == null || jobInput.getUserInputKeyValues() == null) {
            throw new InvalidRequestException("No job input specified. Must specify user input");
        }
        WorkflowRepresentation workflow = workflowRestService.getWorkflowByUuid(workflowUuid, false);
        // The compatibility check comes first here too, so an incompatible workflow never reaches
        // the service.
        if (!workflowDao.hasCompatibleImplementation(workflow.getId())) {
            throw new InvalidRequestException("Unable to execute the workflow. The workflow is not compatible to "
                    + "the current platform");
        }
        // Identical to executeWorkflow except for the final true flag passed to the service.
        int jobId = workflowRestService.executeWorkflow(workflow.getId(),
                jobInput.getUserInputEqualsValue(), jobInput.getExecutionDateAndTime(), jobInput.getScheduleId(),
                jobInput.getComments(), true);
        JobStatus jobStatus = workflowRestService.getJobStatus(jobId);
        JobRepresentation jobRepresentation = new JobRepresentation(jobId, workflow, jobStatus);

        // Location is built the same way, from this request's own URI plus the new job id.
        String location = uriInfo.getRequestUri().toString() + "/" + jobId;
        return Response.status(Response.Status.CREATED).entity(jobRepresentation)
                .location(URI.create(location)).build();
    }

    /**
     * Get the status of the job
     * @param workflowUuid
     * @param jobId
     * @return the status of the job
     */
    @GET
    @Path("/{workflow_uuid}/jobs/{job_id}")
    @AddLinks
    @LinkResource(
            value = JobRepresentation.class,
            pathParameters = {"${workflow.uuid}", "${jobId}"}
    )
    @ApiOperation(
            value = "Returns the status of a given job",
            notes = "Response contains the JobRepresentation",
            response = JobRepresentation.class
    )
    public JobRepresentation getJobStatus(
            @ApiParam(
                    value = "UUID of the workflow")
            @PathParam(("workflow_uuid")) String workflowUuid,
            @ApiParam(
                    value = "JobID of the Job")
            @PathParam(("job_id")) Integer jobId,
            @ApiParam(
                    value = "If non zero then wait for the completion of the job")
            @QueryParam(("waitInterval")) Integer waitInterval
    ) {
        // A permitted role is needed before any job data is read.
        checkAuthorizedUser();
        WorkflowRepresentation currentWorkflow = workflowRestService.getWorkflowByUuid(workflowUuid, false, false);
        // The job is checked against the resolved workflow through the shared helper, which also
        // returns the job's current status.
        JobStatus jobStatus = WorkflowResourceUtils.checkJobAgainstWorkflow(jobId, currentWorkflow, workflowRestService);
        // The number itself is never used as a time span. Any non-null, non-zero value, for
        // example 1 or -5, switches to the blocking call, while null or 0 returns the current
        // status at once.
        if (waitInterval != null && waitInterval != 0) {
            // waitInterval != null && waitInterval != 0, meaning that user asked to wait for the complete (one way or the other) job.
            jobStatus = workflowRestService.waitForCompletion(jobId);
        }
        // The job status comes back together with the workflow it was checked against.
        return new JobRepresentation(jobId, currentWorkflow, jobStatus);
    }

    /**
     * Resume the job
     * @param workflowUuid
     * @param jobId
     * @param jobInput
     * @return the status of the job
     */
    @POST
    @Path("/{workflow_uuid}/jobs/{job_id}/resume")
    @AddLinks
    @LinkResource(value = JobRepresentation.class,
            rel = "resume",
            pathParameters = {"${workflow.uuid}", "${jobId}"})
    @ApiOperation(
            value = "Resumes the given job if it is in a paused state",
            notes = "Response contains the JobRepresentation",
            response = JobRepresentation.class)
    public JobRepresentation resumeWorkflow(
            @ApiParam(
                    value = "UUID of the workflow")
            @PathParam(("workflow_uuid")) String workflowUuid,
            @ApiParam(
                    value = "JobID of the Job")
            @PathParam(("job_id")) Integer jobId,
            @ApiParam(
                    value = "Workflow input parameters. For this operation, 'scheduleId' field won't be used.")
            WorkflowInput jobInput) {
        // Resume and cancel share one helper that differs only in the TargetJobState, so input
        // checks and the job-to-workflow check stay the same for both.
        return WorkflowResourceUtils.updateJobState(workflowUuid, jobId, jobInput,
                WorkflowResourceUtils.TargetJobState.RESUME, this.workflowRestService);
    }

    /**
     * Cancel the job
     * @param workflowUuid
     * @param jobId
     * @param jobInput
     * @return the status of the job
     */
    @POST
    @Path("/{workflow_uuid}/jobs/{job_id}/cancel")
    @AddLinks
    @LinkResource(value = JobRepresentation.class,
            rel = "cancel",
            pathParameters = {"${workflow.uuid}", "${jobId}"})
    @ApiOperation(
            value = "Cancels the given job if it is not yet in a final state",
            notes = "Response contains the JobRepresentation",
            response = JobRepresentation.class)
    public JobRepresentation cancelWorkflow(
            @ApiParam(
                    value = "UUID of the workflow")
            @PathParam(("workflow_uuid")) String workflowUuid,
            @ApiParam(
                    value = "JobID of the Job")
            @PathParam(("job_id")) Integer jobId,
            @ApiParam(
                    value = "Workflow input parameters. For this operation, 'scheduleId' field won't be used.")
            WorkflowInput jobInput) {
        // Same path as resumeWorkflow, with CANCEL as the target state.
        return WorkflowResourceUtils.updateJobState(workflowUuid, jobId, jobInput,
                WorkflowResourceUtils.TargetJobState.CANCEL, this.workflowRestService);
    }

    /**
     * Clears the reservations of the failed command and all successive commands that did not get executed, because of the failed command, in a workflow.
     * @return HTTP 200 response
     */
    @DELETE
    @Path("/{workflow_uuid}/jobs/{job_id}/reservation")
    @AddLinks
    @LinkResource(
            value = JobRepresentation.class,
            rel = "reservation",
            pathParameters = {"${workflow.uuid}", "${jobId}"})
    @ApiOperation(value = "Clears the reservation of failed command and all successive commands"
            + " that did not get executed, because of the failed command, in a workflow",
            response = String.class
    )
    public Response clearReservation(
            @ApiParam(
                    value = "UUID of the workflow")
            @PathParam(("workflow_uuid")) String workflowUuid,
            @ApiParam(
                    value = "JobId of the Job")
            @PathParam("job_id") Integer jobId) {
        // The workflow is resolved first so that the job can be checked against it before any
        // reservation is removed.
        WorkflowRepresentation currentWorkflow = workflowRestService.getWorkflowByUuid(workflowUuid, false, false);
        // The helper is called here for its checks only, and the status it returns is ignored.
        WorkflowResourceUtils.checkJobAgainstWorkflow(jobId, currentWorkflow, workflowRestService);
        reservationsDao.removeWorkflowReservationsForFailedCommands(jobId);
        // An empty 200 body confirms the removal.
        return Response.status(Response.Status.OK).build();
    }

    /**
     * Get the required return parameters from a completed workflow
     * @param workflowUuid
     * @return the values of the requested return parameters
     */
    @GET
    @Path("/{workflow_uuid}/jobs/{job_id}/plan/out")
    @LinkResource(value = JobRepresentation.class,
            rel = "out",
            pathParameters = {"${workflow.uuid}", "${jobId}"})
    @ApiOperation(value = "Returns the output parameters of a given completed job",
            notes = "Response contains the list of KeyAndValuePair",
            response = KeyAndValuePair.class)
    public List<KeyAndValuePair> getReturnParameters(
            @ApiParam(
                    value = "UUID of the workflow")
            @PathParam("workflow_uuid") String workflowUuid,
            @ApiParam(
                    value = "JobId of the Job")
            @PathParam("job_id") Integer jobId,
            @ApiParam(
                    value = "Return parameters")
            @QueryParam("parameters") String[] parameters) {
        // A permitted role is needed to read the output values of a job.
        checkAuthorizedUser();
        // The result is discarded: the call only looks up the UUID before the values are read.
        this.workflowRestService.getWorkflowByUuid(workflowUuid, false);
        // Values are read by job id and the names in parameters. The workflow UUID takes no
        // further part.
        return this.workflowRestService.getReturnParameters(jobId, parameters);
    }

    // Evaluates one Query, QueryMultiSelect or DictionaryEntry user input of a stored workflow.
    // Values for dependent inputs arrive as query parameters of the request URI.
    @GET
    @Path("/{workflow_uuid}/user_input/{user_input_name}")
    @AddLinks
    @LinkResource(value = UserInputQueryResult.class, rel = "user_input_query_result")
    @ApiOperation(value = "Returns the user input result for a given user input type.",
            notes = "Response contains UserInputQueryResult."
            + "<br>Input type is either \"Query\" or \"QueryMultiSelect\" or \"DictionaryEntry\"."
            + " Reservation flag is derived from workflow and applied for query result. For dependent user "
            + "inputs, values should "
            + "be passed through query params of the URI. Example: http://localhost/rest/workflows/"
            + "6d93f001-a4e3-427f-b185-66a8cfed3649/user_input/AllowedAggregateList?ClusterName="
            + "f3270-208-238-239-240-241",
            response = UserInputQueryResult.class)
    public UserInputQueryResult getUserInputQueryResult(
            @ApiParam("UUID of the workflow")
            @PathParam("workflow_uuid") String workflowUuid,
            @ApiParam("Name of input query (without $)")
            @PathParam("user_input_name") String inputName,
            @Context UriInfo uri
    ) {
        checkAuthorizedUser();

        // The DAO returns null for an unknown UUID, which becomes NoObjectFoundException here
        // rather than a failure inside the helper.
        TabularWorkflow workflow = workflowDao.getByUuid(workflowUuid);
        if (workflow == null) {
            throw new NoObjectFoundException("No workflow by UUID '" + workflowUuid + "' exists.");
        }
        // The whole UriInfo is passed on, so the helper can read values for dependent inputs from
        // the query string.
        return WorkflowResourceUtils.getUserInputQueryResult(uri, inputName, workflow, testerFacade);
    }

    /**
     * Get all the job statuses
     * @return the jobs
     */
    @GET
    @Path("/jobs")
    @LinkResource(value = JobRepresentation.class, rel = "list")
    @AddLinks
    @ApiOperation(
            value = "Returns the jobs of the workflows accessible to the current user. Jobs from deleted workflows won't be listed.",
            notes = "Response contains the JobRepresentations",
            response = JobRepresentation.class)
    public Response getAllJobStatus(
            @ApiParam(
                    value = "Job Status. The possible values are: SCHEDULED, PENDING, EXECUTING, COMPLETED, FAILED,"
                    + " ABORTING, CANCELED, OBSOLETE, PAUSED, PLANNING, PARTIALLY_SUCCESSFUL")
            @QueryParam("jobStatus") com.soltevo.wfa.job.model.JobStatus jobStatus,
            @ApiParam(
                    value = "Start Time in epoch format.")
            @QueryParam("startTime") Long startTime,
            @ApiParam(
                    value = "End Time in epoch format.")
            @QueryParam("endTime") Long endTime,
            @ApiParam(
                    value = "Submitted by user.")
            @QueryParam("submittedBy") String submittedBy,
            @ApiParam(
                    value = "Maximum number of records in a single response. Default value is 1000.")
            @QueryParam("maxRecords") Integer maxRecords,
            @ApiParam(
                    value = "The tag value for successive iterations. If this parameter is specified, no other "
                    + "query parameters should be specified.")
            @QueryParam("nextTag") String nextTag) {

        // Cursor for keyset paging, which the DAO receives as a job id. It starts at 0 for a first
        // page and is advanced to the last row fetched.
        int highestJobId = 0;
        // When a nextTag is given, its stored values take the place of the query parameters. For
        // jobStatus this happens only when the tag holds a non-empty value.
        if (nextTag != null) {
            // The tag is decoded into a map, and each value read below is cast to String before
            // parsing.
            Map<String, Object> argumentsMap = RestUtils.getArgumentsFromNextTag(nextTag);
            String jobStatusString = (String) argumentsMap.get("jobStatus");
            String startTimeString = (String) argumentsMap.get("startTime");
            String endTimeString = (String) argumentsMap.get("endTime");
            // Taken from the tag unconditionally, so a tag without submittedBy clears any
            // submittedBy query parameter.
            submittedBy = (String) argumentsMap.get("submittedBy");
            String highestJobIdString = (String) argumentsMap.get("highestJobId");
            String maxRecordsString = (String) argumentsMap.get("maxRecords");

            // valueOf matches the exact enum name, so "COMPLETED" works and "completed" is
            // rejected with the list of allowed names.
            if (StringUtils.isNotEmpty(jobStatusString)) {
                try {
                    jobStatus = com.soltevo.wfa.job.model.JobStatus.valueOf(jobStatusString);
                } catch (IllegalArgumentException iae) {
                    throw new InvalidInputException(jobStatusString + " is not a valid jobStatus string. It should be "
                            + "one of :" + Arrays.toString(com.soltevo.wfa.job.model.JobStatus.values()));
                }
            }

            // The value is reset so that a maxRecords query parameter is ignored whenever a tag is
            // present. A tag without it falls back to the default 1000 further down.
            maxRecords = null;
            if (StringUtils.isNotEmpty(maxRecordsString)) {
                try {
                    maxRecords = Integer.parseInt(maxRecordsString);
                } catch (NumberFormatException nfe) {
                    throw new InvalidInputException(maxRecordsString + " is not a valid long.");
                }
            }

            // The cursor comes only from the tag. Without one it stays 0.
            if (StringUtils.isNotEmpty(highestJobIdString)) {
                try {
                    highestJobId = Integer.parseInt(highestJobIdString);
                } catch (NumberFormatException nfe) {
                    throw new InvalidInputException(highestJobIdString + " is not a valid integer.");
                }
            }

            // Reset for the same reason as maxRecords, so only the tag's time window applies.
            startTime = null;
            if (StringUtils.isNotEmpty(startTimeString)) {
                try {
                    startTime = Long.parseLong(startTimeString);
                } catch (NumberFormatException nfe) {
                    throw new InvalidInputException(startTimeString + " is not a valid integer.");
                }
            }

            // Reset for the same reason: a tag without endTime leaves the window open at the end.
            endTime = null;
            if (StringUtils.isNotEmpty(endTimeString)) {
                try {
                    endTime = Long.parseLong(endTimeString);
                } catch (NumberFormatException nfe) {
                    throw new InvalidInputException(endTimeString + " is not a valid integer.");
                }
            }
        }

        // startTime is in epoch seconds and Date expects milliseconds, so 60 becomes new
        // Date(60000). A value of 0, a negative value or none at all leaves the start unbounded.
        Date startTimeDate;
        if (startTime != null && startTime > 0) {
            startTimeDate = new Date(startTime * 1000);
        } else {
            startTimeDate = null;
        }

        // Converted in the same way as startTime: seconds times 1000, with a null bound when the
        // value is not positive.
        Date endTimeDate;
        if (endTime != null && endTime > 0) {
            endTimeDate = new Date(endTime * 1000);
        } else {
            endTimeDate = null;
        }

        // Applies when the query had no maxRecords, or a tag was given without one.
        if (maxRecords == null) {
            maxRecords = DEFAULT_MAX_RECORDS;
        }

        // The user's role decides which DAO lists the jobs.
        User currentUser = usersDao.getCurrentUser();

        List<com.soltevo.wfa.engine.workflow.table.WorkflowExecution> workflowExecutions;
        // Operators and approvers are listed through the category DAO, and everyone else through
        // the workflow DAO. Both receive the same filters and a limit of maxRecords + 1.
        if (currentUser.isOperator() || currentUser.isApprover()) {
            workflowExecutions = categoryDao.getWorkflowExecutionsDataByCategory(startTimeDate, endTimeDate,
                    submittedBy, jobStatus == null ? null : jobStatus.toString(),
                    highestJobId, maxRecords + 1);
        } else {
            workflowExecutions = workflowDao.getWorkflowExecutionsData(startTimeDate, endTimeDate, submittedBy,
                    jobStatus == null ? null : jobStatus.toString(), highestJobId, maxRecords + 1);
        }

        boolean needsNextTag = false;
        // The extra row is a probe. With maxRecords 1000, getting 1001 rows means a next page
        // exists; the 1001st row is dropped so 1000 are returned, and a tag is issued. With 1000
        // or fewer rows, no tag is issued.
        if (maxRecords + 1 == workflowExecutions.size()) {
            needsNextTag = true;
            workflowExecutions.remove(workflowExecutions.size() - 1);
        }

        List<JobRepresentation> jobRepresentations = new ArrayList<>();

        // Caches workflows by name, so each workflow is fetched at most once while this page is
        // built.
        Map<String, WorkflowRepresentation> workflowRepresentationMap = new HashMap<>();
        // Keeps the last job added, so the tag code can tell whether the page ended on an
        // unstarted schedule.
        JobRepresentation jobRepresentation = null;
        // Planned time in seconds of the latest unstarted schedule seen, used to move startTime
        // forward in the next tag.
        Long lastStartTime = null;

        for (com.soltevo.wfa.engine.workflow.table.WorkflowExecution workflowExecution : workflowExecutions) {
            // The cursor follows every row, skipped ones included, and ends at the last row's id.
            // If that row is an unstarted schedule with id 0, the cursor ends at 0 and is left out
            // of the tag.
            highestJobId = workflowExecution.id;

            JobStatus currentJobStatus;
            // No job exists yet, so the status is derived from the execution row itself. The
            // planned time drops from milliseconds to seconds by integer division, so 90500
            // becomes 90.
            if (workflowExecution.id == 0) {
                //Schedule did not start
                currentJobStatus = workflowRestService.getJobStatusFromWorkflowExecution(workflowExecution);
                lastStartTime = workflowExecution.nextPlannedExecution / 1000;
            } else {
                currentJobStatus = workflowRestService.getJobStatus(workflowExecution.id);
            }

            WorkflowRepresentation currentWorkflow;
            // On a cache hit, each job gets a new WorkflowRepresentation built from the cached
            // one, not the cached instance itself.
            if (workflowRepresentationMap.containsKey(workflowExecution.workflowName)) {
                currentWorkflow = new WorkflowRepresentation(workflowRepresentationMap.get(workflowExecution.workflowName));
            } else {
                try {
                    // Only an exception whose cause is UnauthorizedException makes the loop log
                    // and skip this job. Any other exception is rethrown and fails the whole
                    // request. Skipped jobs can leave a page with fewer than maxRecords entries
                    // while a next tag is still issued.
                    currentWorkflow = this.workflowRestService.getWorkflowById(workflowExecution.workflowId, false);
                } catch (Exception exception) {
                    if (exception.getCause() instanceof com.soltevo.wfa.common.UnauthorizedException) {
                        com.soltevo.wfa.common.UnauthorizedException unauthorizedException
                                = (com.soltevo.wfa.common.UnauthorizedException) exception.getCause();
                        LOGGER.info("Could not access workflow for job with jobId " + workflowExecution.id + ". Cause :"
                                + unauthorizedException.getMessage());
                        continue;
                    } else {
                        throw exception;
                    }
                }
                // Cached only after a successful fetch, so a workflow the user cannot access is
                // looked up again for each of its jobs.
                workflowRepresentationMap.put(workflowExecution.workflowName, currentWorkflow);
            }

            jobRepresentation = new JobRepresentation(workflowExecution.id, currentWorkflow, currentJobStatus);
            jobRepresentations.add(jobRepresentation);
        }

        String newNextTag = null;
        // A tag is only built when the probe row showed that more data exists.
        if (needsNextTag) {
            Map<String, Object> argumentsMap = new HashMap<>();

            // maxRecords has been defaulted above, so at this point it is always added to the tag.
            if (maxRecords != null) {
                argumentsMap.put("maxRecords", maxRecords);
            }

            if (jobStatus != null) {
                // Stored as the enum value. The next call reads it back as a string and parses it
                // with valueOf.
                argumentsMap.put("jobStatus", jobStatus);
            }

            // The tag keeps startTime only if the caller gave one. If the page ends on an
            // unstarted schedule, the next page starts one second after its planned time, so a
            // schedule planned at 90 s gives startTime 91. Otherwise the original startTime is
            // kept.
            if (startTime != null) {
                if (jobRepresentation != null && jobRepresentation.getJobId() == 0) {
                    argumentsMap.put("startTime", lastStartTime + 1);
                } else {
                    argumentsMap.put("startTime", startTime);
                }
            }

            if (endTime != null) {
                argumentsMap.put("endTime", endTime);
            }
            if (submittedBy != null) {
                argumentsMap.put("submittedBy", submittedBy);
            }
            // A cursor of 0 is left out, because a missing cursor already means starting from the
            // beginning.
            if (highestJobId != 0) {
                argumentsMap.put("highestJobId", highestJobId);
            }

            // All filters and the cursor go into a single tag string that the client sends back
            // unchanged as nextTag.
            newNextTag = RestUtils.constructNextTag(argumentsMap);
        }

        // The response carries the page and the new tag, which stays null on the last page.
        return RestUtils.getSuccessResponse(jobRepresentations, newNextTag);
    }

    /**
     * Get the job with the given jobId
     *
     * @param jobId
     * @return the status of job with the jobId.
     */
    @GET
    @Path("/jobs/{job_id}")
    @AddLinks
    @LinkResource(value = JobRepresentation.class,
            rel = "self",
            pathParameters = {"${jobId}"})
    @ApiOperation(value = "Returns the specified job.",
            notes = "Response contains the JobRepresentation.",
            response = JobRepresentation.class)
    public JobRepresentation getJobStatus(
            @ApiParam(
                    value = "JobId of the Job")
            @PathParam("job_id") Integer jobId) {

        // Finds the job by its id alone, without a workflow UUID. An unknown id becomes
        // NoObjectFoundException.
        com.soltevo.wfa.engine.workflow.table.WorkflowExecution workflowExecution = this.workflowDao.getWorkflowExecutionByJobId(jobId);
        if (workflowExecution == null) {
            throw new NoObjectFoundException("No job by id '" + jobId + "' exists.");
        }

        // The workflow is fetched by the numeric id stored on the execution row, and a null result
        // is reported using the row's workflow name.
        WorkflowRepresentation workflowRepresentation = this.workflowRestService.getWorkflowById(workflowExecution.workflowId, false);
        if (workflowRepresentation == null) {
            throw new NoObjectFoundException("Workflow specified by Name '"
                    + workflowExecution.workflowName + "' is not found.");
        }

        // The status is read with the execution row's id, which is the job id that was requested.
        JobStatus jobStatus = this.workflowRestService.getJobStatus(workflowExecution.id);
        return new JobRepresentation(workflowExecution.id, workflowRepresentation, jobStatus);
    }

    // Previews a workflow definition sent in the body, which need not be saved, unlike
    // previewWorkflow, which requires a stored workflow UUID.
    @POST
    @Path("/preview/details")
    @LinkResource(value = WorkflowExecutionResultRepresentation.class, rel = "self")
    @ApiOperation(hidden = true,
            value = "Previews the workflow and returns the WorkflowExecutionResultRepresentation",
            notes = "Response contains the WorkflowExecutionResultRepresentation",
            response = WorkflowExecutionResultRepresentation.class)
    @IgnoreApiStats
    public WorkflowExecutionResultRepresentation previewWorkflowExecution(
            @ApiParam(
                    value = "Workflow preview Request parameter. contains detail of workflow and workflow userInputs")
            WorkflowPreviewRequestModel workflowPreviewRequestModel) {
        // The request, its detail representation, its input and the input's key-value list must
        // all be present, checked in that order so no later getter is called on null.
        if (workflowPreviewRequestModel == null || workflowPreviewRequestModel.getWorkflowDetailRepresentation() == null
                || workflowPreviewRequestModel.getWorkflowInput() == null
                || workflowPreviewRequestModel.getWorkflowInput().getUserInputKeyValues() == null) {
            throw new InvalidRequestException("No preview input specified");
        }

        // The detail representation and the converted inputs go to the service together. The
        // result is the full execution result, not just key-value pairs.
        return workflowRestService.previewWorkflowExecution(workflowPreviewRequestModel
                .getWorkflowDetailRepresentation(), workflowPreviewRequestModel.getWorkflowInput()
                .getUserInputEqualsValue());
    }

    // Returns the file path of a log as a key-value pair.
    @GET
    @Path("/downloadlogs/{workflow_execution_id}")
    @AddLinks
    @LinkResource(
            value = String.class,
            rel = "self",
            pathParameters = {"${workflowExecutionId}"}
    )
    @ApiOperation(
            hidden = true,
            value = "Returns the path to download logs.",
            notes = "Response contains the String.",
            response = String.class)
    @IgnoreApiStats
    public KeyAndValuePair downloadWorkflowLogs(
            @ApiParam(
                    value = "Id of the Workflow execution ")
            @PathParam("workflow_execution_id") Integer workflowExecutionId) {
        String downloadPath = null;
        // A positive id selects that execution's log. Zero or a negative id selects the preview
        // log instead.
        if (workflowExecutionId > 0) {
            downloadPath = serverWorkflowFacade.downloadExecutionLog(workflowExecutionId);
        } else {
            downloadPath = serverWorkflowFacade.downloadPreviewLog();
        }
        // The path is wrapped under the key "filePath".
        return new KeyAndValuePair("filePath", downloadPath);
    }

    // Reads an execution result from the facade and converts it to its REST representation.
    @GET
    @Path("/execution_result/{workflow_execution_id}")
    @AddLinks
    @LinkResource(
            value = WorkflowExecutionResultRepresentation.class,
            rel = "self"
    )
    @ApiOperation(hidden = true,
            value = "Returns result of workflow execution by workflow execution id.",
            notes = "Response contains the WorkflowExecutionResultRepresentation.",
            response = WorkflowExecutionResultRepresentation.class)
    @IgnoreApiStats
    public WorkflowExecutionResultRepresentation getWorkflowExecutionResult(
            @ApiParam(
                    value = "Id of the Workflow execution ")
            @PathParam("workflow_execution_id") Integer workflowExecutionId) {
        WorkflowExecutionResult workflowExecutionResult = serverWorkflowFacade
                .getWorkflowExecutionResult(workflowExecutionId);
        // The monitoring DAO is handed to transform along with the result.
        return new WorkflowExecutionResultRepresentation().transform(workflowExecutionResult, workflowMonitoringDao);
    }

    // Same pattern as getWorkflowExecutionResult, but for the execution status.
    @GET
    @Path("/execution_status/{workflow_execution_id}")
    @AddLinks
    @LinkResource(
            value = WorkflowExecutionStatus.class,
            rel = "self"
    )
    @ApiOperation(hidden = true,
            value = "Returns status of workflow execution by workflow execution id.",
            notes = "Response contains the WorkflowExecutionStatus.",
            response = WorkflowExecutionStatus.class)
    @IgnoreApiStats
    public WorkflowExecutionStatus getWorkflowExecutionStatus(
            @ApiParam(
                    value = "Id of the Workflow execution ")
            @PathParam("workflow_execution_id") Integer workflowExecutionId) {
        com.soltevo.wfa.ui.domain.workflow.monitoring.WorkflowExecutionStatus executionStatus
                = serverWorkflowFacade.getWorkflowExecutionStatus(workflowExecutionId);
        // The domain status from the facade is converted to the REST type of the same simple name,
        // which is why the domain type is fully qualified above.
        return new WorkflowExecutionStatus().transform(executionStatus, workflowMonitoringDao);
    }

    // Returns one fragment of a command log, picked by execution id, row, column and result ids.
    @GET
    @Path("/command_log_fragment/{workflow_execution_id}")
    @AddLinks
    @LinkResource(
            value = String.class,
            rel = "self"
    )
    @ApiOperation(hidden = true,
            value = "Returns command log fragment of workflow execution.",
            notes = "Response contains the command log fragment.",
            response = String.class)
    @IgnoreApiStats
    public KeyAndValuePair getCommandLogFragment(
            @ApiParam(
                    value = "Id of the Workflow execution ")
            @PathParam("workflow_execution_id") Integer workflowExecutionId,
            @ApiParam(
                    value = "Row number ")
            @QueryParam("rowNo") Integer rowNo,
            @ApiParam(
                    value = "Column number ")
            @QueryParam("colNo") Integer colNo,
            @ApiParam(
                    value = "Id of the workflow execution result ")
            @QueryParam("workflowExecutionResultId") Integer workflowExecutionResultId,
            @ApiParam(
                    value = "Id of the child workflow execution result ")
            @QueryParam("childWorkflowExecutionResultIdForLogs") Integer childWorkflowExecutionResultIdForLogs) {
        // All five locators go to the facade as they were received.
        String commandLogFragment = serverWorkflowFacade.getCommandLogFragment(workflowExecutionId,
                rowNo, colNo, workflowExecutionResultId, childWorkflowExecutionResultIdForLogs);
        // The text is wrapped under the key "logfragment".
        return new KeyAndValuePair("logfragment", commandLogFragment);
    }

    // Evaluates a user input sent in the body, without a stored workflow.
    @POST
    @Path("/get_query_results")
    @AddLinks
    @LinkResource(value = UserInputQueryResult.class, rel = "self")
    @ApiOperation(hidden = true,
            value = "Returns the result for user input query",
            notes = "Response contains the data of user input query",
            response = UserInputQueryResult.class)
    @IgnoreApiStats
    public UserInputQueryResult calculateUserInputQuery(
            @ApiParam(
                    value = "Request object for calculate userinput query")
            CalculateUserInputQueryRequest request) {

        // A missing body arrives as null, which is reported as empty content.
        if (request == null) {
            throw new InvalidRequestException("No content.  Content-Length is 0");
        }
        if (request.getUserInputDetail() == null) {
            throw new InvalidRequestException("UserInput data should not be null");
        }
        UserInputQueryResult userInputQueryResult = null;
        // The type is compared as a string with the names of UserInputType.Type values. QUERY and
        // QUERY_MULTI_SELECT go to the else branch, DICTIONARY_ENTRY continues here, and any other
        // type is rejected.
        if (!(request.getUserInputDetail().getUserInputType().getType().equals(UserInputType.Type.QUERY.toString())
                || request.getUserInputDetail().getUserInputType().getType().equals(UserInputType.Type.QUERY_MULTI_SELECT.toString()))) {

            if (!request.getUserInputDetail().getUserInputType().getType().equals(UserInputType.Type.DICTIONARY_ENTRY.toString())) {
                throw new InvalidRequestException("User input type should be query, query multi select or dictionary.");
            }

            // Only the dictionary entry path needs a full converter, because it must build a
            // domain UserInput to reach the dictionary criteria.
            WorkflowConverter converter = new WorkflowConverter(testerFacade, workflowDao, null,
                    reservationsDao, categoryDao, dictionaryDao, schemeFacade);
            UserInput userInput = converter.transform(request.getUserInputDetail());
            // The cast relies on the converter producing a DictionaryEntryUserInputType for a
            // dictionary entry type string, which the check above ensured.
            Criteria criteria = ((DictionaryEntryUserInputType) userInput.getUserInputType()).getCriteria();
            TestQueryResultsWithColumnsInfo result
                    = testerFacade.calculateUserInputValuesDictionaryEntry(userInput, criteria, request.isConsiderReservedElements());
            userInputQueryResult = new UserInputQueryResult(result.getSelectedRows());
        } else {
            // Query types are evaluated from the input's name and raw query text plus three flags
            // taken from the request.
            TestQueryResultsWithColumnsInfo result
                    = testerFacade.calculateUserInputValues(request.getUserInputDetail().getName(),
                            request.getUserInputDetail().getUserInputType().getQuery(),
                            request.isConsiderReservedElements(), request.isAddRowNumbers(),
                            request.isLockWaitTimeoutLong());

            // Only the selected rows are returned. Column information from the result is not
            // passed on.
            userInputQueryResult = new UserInputQueryResult(result.getSelectedRows());
        }
        return userInputQueryResult;
    }

    // Builds a template with one key-value pair per user input: the default value if it is not
    // empty, otherwise "". For example, inputs A with default "x" and B without one give [A=x,
    // B=""]. Any template already on the workflow is replaced.
    public void addUserInputTemplate(WorkflowRepresentation workflow) {
        WorkflowInput workflowInput = new WorkflowInput();
        workflowInput.setUserInputKeyValuesList(workflow.getUserInput().stream()
                .map(input -> new KeyAndValuePair(input.getName(),
                        org.apache.commons.lang3.StringUtils.isNotEmpty(input.getDefaultValue()) ? input.getDefaultValue() : "")
                )
                .collect(Collectors.toList()));

        workflow.setUserInputTemplate(new UserInputTemplate(workflowInput));
    }

    // Lets the Admin, Approver, Architect and Operator roles pass, and throws
    // UnauthorizedRestCallException naming the user for every other role type. Endpoints that need
    // the gate call it before doing anything else.
    private void checkAuthorizedUser() {
        User currentUser = usersDao.getCurrentUser();
        if ((currentUser.getUserRoleType() == UserRoleType.Admin
                || currentUser.getUserRoleType() == UserRoleType.Approver
                || currentUser.getUserRoleType() == UserRoleType.Architect
                || currentUser.getUserRoleType() == UserRoleType.Operator)) {
            return;
        }
        throw new UnauthorizedRestCallException("User '" + currentUser.getName()
                + "' is not authorized user to perform this operation.");
    }

    /**
     * Get relevant child workflow headers for a given workflow
     * @param workflowName
     * @return the list of relevant child workflow header
     */
    @GET
    @Path("/relevant_child_workflow")
    @AddLinks
    @LinkResource(value = WorkflowHeader.class, rel = "self")
    @ApiOperation(hidden = true, value = "Returns the list of relevant child workflow header.",
            notes = "Response contains the WorkflowHeader", response = WorkflowHeader.class)
    public List<WorkflowHeader> getAllRelevantChildWorkflowHeadersForAWorkflow(
            @ApiParam(
                    value = "Workflow uuid")
            @QueryParam("uuid") String uuid,
            @ApiParam(
                    value = "Name of the workflow")
            @QueryParam("workflowName") String workflowName) {
        // Without a uuid, only the query's workflow name is set and the id stays unset.
        Workflow workflow = new Workflow();
        workflow.setName(workflowName);

        // With a uuid, the stored workflow's id and name replace the name from the query. An
        // unknown uuid fails.
        if (StringUtils.isNotEmpty(uuid)) {
            TabularWorkflow tabularWorkflow = workflowDao.getByUuid(uuid);
            if (tabularWorkflow == null) {
                throw new NoObjectFoundException("No workflow by UUID '" + uuid + "' exists.");
            }
            workflow.setId(tabularWorkflow.getId());
            workflow.setName(tabularWorkflow.getName());
        }
        return this.workflowRestService.getAllRelevantChildWorkflowHeadersForAWorkflow(workflow);
    }

    /**
     * Lock workflow for update
     *
     * @param uuid
     * @return Response
     */
    @PUT
    @Path("/{uuid}/lock")
    @AddLinks
    @ApiOperation(hidden = true,
            value = "Lock workflow by uuid")
    @IgnoreApiStats
    public Response lockWorkflow(@ApiParam(value = "UUID of the workflow")
            @PathParam("uuid") String uuid) {

        // The facade locks by numeric id, so the UUID is resolved first and a missing workflow is
        // reported.
        TabularWorkflow workflow = this.workflowDao.getByUuid(uuid);

        if (workflow == null) {
            throw new NoObjectFoundException("Workflow data not found.");
        }
        serverWorkflowFacade.lockEntity(workflow.getId());

        return Response.status(Response.Status.OK).build();
    }

    /**
     * Unlock workflow for update
     *
     * @param uuid
     * @return Response
     */
    @PUT
    @Path("/{uuid}/unlock")
    @AddLinks
    @ApiOperation(hidden = true,
            value = "Unlock workflow by uuid")
    @IgnoreApiStats
    public Response unlockWorkflow(@ApiParam(value = "UUID of the Workflow")
            @PathParam("uuid") String uuid) {

        // Mirrors lockWorkflow: resolve the UUID, then unlock by numeric id.
        TabularWorkflow workflow = this.workflowDao.getByUuid(uuid);
        if (workflow == null) {
            throw new NoObjectFoundException("Workflow data not found.");
        }
        serverWorkflowFacade.unlockEntity(workflow.getId());
        return Response.status(Response.Status.OK).build();
    }

    /**
     * Remove a Workflow
     *
     * @param uuid
     * @return Response
     */
    @DELETE
    @Path("/{uuid}")
    @AddLinks
    @ApiOperation(hidden = true,
            value = "Remove the workflow")
    @IgnoreApiStats
    public Response removeWorkflow(@ApiParam(value = "UUID of the workflow")
            @PathParam("uuid") String uuid) {

        // The UUID is resolved to an id because removal takes numeric ids.
        TabularWorkflow workflow = this.workflowDao.getByUuid(uuid);

        if (workflow == null) {
            throw new NoObjectFoundException("Workflow data not found.");
        }

        // removeEntities takes an array, so the single id is wrapped in one.
        int[] workflowIds = {workflow.getId()};
        serverWorkflowFacade.removeEntities(workflowIds);
        return Response.status(Response.Status.OK).build();
    }

    /**
     * Export workflow
     *
     * @param request
     * @return Response
     */
    @POST
    @Path("/export")
    @AddLinks
    @ApiOperation(hidden = true,
            value = "Export Workflow.")
    @IgnoreApiStats
    public Response exportPolicy(
            @ApiParam(
                    value = "List of workflow uuid to export.")
            EntityExportRequest request, @ApiParam(value = "Name of the file")
            @QueryParam("fileName") String fileName) {

        if (request == null) {
            throw new InvalidRequestException("Workflow export request object should not be null.");
        }

        // Both the request and a non-empty file name are required before any UUID is resolved.
        if (StringUtils.isEmpty(fileName)) {
            throw new InvalidRequestException("File name should not be null or empty.");
        }
        List<Integer> entityIds = new ArrayList<>();
        // Every UUID is resolved and checked before exportEntities runs, so one unknown UUID or a
        // failed license check aborts the export and nothing is exported.
        for (String uuid : request.getUuidList()) {
            TabularWorkflow workflow = workflowDao.getByUuid(uuid);
            if (workflow == null) {
                throw new NoObjectFoundException("Workflow for uuid " + uuid + " is not found.");
            }

            // Workflows with this certification can be exported only when RestUtils reports the
            // matching license.
            if (workflow.getCertification().equals(Certification.NETAPP)
                    && !RestUtils.isNetAppLicensed(wfaLicenseService)) {
                throw new InvalidRequestException("Not a NetApp license.");
            }
            entityIds.add(workflow.getId());
        }
        // The facade writes the export file and returns the name used to build the download
        // location.
        String exportedFileName = serverWorkflowFacade.exportEntities(entityIds, fileName);
        // Answers with 303 See Other, and the client follows the Location to fetch the exported
        // file.
        return Response.seeOther(
                UriBuilder.fromUri("/"
                        + "/download/"
                        + exportedFileName).build()).build();
    }

    // Lists workflow headers, optionally filtered by a name that arrives URL-encoded.
    @GET
    @Path("/workflow_header")
    @AddLinks
    @LinkResource(value = WorkflowHeader.class, rel = "list")
    @ApiOperation(hidden = true, value = "Returns the list of workflow header", notes = "Response contains the "
            + "WorkflowHeaders", response = WorkflowHeader.class)
    @IgnoreApiStats
    public List<WorkflowHeader> getWorkFlowHeaders(@QueryParam("name") String name) {
        // Null stays null and anything else is URL-decoded, so "a%20b" becomes "a b" before the
        // header lookup.
        String workflowName = name == null ? name : UriEncoder.decode(name);
        return workflowRestService.getAllWorkflowHeaders(workflowName);
    }

    @POST
    @Path("/check_cyclic_user_input")
    @ApiOperation(hidden = true,
            value = "Returns the response ok if not a cyclic userinput",
            notes = "Returns the response ok if not a cyclic userinput",
            response = Response.class)
    public Response checkForCyclicUserInputs(
            @ApiParam(value = "List of userinput to check it is cyclic userinput") CheckCyclicUserInputRequest request) {
        // Each incoming detail becomes a domain UserInput, converted with a new two-argument
        // WorkflowConverter per element.
        List<UserInput> userInputs = request.getUserInputDetails()
                .stream()
                .map(userInputDetail -> new WorkflowConverter(dictionaryDao, schemeFacade).transform(userInputDetail))
                .collect(Collectors.toList());
        Response response = null;
        // The check works on the converted list as a whole. Once it returns, the endpoint answers
        // 200 with no body.
        serverWorkflowFacade.checkForCyclicUserInputs(userInputs);
        return Response.status(Response.Status.OK).build();
    }

    // Passes a submitted workflow definition to the service and returns its list of immediate
    // parent info.
    @POST
    @Path("/immediate_parent_info")
    @AddLinks
    @LinkResource(rel = "list", value = ImmediateParentInfo.class)
    @ApiOperation(
            hidden = true,
            value = "Returns list of Immediate parent info",
            notes = "Response contains list of Immediate parent info.",
            response = ImmediateParentInfo.class)
    @IgnoreApiStats
    public List<ImmediateParentInfo> getEntityPreCheckVersion(
            @ApiParam(
                    value = "Workflow data.")
            WorkflowDetailRepresentation workflowDetailRepresentation) {

        // Only a null body is rejected here. Everything else is left to the service.
        if (workflowDetailRepresentation == null) {
            throw new InvalidRequestException("Workflow data should not be null");
        }
        return workflowRestService.getEntityPreCheckVersion(workflowDetailRepresentation);
    }

    // Saves a new workflow and returns its stored details.
    @POST
    @AddLinks
    @LinkResource(value = WorkflowCreateRequest.class, rel = "create_workflow")
    @ApiOperation(
            hidden = true,
            value = "Create a new workflow")
    @IgnoreApiStats
    public Response createWorkflow(@ApiParam(value = "Workflow data.")
            WorkflowCreateRequest workflowCreateRequest,
            @ApiParam(value = "Workflow name, to saveAs existing workflow.")
            @QueryParam("saveAsName") String saveAsName,
            @ApiParam(value = "Help content is updated.")
            @QueryParam("isHelpContentUpdated") boolean isHelpContentUpdated) {

        // Both the wrapper and its detail representation are required, with the same message for
        // each.
        if (workflowCreateRequest == null) {
            throw new InvalidRequestException("Workflow data should not be null.");
        }

        if (workflowCreateRequest.getWorkflowDetailRepresentation() == null) {
            throw new InvalidRequestException("Workflow data should not be null.");
        }

        WorkflowDetailRepresentation workflowDetailRepresentation
                = workflowCreateRequest.getWorkflowDetailRepresentation();

        // Creation must not carry a UUID, while editWorkflow requires one. Both pass through the
        // same saveWorkflow call.
        if (StringUtils.isNotEmpty(workflowDetailRepresentation.getUuid())) {
            throw new InvalidInputException("UUID can not be specified when creating a new workflow.");
        }

        // The help content bytes go to the service together with the isHelpContentUpdated flag.
        byte[] helpContent = workflowCreateRequest.getHelpContent();

        // saveWorkflow returns the saved UUID, and the stored details are read back with it, so
        // the 201 body shows what was persisted rather than the request.
        String savedWorkflowUUID = workflowRestService.saveWorkflow(workflowDetailRepresentation, saveAsName,
                isHelpContentUpdated, helpContent);
        WorkflowDetailRepresentation workflowDetails = workflowRestService.getWorkflowDetailByUuid(savedWorkflowUUID);
        return Response.status(Response.Status.CREATED).entity(workflowDetails).build();
    }

    // Saves changes to an existing workflow identified by the path UUID.
    @PUT
    @AddLinks
    @LinkResource(value = WorkflowCreateRequest.class, rel = "edit_workflow", pathParameters = "${uuid}")
    @ApiOperation(hidden = true, value = "Edit an existing workflow")
    @Path("/{uuid}")
    @IgnoreApiStats
    public Response editWorkflow(@ApiParam(value = "UUID of the Workflow.")
            @PathParam("uuid") String uuid,
            @ApiParam(value = "Workflow data.")
            WorkflowCreateRequest workflowCreateRequest,
            @ApiParam(value = "Workflow name, to saveAs existing workflow.")
            @QueryParam("saveAsName") String saveAsName,
            @ApiParam(value = "Help content is updated.")
            @QueryParam("isHelpContentUpdated") boolean isHelpContentUpdated) {

        if (workflowCreateRequest == null) {
            throw new InvalidRequestException("Workflow data should not be null.");
        }

        if (workflowCreateRequest.getWorkflowDetailRepresentation() == null) {
            throw new InvalidRequestException("Workflow data should not be null.");
        }

        WorkflowDetailRepresentation workflowDetailRepresentation
                = workflowCreateRequest.getWorkflowDetailRepresentation();

        // Editing needs the UUID in the body as well as in the path.
        if (StringUtils.isEmpty(workflowDetailRepresentation.getUuid())) {
            throw new InvalidInputException("UUID should be present to edit Workflow.");
        }
        // RestUtils compares the UUID in the body with the one in the path, so the body cannot
        // name a different workflow than the URL.
        RestUtils.throwIfUuidNotInPath(workflowDetailRepresentation.getUuid(), uuid);

        byte[] helpContent = workflowCreateRequest.getHelpContent();

        // Same save and read-back sequence as createWorkflow, with the same 201 response.
        String savedWorkflowUUID = workflowRestService.saveWorkflow(workflowDetailRepresentation, saveAsName,
                isHelpContentUpdated, helpContent);
        WorkflowDetailRepresentation workflowDetails = workflowRestService.getWorkflowDetailByUuid(savedWorkflowUUID);
        return Response.status(Response.Status.CREATED).entity(workflowDetails).build();
    }

    // Returns a workflow's detail representation prepared by the service for cloning.
    @GET
    @Path("/{uuid}/clone")
    @AddLinks
    @LinkResource(value = WorkflowDetailRepresentation.class, rel = "cloned_data", pathParameters = "${uuid}")
    @ApiOperation(
            hidden = true,
            value = "Returns workflow by uuid for clone",
            notes = "Response contains workflow.",
            response = WorkflowDetailRepresentation.class)
    @IgnoreApiStats
    public WorkflowDetailRepresentation getWorkflowForClone(
            @ApiParam(
                    value = "UUID of the entity")
            @PathParam("uuid") String uuid) {

        return workflowRestService.getWorkflowForClone(uuid);
    }
}
