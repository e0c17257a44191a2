/*
 * Exposes a REST API for recurring cron schedules and for their associations with workflows, which
 * this API calls schedule instances. Schedule data is read and written through
 * ScheduleAssociationDao, and TabularWorkflowDao is used only to turn workflow ids into UUIDs.
 * Each endpoint that targets one record looks it up by id first and throws InvalidRequestException
 * if it is absent, before it validates or changes anything. Create, edit, suspend and resume then
 * re-read the record from the DAO, so the response shows what was stored rather than what the
 * client sent. The RESTEasy link annotations attach hypermedia links with the named rel values to
 * returned Schedule, ScheduleInstance and JobRepresentation objects.
 */
package com.soltevo.wfa.rs.schedule;

import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.engine.workflow.WorkflowHeader;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.job.backend.ScheduleAssociationDao;
import com.soltevo.wfa.job.model.CronJobSchedule;
import com.soltevo.wfa.job.model.ScheduleAssociation;
import com.soltevo.wfa.job.model.ScheduleAssociationStatus;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.schedule.model.Schedule;
import com.soltevo.wfa.rs.schedule.model.ScheduleInstance;
import com.soltevo.wfa.rs.workflow.model.JobRepresentation;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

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
import javax.ws.rs.core.Response;

import org.jboss.resteasy.links.AddLinks;
import org.jboss.resteasy.links.LinkResource;
import org.jboss.resteasy.links.LinkResources;

/**
 * Served under /schedules; each endpoint produces and consumes XML or JSON, and the request
 * headers pick the format.
 */
@Api(
        value = "ScheduleResource",
        tags = "Execution:Schedules",
        description = "Operations about recurring schedules."
)
@Path("/schedules")
@Produces({
        "application/xml",
        "application/json"
})
@Consumes({
        "application/xml",
        "application/json"
})
public class ScheduleResource {
    // Every endpoint dereferences this DAO without a null check, so it must be injected before any
    // request is handled.
    @EJB
    private ScheduleAssociationDao scheduleAssociationDao;
    // Used only to resolve a workflow id to its UUID, either for a single instance or for the
    // whole table in getWorkflowIdToUUIDMap.
    @EJB
    private TabularWorkflowDao tabularWorkflowDao;

    // Passes the new instance to SessionUtil.injectDependencies so the two @EJB fields can be
    // filled in as the object is built.
    public ScheduleResource() {
        SessionUtil.injectDependencies(this);
    }

    // Lists every schedule with its usage count and last-update metadata; with N schedules this
    // makes one list query plus N count queries.
    @AddLinks
    @LinkResource(
            rel = "list",
            value = Schedule.class
    )
    @GET
    @ApiOperation(
            value = "Returns the list of schedules on the system.",
            notes = "Response contains the list of schedules on the system.",
            response = Schedule.class
    )
    public List<Schedule> getAllSchedules() {
        List<Schedule> result = new LinkedList<Schedule>();
        List<CronJobSchedule> cronSchedulesFromDao = scheduleAssociationDao.getAllCronSchedules();

        for (CronJobSchedule cronJobScheduleFromDao : cronSchedulesFromDao) {
            Schedule schedule = new Schedule(cronJobScheduleFromDao);
            // Counts the associations that reference this schedule, which shows how many workflow
            // instances depend on it.
            schedule.setAssociationCount(scheduleAssociationDao.countAssociationsUsingSchedule(cronJobScheduleFromDao.getId()));
            // getUpdatedOn() must be non-null, because getTime() is called on it directly; the
            // result is epoch milliseconds.
            schedule.setUpdatedAt(cronJobScheduleFromDao.getUpdatedOn().getTime());
            schedule.setUpdatedBy(cronJobScheduleFromDao.getUpdatedBy());

            result.add(schedule);
        }

        return result;
    }


    @AddLinks
    @LinkResource(
            rel = "self",
            value = Schedule.class,
            pathParameters = {"${id}"}
    )
    @GET
    @Path("/{schedule_id}")
    @ApiOperation(
            value = "Returns the schedule for the given id.",
            notes = "Response contains the schedule for the given id.",
            response = Schedule.class
    )
    public Schedule getSchedule(
            @ApiParam(value = "Id of the schedule")
            @PathParam("schedule_id")
            Integer scheduleId) {
        // Unlike the list, this view builds the Schedule from the stored record alone and does not
        // fill in the association count or update metadata.
        CronJobSchedule cronJobScheduleFromDb = scheduleAssociationDao.getScheduleById(scheduleId);

        if (cronJobScheduleFromDb == null) {
            throw new InvalidRequestException("No schedule by Id '" + scheduleId + "' exists.");
        }

        return new Schedule(cronJobScheduleFromDb);
    }


    @AddLinks
    @LinkResource(
            rel = "add",
            value = Schedule.class
    )
    @POST
    @ApiOperation(
            value = "Create a schedule on the system.",
            notes = "Returns the schedule object that was just created.",
            response = Schedule.class,
            code = HttpURLConnection.HTTP_CREATED
    )
    public Response createSchedule(
            @ApiParam(value = "Schedule object to be created." +
                    "<br><br>Mandatory parameters are: name, minutes, hours, daysOfMonth and daysOfWeek.")
            Schedule schedule) {
        // A null id and an id of 0 both mean "new"; any other value, for example 5, is rejected,
        // so create cannot overwrite an existing schedule.
        if (schedule.getId() != null && schedule.getId() != 0) {
            throw new InvalidInputException("Id should be 0 when creating a new schedule.");
        }

        // Name is checked here because validate() is also used by editSchedule, where the name is
        // optional.
        if (schedule.getName() == null) {
            throw new InvalidInputException("Name should be specified when creating a new schedule.");
        }

        // Validation runs before toDb(), so a body that fails it never reaches the DAO.
        schedule.validate();
        CronJobSchedule cronJobScheduleToDb = schedule.toDb();

        // The id returned by the save is used to re-read the row, so the response carries values
        // assigned during the save and not just the echoed input.
        int newId = scheduleAssociationDao.saveCronSchedule(cronJobScheduleToDb);
        CronJobSchedule cronJobScheduleFromDb = scheduleAssociationDao.getScheduleById(newId);

        // Answers 201 Created with the stored schedule as the body.
        return Response.status(Response.Status.CREATED).entity(new Schedule(cronJobScheduleFromDb)).build();
    }


    @AddLinks
    @LinkResource(
            rel = "edit",
            value = Schedule.class,
            pathParameters = {"${id}"}
    )
    @PUT
    @Path("/{schedule_id}")
    @ApiOperation(
            value = "Modifies the specific schedule on the system.",
            notes = "Returns the schedule object that was just modified.",
            response = Schedule.class
    )
    public Response editSchedule(
            @ApiParam(value = "Id of the schedule to be modified.")
            @PathParam("schedule_id")
            Integer scheduleId,
            @ApiParam(value = "Schedule object with the modifications." +
                    "<br><br>Mandatory parameters are: minutes, hours, daysOfMonth and daysOfWeek.")
            Schedule schedule) {
        // The existence check comes before validation, so an unknown id fails with
        // InvalidRequestException even if the body is also invalid.
        CronJobSchedule cronJobScheduleFromDb = scheduleAssociationDao.getScheduleById(scheduleId);

        if (cronJobScheduleFromDb == null) {
            throw new InvalidRequestException("No schedule by Id '" + scheduleId + "' exists.");
        }

        schedule.validate();
        CronJobSchedule cronJobScheduleToDb = schedule.toDb();
        // The id in the path always wins over any id in the body, so a body cannot redirect the
        // update to another schedule.
        cronJobScheduleToDb.setId(scheduleId);
        // Name and description act as a partial update: when null in the body, the stored values
        // are kept. For example, a null name with a stored name "nightly" saves "nightly". The
        // cron fields are always taken from the body.
        if (schedule.getName() == null)
            cronJobScheduleToDb.setScheduleName(cronJobScheduleFromDb.getScheduleName());
        if (schedule.getDescription() == null)
            cronJobScheduleToDb.setDescription(cronJobScheduleFromDb.getDescription());

        // Same save call as create, but here the id has been set to scheduleId.
        scheduleAssociationDao.saveCronSchedule(cronJobScheduleToDb);

        // Re-reads after saving so the response shows the merged, stored result.
        cronJobScheduleFromDb = scheduleAssociationDao.getScheduleById(scheduleId);

        return Response.status(Response.Status.OK).entity(new Schedule(cronJobScheduleFromDb)).build();
    }


    @AddLinks
    @LinkResource(
            rel = "remove",
            value = Schedule.class,
            pathParameters = {"${id}"}
    )
    @DELETE
    @Path("/{schedule_id}")
    @ApiOperation(
            value = "Removes the schedule object specified by the given id."
    )
    public void removeSchedule(
            @ApiParam(value = "Id of the schedule")
            @PathParam("schedule_id")
            Integer scheduleId
    ) {
        // The existence check gives a clear error for unknown ids instead of passing them straight
        // to removeCronSchedule.
        CronJobSchedule cronJobScheduleFromDb = scheduleAssociationDao.getScheduleById(scheduleId);

        if (cronJobScheduleFromDb == null) {
            throw new InvalidRequestException("No schedule by Id '" + scheduleId + "' exists.");
        }

        scheduleAssociationDao.removeCronSchedule(scheduleId);
    }


    @AddLinks
    @LinkResource(
            rel = "list",
            value = ScheduleInstance.class
    )
    @GET
    @ApiOperation(
            value = "Returns the list of existing recurring schedules that are associated with workflow.",
            notes = "Response contains the list of schedule instances on the system.",
            response = ScheduleInstance.class
    )
    @Path("/instances")
    public List<ScheduleInstance> getAllScheduleInstances(
            @ApiParam(value = "Filter the schedule instances by given schedule id.")
            @QueryParam("schedule_id")
            Integer scheduleId) {
        // Without the schedule_id query parameter every association is listed; with it, only
        // associations that use that schedule.
        List<ScheduleAssociation> scheduleAssociationList;
        if (scheduleId == null) {
            scheduleAssociationList = scheduleAssociationDao.getAllAssociations();
        } else {
            scheduleAssociationList = scheduleAssociationDao.getAllAssociationsByScheduleId(scheduleId);
        }

        // Both lookup maps are built once, from all workflow headers and all schedules, whether or
        // not a filter is given. This replaces a lookup per row with two bulk queries. An id
        // missing from a map yields null, which is passed to the ScheduleInstance constructor as
        // is.
        Map<Integer, String> workflowIdToUUIDMap = getWorkflowIdToUUIDMap();
        Map<Integer, String> scheduleIdToNameMap = getScheduleIdToNameMap();

        List<ScheduleInstance> result = new LinkedList<ScheduleInstance>();

        for (ScheduleAssociation scheduleAssociation : scheduleAssociationList) {
            // Each association is joined to its schedule's name and its workflow's UUID through
            // the maps built above.
            ScheduleInstance scheduleInstance = new ScheduleInstance(scheduleAssociation,
                    scheduleIdToNameMap.get(scheduleAssociation.getScheduleInfo().getId()),
                    workflowIdToUUIDMap.get(scheduleAssociation.getWorkflowId()));
            scheduleInstance.setUpdatedBy(scheduleAssociation.getUpdatedBy());
            // getUpdatedOn() must be non-null here too, since getTime() is called on it directly.
            scheduleInstance.setUpdatedAt(scheduleAssociation.getUpdatedOn().getTime());
            // nextExecutionTime is read as epoch milliseconds, and Date.toString formats it in the
            // server's default time zone in the form "EEE MMM dd HH:mm:ss zzz yyyy".
            scheduleInstance.setNextExecutionAt(new Date(scheduleAssociation.getScheduleInfo().getNextExecutionTime()).toString());

            result.add(scheduleInstance);
        }

        return result;
    }


    @AddLinks
    @LinkResources({
            @LinkResource(
                    rel = "self",
                    value = ScheduleInstance.class,
                    pathParameters = {"${id}"}
            ),
            @LinkResource(
                    rel = "schedule-instance",
                    value = JobRepresentation.class,
                    constraint = "${jobStatus.scheduleInstanceId != null}",
                    pathParameters = {"${jobStatus.scheduleInstanceId}"}
            )
    })
    @GET
    @ApiOperation(
            value = "Returns the specific recurring schedule that is associated with workflow.",
            notes = "Response contains the specific recurring schedule association.",
            response = ScheduleInstance.class
    )
    @Path("/instances/{instance_id}")
    public ScheduleInstance getScheduleInstance(
            @ApiParam(value = "Id of the schedule instance.")
            @PathParam("instance_id")
            Integer instanceId) {
        // Unlike the list, this resolves the name and UUID by direct lookup and does not set
        // updatedBy, updatedAt or nextExecutionAt.
        ScheduleAssociation scheduleAssociation = scheduleAssociationDao.getScheduleAssociationById(instanceId);

        if (scheduleAssociation == null) {
            throw new InvalidRequestException("No schedule instance by Id '" + instanceId + "' exists.");
        }

        // The workflow header and the schedule must both exist, because their getters are called
        // on the results with no null check.
        WorkflowHeader workflowHeader = tabularWorkflowDao.getWorkflowHeaderById(scheduleAssociation.getWorkflowId());
        CronJobSchedule cronJobSchedule = scheduleAssociationDao.getScheduleById(scheduleAssociation.getScheduleInfo().getId());

        return new ScheduleInstance(scheduleAssociation, cronJobSchedule.getScheduleName(),
                workflowHeader.getUuid());
    }


    @AddLinks
    @LinkResources({
            @LinkResource(
                    rel = "remove",
                    value = ScheduleInstance.class,
                    pathParameters = {"${id}"}
            ),
            @LinkResource(
                    rel = "schedule-remove",
                    value = JobRepresentation.class,
                    constraint = "${jobStatus.scheduleInstanceId != null}",
                    pathParameters = {"${jobStatus.scheduleInstanceId}"}
            )
    })
    @DELETE
    @Path("/instances/{instance_id}")
    @ApiOperation(
            value = "Removes the schedule instance specified by the given id."
    )
    public void removeScheduleInstance(
            @ApiParam(value = "Id of the schedule instance")
            @PathParam("instance_id")
            Integer instanceId
    ) {
        // Looking the association up first turns an unknown id into InvalidRequestException before
        // anything is removed.
        ScheduleAssociation scheduleAssociation = scheduleAssociationDao.getScheduleAssociationById(instanceId);

        if (scheduleAssociation == null) {
            throw new InvalidRequestException("No schedule instance by Id '" + instanceId + "' exists.");
        }

        // Removes by the id of the loaded association, which matches instanceId because the lookup
        // used that id.
        scheduleAssociationDao.removeScheduleAssociation(scheduleAssociation.getId());
    }


    @AddLinks
    @LinkResources({
            @LinkResource(
                    rel = "suspend",
                    value = ScheduleInstance.class,
                    pathParameters = {"${id}"}
            ),
            @LinkResource(
                    rel = "schedule-suspend",
                    value = JobRepresentation.class,
                    constraint = "${jobStatus.scheduleInstanceId != null}",
                    pathParameters = {"${jobStatus.scheduleInstanceId}"}
            )
    })
    @POST
    @ApiOperation(
            value = "Suspend the executions for the given schedule instance.",
            notes = "Response contains the schedule instance after modification.",
            response = ScheduleInstance.class
    )
    @Path("/instances/{instance_id}/suspend")
    public Response suspendScheduleInstance(
            @ApiParam(value = "Id of the schedule instance")
            @PathParam("instance_id")
            Integer instanceId,
            ScheduleInstance scheduleInstance) {
        // The instance state comes only from the stored association; the status change is decided
        // by the server.
        ScheduleAssociation scheduleAssociationFromDb = scheduleAssociationDao.getScheduleAssociationById(instanceId);

        if (scheduleAssociationFromDb == null) {
            throw new InvalidRequestException("No schedule instance by Id '" + instanceId + "' exists.");
        }

        // Only an instance that is already SUSPENDED is rejected; any other status goes on to be
        // suspended.
        if (scheduleAssociationFromDb.getStatus() == ScheduleAssociationStatus.SUSPENDED) {
            throw new InvalidInputException("The specified schedule instance is already in suspended state.");
        }

        scheduleAssociationDao.suspendScheduleAssociation(scheduleAssociationFromDb.getId());
        // Re-reads after suspending so the returned instance shows the new status.
        scheduleAssociationFromDb = scheduleAssociationDao.getScheduleAssociationById(instanceId);

        // Same name and UUID resolution as getScheduleInstance, with the same need for both
        // records to exist.
        WorkflowHeader workflowHeader = tabularWorkflowDao.getWorkflowHeaderById(scheduleAssociationFromDb.getWorkflowId());
        CronJobSchedule cronJobSchedule = scheduleAssociationDao.getScheduleById(scheduleAssociationFromDb.getScheduleInfo().getId());

        return Response.status(Response.Status.OK).entity(new ScheduleInstance(scheduleAssociationFromDb, cronJobSchedule.getScheduleName(),
                workflowHeader.getUuid())).build();
    }


    @AddLinks
    @LinkResources({
            @LinkResource(
                    rel = "resume",
                    value = ScheduleInstance.class,
                    pathParameters = {"${id}"}
            ),
            @LinkResource(
                    rel = "schedule-resume",
                    value = JobRepresentation.class,
                    constraint = "${jobStatus.scheduleInstanceId != null}",
                    pathParameters = {"${jobStatus.scheduleInstanceId}"}
            )
    })
    @POST
    @ApiOperation(
            value = "Resume the executions for the given schedule instance.",
            notes = "Response contains the schedule instance after modification.",
            response = ScheduleInstance.class
    )
    @Path("/instances/{instance_id}/resume")
    public Response resumeScheduleInstance(
            @ApiParam(value = "Id of the schedule instance")
            @PathParam("instance_id")
            Integer instanceId,
            ScheduleInstance scheduleInstance) {
        // Mirrors suspendScheduleInstance, with the status check reversed.
        ScheduleAssociation scheduleAssociationFromDb = scheduleAssociationDao.getScheduleAssociationById(instanceId);

        if (scheduleAssociationFromDb == null) {
            throw new InvalidRequestException("No schedule instance by Id '" + instanceId + "' exists.");
        }

        // Only an instance that is already ACTIVE is rejected; any other status, SUSPENDED
        // included, is resumed.
        if (scheduleAssociationFromDb.getStatus() == ScheduleAssociationStatus.ACTIVE) {
            throw new InvalidInputException("The specified schedule instance is already in active state.");
        }

        scheduleAssociationDao.resumeScheduleAssociation(scheduleAssociationFromDb.getId());
        // Re-reads after resuming so the response shows the updated status.
        scheduleAssociationFromDb = scheduleAssociationDao.getScheduleAssociationById(instanceId);

        WorkflowHeader workflowHeader = tabularWorkflowDao.getWorkflowHeaderById(scheduleAssociationFromDb.getWorkflowId());
        CronJobSchedule cronJobSchedule = scheduleAssociationDao.getScheduleById(scheduleAssociationFromDb.getScheduleInfo().getId());

        return Response.status(Response.Status.OK).entity(new ScheduleInstance(scheduleAssociationFromDb, cronJobSchedule.getScheduleName(),
                workflowHeader.getUuid())).build();
    }


    // Builds a workflow id to UUID map from every workflow header. If two headers share an id, the
    // later one in the list wins.
    Map<Integer, String> getWorkflowIdToUUIDMap() {
        Map<Integer, String> result = new HashMap<Integer, String>();
        List<WorkflowHeader> workflowHeaders = tabularWorkflowDao.getAllWorkflowHeaders();
        for (WorkflowHeader workflowHeader : workflowHeaders) {
            result.put(workflowHeader.getId(), workflowHeader.getUuid());
        }

        return result;
    }

    // Builds a schedule id to name map from every cron schedule. If two schedules share an id, the
    // later one in the list wins.
    Map<Integer, String> getScheduleIdToNameMap() {
        Map<Integer, String> result = new HashMap<Integer, String>();
        List<CronJobSchedule> cronSchedules = scheduleAssociationDao.getAllCronSchedules();
        for (CronJobSchedule cronSchedule : cronSchedules) {
            result.put(cronSchedule.getId(), cronSchedule.getScheduleName());
        }

        return result;
    }
}
