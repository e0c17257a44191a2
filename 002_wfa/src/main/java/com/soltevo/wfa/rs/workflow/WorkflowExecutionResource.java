/*
 * Exposes REST endpoints for reading and controlling workflow executions. The two read endpoints
 * first pass a role check. They then load the top-level execution result by id, optionally step
 * into a child workflow's result through a command index, and convert engine plan objects or
 * stored log messages into REST model objects. The list, detail, cancel, resume and reservation
 * endpoints hand off to the category and tabular workflow DAOs, the workflow REST service and the
 * reservations facade. Cancel and resume reject three user role types and act only on jobs in
 * listed statuses.
 */
package com.soltevo.wfa.rs.workflow;

import com.soltevo.wfa.command.execution.CommandDao;
import com.soltevo.wfa.command.execution.instance.ExecutionInstanceDao;
import com.soltevo.wfa.command.execution.instance.log.ExecutionLogMessage;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.engine.workflow.table.WorkflowExecution;
import com.soltevo.wfa.job.model.JobStatus;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.UnauthorizedRestCallException;
import com.soltevo.wfa.rs.WorkflowRestService;
import com.soltevo.wfa.rs.model.KeyAndValuePair;
import com.soltevo.wfa.rs.workflow.execution.model.WorkflowExecutionDetailsRepresentation;
import com.soltevo.wfa.rs.workflow.execution.model.WorkflowExecutionRepresentation;
import com.soltevo.wfa.rs.workflow.model.CommandExecutionArguments;
import com.soltevo.wfa.rs.workflow.model.JobRepresentation;
import com.soltevo.wfa.rs.workflow.model.LogMessage;
import com.soltevo.wfa.rs.workflow.model.WorkflowInput;
import com.soltevo.wfa.ui.ServerReservationsFacade;
import com.soltevo.wfa.ui.convert.WorkflowConverter;
import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UserRoleType;
import com.soltevo.wfa.users.UsersDao;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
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
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.links.AddLinks;
import org.jboss.resteasy.links.LinkResource;

/**
 * Resource class for workflow execution related REST calls
 */
@Api(value = "WorkflowExecutionResource", tags = "Execution:Workflows", description = "Operations about WFA workflow execution instance")
@Path("/workflows/executions")
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
public class WorkflowExecutionResource {

  // Looked up by execution id in getMainWorkflowExecutionResult to obtain the top-level execution
  // result that every read path starts from.
  @EJB
  private WorkflowMonitoringDao workflowMonitoringDao;
  // Resolves command definitions by UUID in convert, which supply each returned item's name and
  // type.
  @EJB
  private CommandDao commandDao;
  // Supplies the current user for the role checks in checkAuthorizedUser, getWorkflowExecutions,
  // cancelWorkflowJob and resumeWorkflowJob.
  @EJB
  UsersDao usersDao;
  // Reads stored log messages in getLogMessages, either for one step identified by row and column
  // or for a whole child execution result.
  @EJB
  private ExecutionInstanceDao executionInstanceDao;
  // Lists executions for operator and approver users in getWorkflowExecutions.
  @EJB
  private CategoryDao categoryDao;

  // Hands this instance to SessionUtil.injectDependencies; the constructor does nothing else
  // before the endpoints use the EJB fields.
  public WorkflowExecutionResource() {
    SessionUtil.injectDependencies(this);
  }

  /**
   * Returns the list of CommandExecutionArguments used by the given workflow execution
   */
  @GET
  @AddLinks
  @LinkResource(value = JobRepresentation.class, rel = "command-execution-arguments", pathParameters = "${jobId}")
  @Path("/{workflow_execution_id}")
  @ApiOperation(value = "Returns the list of CommandExecutionArguments with a given workflow execution id", response = CommandExecutionArguments.class)
  public List<CommandExecutionArguments> getCommandExecutionArguments(
      @ApiParam(value = "Workflow execution ID") @PathParam("workflow_execution_id") Integer workflowExecutionId,
      @ApiParam(value = "Index of the CommandExecutionArguments which correspond to child workflow execution.When specified, this will return the list of CommandExecutionArguments of the child workflowexecution corresponding to the index.") @QueryParam("child_command_index") Integer childCommandIndex) {

    // The role check comes before any lookup, so an unauthorized caller is rejected even when the
    // execution id does not exist.
    checkAuthorizedUser();

    // Get the workflow execution
    WorkflowExecutionResult workflowExecutionResult = getMainWorkflowExecutionResult(workflowExecutionId);

    // Created empty for each request and filled by convert, so each distinct command definition
    // UUID is fetched once; for example, five steps sharing two UUIDs cause two commandDao
    // lookups.
    Map<String, CommandDefinition> commandDefinitionsByUuid = new HashMap<String, CommandDefinition>();

    // Determine if we need to access the child workflow execution result
    WorkflowExecutionResult actualWorkflowExecutionResult = getActualWorkflowExecutionResult(
        workflowExecutionResult, childCommandIndex);

    // The top-level execution id is passed even when a child result was chosen, so every item
    // carries the parent id while its command index counts from 0 within the chosen list.
    return convert(workflowExecutionId, actualWorkflowExecutionResult.getCommandExecutionArguments(),
        actualWorkflowExecutionResult, commandDefinitionsByUuid);
  }

  /**
   * Retrieves log messages for a given command executed in a given workflow execution
   */
  @GET
  @AddLinks
  @LinkResource(value = CommandExecutionArguments.class, rel = "log", pathParameters = { "${workflowExecutionId}", "${commandIndex}" })
  @Path("/{workflow_execution_id}/log/{command_index}")
  @ApiOperation(value = "Returns the list of LogMessage with a given workflow execution id and command/step index", response = LogMessage.class)
  public List<LogMessage> getLogMessages(
      @ApiParam(value = "Workflow execution ID") @PathParam("workflow_execution_id") Integer workflowExecutionId,
      @ApiParam(value = "Command/step index whose log messages are to be returned. The index starts with 0") @PathParam("command_index") Integer commandIndex,
      @ApiParam(value = "Command/step index whose log messages are to be returned from within the child workflow. The index starts with 0") @QueryParam("child_command_index") Integer childCommandIndex) {

    // Same role gate as the arguments endpoint, applied before the execution is loaded.
    checkAuthorizedUser();

    // Get the workflow execution
    WorkflowExecutionResult workflowExecutionResult = getMainWorkflowExecutionResult(workflowExecutionId);

    // Retrieves this command execution arguments and validates inputs
    com.soltevo.wfa.engine.monitoring.model.plan.CommandExecutionArguments executionArguments = getCommandExecutionArguments(commandIndex,
        workflowExecutionResult, false);

    // Determines to get log messages
    List<ExecutionLogMessage> executionLogMessages;

    // For child workflow execution
    if (executionArguments.getChildWorkflowExecutionResult() != null) {
      // The command index refers to a step that ran a child workflow, so logs are read from that
      // child's execution result.
      WorkflowExecutionResult childWorkflowExecutionResult = executionArguments
          .getChildWorkflowExecutionResult();

      // Child command specified
      if (childCommandIndex != null) {
        // The child index is bounds-checked against the child's own command list; the true flag
        // only makes the error text mention the child workflow.
        com.soltevo.wfa.engine.monitoring.model.plan.CommandExecutionArguments childExecutionArguments = getCommandExecutionArguments(
            childCommandIndex, childWorkflowExecutionResult, true);
        // Row and column come from the child step and are paired with the child result id, while
        // the job id stays the top-level execution id.
        executionLogMessages = executionInstanceDao.getMessagesByCommand(workflowExecutionId,
            childExecutionArguments.getRowNumber(), childExecutionArguments.getColumnNumber(),
            childWorkflowExecutionResult.getId());
      }
      // Child command not specified
      else {
        // With no child index, every message recorded for the child execution result under this
        // job is returned.
        executionLogMessages = executionInstanceDao.getMessagesByJobIdAndWorkflowExecutionResultId(
            workflowExecutionId, childWorkflowExecutionResult.getId());
      }
    }
    // For non child workflow execution. Throws an exception if child workflow execution index is
    // specified.
    else {
      // A child index only makes sense when the selected step ran a child workflow, so supplying
      // one here is rejected as invalid input.
      if (childCommandIndex != null) {
        throw new InvalidInputException(
            "You cannot specify a child command index for a command index that does not correspond to a child workflow execution step.");
      }

      // Plain step: messages are looked up by the step's row and column within the top-level
      // result.
      executionLogMessages = executionInstanceDao.getMessagesByCommand(workflowExecutionId,
          executionArguments.getRowNumber(), executionArguments.getColumnNumber(),
          workflowExecutionResult.getId());
    }

    // Conversion keeps the order returned by the DAO.
    return convertLogMessages(executionLogMessages);
  }

  /**
   * Retrieves the workflow execution result from given workflow execution ID
   */
  private WorkflowExecutionResult getMainWorkflowExecutionResult(int workflowExecutionId) {
    // The int parameter receives the unboxed Integer from the callers' path parameter.
    WorkflowExecutionResult workflowExecutionResult = workflowMonitoringDao
        .getWorkflowExecutionResult(workflowExecutionId);

    // A missing execution is reported as NoObjectFoundException naming the requested id.
    if (workflowExecutionResult == null) {
      throw new NoObjectFoundException("Workflow execution result with id '" + workflowExecutionId
          + "' not found.");
    }

    return workflowExecutionResult;
  }

  /**
   * Retrieves the command execution arguments object from given workflow execution result and index
   */
  private com.soltevo.wfa.engine.monitoring.model.plan.CommandExecutionArguments getCommandExecutionArguments(int commandIndex,
      WorkflowExecutionResult workflowExecutionResult, boolean isChild) {
    // Valid indexes run from 0 to size minus 1; with three executed commands, 0, 1 and 2 pass,
    // while -1 or 3 throw InvalidInputException.
    if (commandIndex < 0 || commandIndex >= workflowExecutionResult.getCommandExecutionArguments().size()) {
      throw new InvalidInputException("The specified command index '" + commandIndex
          + "' is beyond the list of commands executed for the " + (isChild ? "child " : "")
          + "workflow.");
    }

    // Returns the engine plan object at that position; the REST index is simply its position in
    // this list.
    return workflowExecutionResult.getCommandExecutionArguments().get(commandIndex);
  }

  /**
   * Converts list of ExecutionLogMessage to REST LogMessage instances
   */
  private List<LogMessage> convertLogMessages(List<ExecutionLogMessage> executionLogMessages) {

    // An empty input list yields an empty result.
    List<LogMessage> logMessages = new ArrayList<LogMessage>();

    for (ExecutionLogMessage executionLogMessage : executionLogMessages) {
      // Each message becomes a LogMessage built from its level's enum name, the getTime() value of
      // its date and its text, in input order.
      logMessages.add(new LogMessage(executionLogMessage.getLevel().name(), executionLogMessage
          .getDate().getTime(), executionLogMessage.getMessage()));
    }

    return logMessages;
  }

  /**
   * Retrieves the child workflow execution result from command index if specified
   */
  private WorkflowExecutionResult getActualWorkflowExecutionResult(
      WorkflowExecutionResult workflowExecutionResult, Integer commandIndex) {

    // Chooses the list of steps whose arguments are returned: the top-level one or one child
    // workflow's.
    WorkflowExecutionResult actualWorkflowExecutionResult;

    // When command index is not specified
    if (commandIndex == null) {
      // No index given, so the top-level result is used as is.
      actualWorkflowExecutionResult = workflowExecutionResult;
    }
    // When command index is specified
    else {
      // The index is validated against the top-level command list, with the non-child error
      // wording.
      com.soltevo.wfa.engine.monitoring.model.plan.CommandExecutionArguments commandExecutionArguments = getCommandExecutionArguments(
          commandIndex, workflowExecutionResult, false);

      // Pointing at a step that did not run a child workflow is an input error, not a fallback to
      // the top-level result.
      if (commandExecutionArguments.getChildWorkflowExecutionResult() == null) {
        throw new InvalidInputException("The command index '" + commandIndex
            + "' does not correspond to a child workflow execution step.");
      }

      // Only one level of nesting is followed here; the child's own child steps are not descended
      // into.
      actualWorkflowExecutionResult = commandExecutionArguments.getChildWorkflowExecutionResult();
    }

    return actualWorkflowExecutionResult;
  }

  /**
   * Converts list of command execution arguments to REST CommandExecutionArguments instances.<br>
   * Preserve the order of 'commandExecutionArgumentsEntityList'
   */
  private
      List<CommandExecutionArguments>
      convert(
          int workflowExecutionId,
          List<com.soltevo.wfa.engine.monitoring.model.plan.CommandExecutionArguments> commandExecutionArgumentsEntityList,
          WorkflowExecutionResult workflowExecutionResult,
          Map<String, CommandDefinition> commandDefinitionsByUuid) {

    // Built in the same order as the entity list, so position n in the result matches index n
    // accepted by getLogMessages.
    List<CommandExecutionArguments> result = new ArrayList<>();

    // Counts from 0 and advances once per entity, so it equals the entity's list position.
    int commandIndex = 0;

    // Do secure masking of secure command arguments
    WorkflowConverter.maskCommandExecutionArguments(commandExecutionArgumentsEntityList);

    // Runs after the masking call, so argument values read below come from the masked entity list.
    for (com.soltevo.wfa.engine.monitoring.model.plan.CommandExecutionArguments commandExecutionArgumentsDb : commandExecutionArgumentsEntityList) {

      // The UUID is the key for both the per-request cache and the commandDao lookup.
      String commandDefinitionUuid = commandExecutionArgumentsDb.getCommandDefinitionUuid();

      // Retrieve command definition for this command
      if (!commandDefinitionsByUuid.containsKey(commandDefinitionUuid)) {
        // On a cache miss, the DAO result is stored as returned, and later steps with the same
        // UUID reuse it.
        commandDefinitionsByUuid.put(commandDefinitionUuid,
            commandDao.getByUuid(commandDefinitionUuid));
      }
      // The definition provides the display name and the type used to build the type string.
      CommandDefinition commandDefinition = commandDefinitionsByUuid.get(commandDefinitionUuid);

      // Retrieve command argument value from overview
      String stringRepresentation = workflowExecutionResult.getOverview().getRows()
          .get(commandExecutionArgumentsDb.getRowNumber())
          .get(commandExecutionArgumentsDb.getCommandAlias());

      // The string representation is the overview cell found by this step's row number and alias.
      // The type string is the definition type's enum name with "_COMMAND" appended.
      CommandExecutionArguments executionArguments = new CommandExecutionArguments(
          commandExecutionArgumentsDb.getCommandDefinitionUuid(),
          commandDefinition.getName(),
          commandExecutionArgumentsDb.getCommandAlias(),
          stringRepresentation,
          commandDefinition.getType().name() + "_COMMAND");

      // Convert arguments map
      for (Map.Entry<String, String> i : commandExecutionArgumentsDb.getArguments().entrySet()) {
        // Each entry of the argument map becomes one KeyAndValuePair, in the map's iteration
        // order.
        executionArguments.getArguments().add(new KeyAndValuePair(i.getKey(), i.getValue()));
      }

      // Lets each item carry the ids that link-building expressions such as ${workflowExecutionId}
      // and ${commandIndex} refer to.
      executionArguments.setWorkflowExecutionId(workflowExecutionId);
      executionArguments.setCommandIndex(commandIndex);

      // Appended before the index advances, so the first item gets index 0.
      result.add(executionArguments);
      commandIndex++;
    }

    return result;
  }

  // Lists executions between optional epoch-second bounds. Operators and approvers are served from
  // the category DAO; everyone else is served from the tabular workflow DAO.
  @AddLinks
  @LinkResource(rel = "list", value = WorkflowExecutionRepresentation.class)
  @GET
  @ApiOperation(value = "Returns the list of WorkflowExecutionRepresentation", response = WorkflowExecutionRepresentation.class, hidden = true)
  @IgnoreApiStats
  public List<WorkflowExecutionRepresentation> getWorkflowExecutions(
      @ApiParam("Start Time in epoch format.") @QueryParam("fromDate") Long fromDate,
      @ApiParam("End Time in epoch format.") @QueryParam("toDate") Long toDate,
      @ApiParam("Result Limit.") @QueryParam("resultLimit") int resultLimit) {

    // Both bounds stay null when their parameter is missing, zero or negative, and null is what
    // the DAOs then receive.
    Date startTimeDate = null;
    Date endTimeDate = null;

    if (fromDate != null && fromDate > 0) {
      // Epoch seconds become milliseconds for Date; for example, 1,000,000 becomes 1,000,000,000
      // ms.
      startTimeDate = new Date(fromDate * 1000);
    }

    if (toDate != null && toDate > 0) {
      endTimeDate = new Date(toDate * 1000);
    }

    // The user's operator or approver status decides which DAO supplies the executions.
    User currentUser = usersDao.getCurrentUser();
    List<WorkflowExecutionRepresentation> workflowExecutionRepresentations;
    if (currentUser.isOperator() || currentUser.isApprover()) {
      // Operator and approver users get results from the category DAO with the same bounds and
      // limit.
      List<WorkflowExecution> workflowExecutions =
          categoryDao.getWorkflowExecutionsDataByCategory(startTimeDate, endTimeDate, resultLimit);

      // Each WorkflowExecution is mapped through a fresh representation's transform method,
      // keeping the stream order.
      workflowExecutionRepresentations =
          workflowExecutions.stream()
              .map(
                  workflowExecution -> new WorkflowExecutionRepresentation()
                      .transform(workflowExecution)).collect(Collectors.toList());
    } else {
      // All other roles get results from the tabular workflow DAO with the same arguments.
      List<WorkflowExecution> workflowExecutions =
          workflowDao.getWorkflowExecutionsData(startTimeDate, endTimeDate, resultLimit);

      // Same per-item mapping as the operator and approver branch.
      workflowExecutionRepresentations =
          workflowExecutions.stream()
              .map(
                  workflowExecution -> new WorkflowExecutionRepresentation()
                      .transform(workflowExecution)).collect(Collectors.toList());
    }

    return workflowExecutionRepresentations;
  }

  @AddLinks
  @LinkResource(rel = "list", value = WorkflowExecutionDetailsRepresentation.class)
  @GET
  @Path("/{workflow_execution_id}/detail")
  @ApiOperation(value = "Returns the list of WorkflowExecutionDetailsRepresentation", response = WorkflowExecutionDetailsRepresentation.class, hidden = true)
  @IgnoreApiStats
  public WorkflowExecutionDetailsRepresentation getWorkflowExecutionDetailRepresentation(
      @ApiParam("Execution id of the workflow") @PathParam("workflow_execution_id") int workflowExecutionId) {

    // Builds no data here; the detail representation comes entirely from the workflow REST
    // service.
    return workflowRestService.getWorkflowExecutionDetails(workflowExecutionId);
  }

  /*
   * Cancels the given workflow job
   */
  @AddLinks
  @LinkResource(value = String.class, rel = "cancel", pathParameters = "${workflow_execution_id}")
  @POST
  @Path("/{workflow_execution_id}/cancel")
  @ApiOperation(value = "Cancels the given job", response = String.class, hidden = true)
  @IgnoreApiStats
  public Response cancelWorkflowJob(
      @ApiParam("Execution id of the workflow") @PathParam("workflow_execution_id") int workflowExecutionId,
      @ApiParam("Comments.") KeyAndValuePair comment) {

    // Cancels a job by execution id after a role check and a job status check, passing along an
    // optional comment.
    User currentUser = usersDao.getCurrentUser();
    WorkflowExecution workflowExecution = workflowDao
        .getWorkflowExecutionByJobId(workflowExecutionId);

    // Guest, Backup and System users may not cancel; every other role passes this check.
    if (currentUser.getUserRoleType() == UserRoleType.Guest
        || currentUser.getUserRoleType() == UserRoleType.Backup
        || currentUser.getUserRoleType() == UserRoleType.System) {
      throw new UnauthorizedRestCallException(
          "Current logged in user does not have permission to perform this operation");
    }

    // Allow cancel only if job is in below states
    if (workflowExecution.status == JobStatus.SCHEDULED
        || workflowExecution.status == JobStatus.PENDING
        || workflowExecution.status == JobStatus.PLANNING
        || workflowExecution.status == JobStatus.PAUSED
        || workflowExecution.status == JobStatus.EXECUTING) {

      // Defaults to an empty string so the service gets a non-null comment when no body is sent.
      String commentMessage = "";
      if (comment != null) {
        commentMessage = comment.getValue();
      }
      // Reached only for SCHEDULED, PENDING, PLANNING, PAUSED or EXECUTING jobs.
      workflowRestService.cancelWorkflow(workflowExecutionId, commentMessage);
    } else {
      // Any other status, such as a finished job, is refused with the current status named in the
      // message.
      throw new InvalidRequestException("Can not cancel the job which is in "
          + workflowExecution.status + " status");
    }

    // Success returns a bare 200 with no entity.
    return Response.status(Response.Status.OK).build();
  }

  /*
   * Resume the given workflow job
   */
  @AddLinks
  @LinkResource(value = String.class, rel = "resume", pathParameters = "${workflow_execution_id}")
  @POST
  @Path("/{workflow_execution_id}/resume")
  @ApiOperation(value = "resume the given job", response = String.class, hidden = true)
  @IgnoreApiStats
  public Response resumeWorkflowJob(
      @ApiParam("Execution id of the workflow") @PathParam("workflow_execution_id") int workflowExecutionId,
      @ApiParam("Workflow input parameters. For this operation, 'scheduleId' field won't be used.") WorkflowInput jobInput) {

    // Resumes a job by execution id, using the same role denylist as cancel but a different set of
    // allowed statuses.
    User currentUser = usersDao.getCurrentUser();
    WorkflowExecution workflowExecution = workflowDao
        .getWorkflowExecutionByJobId(workflowExecutionId);

    // Guest, Backup and System users may not resume.
    if (currentUser.getUserRoleType() == UserRoleType.Guest
        || currentUser.getUserRoleType() == UserRoleType.Backup
        || currentUser.getUserRoleType() == UserRoleType.System) {
      throw new UnauthorizedRestCallException(
          "Current logged in user does not have permission to perform this operation");
    }

    // Allow resume opertaion on jobs in below state only
    if (workflowExecution.status == JobStatus.CANCELED || workflowExecution.status == JobStatus.FAILED
        || workflowExecution.status == JobStatus.OBSOLETE || workflowExecution.status == JobStatus.PAUSED
        || workflowExecution.status == JobStatus.SCHEDULED) {
      // Reached for CANCELED, FAILED, OBSOLETE, PAUSED or SCHEDULED jobs. Comments and execution
      // date come from the body when present and are null otherwise, and the last argument is
      // always true.
      workflowRestService.resumeWorkflow(workflowExecutionId,
          jobInput != null ? jobInput.getComments() : null,
          jobInput != null ? jobInput.getExecutionDateAndTime() : null, true);
    } else {
      // Other statuses are refused with the current status named in the message.
      throw new InvalidRequestException("Can not resume the job which is in "
          + workflowExecution.status + " status");
    }

    // Success returns a bare 200 with no entity.
    return Response.status(Response.Status.OK).build();
  }

  /**
   * Clears the reservation of failed command and all successive commands that did not get executed,
   * because of the failed command, in a workflow
   */
  @AddLinks
  @LinkResource(value = String.class, rel = "reservation", pathParameters = { "${workflow_execution_id}" })
  @DELETE
  @Path("/{workflow_execution_id}/reservation")
  @ApiOperation(value = "Clears the reservation of failed command and all successive commands that did not get executed, because of the failed command, in a workflow", response = String.class, hidden = true)
  @IgnoreApiStats
  public Response clearReservation(
      @ApiParam(value = "Execution Id of the Workflow") @PathParam("workflow_execution_id") Integer workflowExecutionId) {

    // Clearing is done entirely by the reservations facade, keyed by the execution id.
    reservationsFacade.removeReservationsForJobExecution(workflowExecutionId);
    return Response.status(Response.Status.OK).build();
  }

  /*
   * Checks whether current user has privileges to read the content/object being requested
   */
  private void checkAuthorizedUser() {
    // Allows only Admin, Approver, Architect and Operator users; any other role type fails the
    // check.
    User currentUser = usersDao.getCurrentUser();
    if (currentUser.getUserRoleType() != UserRoleType.Admin
        && currentUser.getUserRoleType() != UserRoleType.Approver
        && currentUser.getUserRoleType() != UserRoleType.Architect
        && currentUser.getUserRoleType() != UserRoleType.Operator) {
      // The message names the user so the rejected account shows in the error.
      throw new UnauthorizedRestCallException("User '" + currentUser.getName() + "' is not "
          + "authorized user to perform this operation.");
    }
  }

  // Handles the detail lookup, cancellation and resumption of executions.
  @EJB
  private WorkflowRestService workflowRestService;
  // Used by clearReservation to remove reservations held for an execution.
  @EJB
  private ServerReservationsFacade reservationsFacade;
  // Looks up executions by job id for cancel and resume, and lists executions for users who are
  // neither operators nor approvers.
  @EJB
  private TabularWorkflowDao workflowDao;

}
