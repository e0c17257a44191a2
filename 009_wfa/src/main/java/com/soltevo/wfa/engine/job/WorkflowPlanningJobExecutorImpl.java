/*
 * Builds workflow execution plans through the planner, either for a queued job execution, where
 * the result is persisted, or for a workflow and user inputs given directly, where the result is
 * returned without being added as an execution result. Whether reservations are considered while
 * planning depends on both the global reservations configuration and the workflow's own flag. In
 * the job path, reservations are created under a global write lock. Current commands are then
 * initialized, user inputs masked, and reservation IDs attached to command arguments in plan order
 * before the result is stored.
 */
package com.soltevo.wfa.engine.job;

import com.soltevo.wfa.command.execution.CommandExecutionException;
import com.soltevo.wfa.common.persistence.AcquisitionReservationLocker;
import com.soltevo.wfa.common.stats.MethodInvocationStatsInterceptor;
import com.soltevo.wfa.common.stats.MethodInvocationTimer;
import com.soltevo.wfa.engine.exec.TabularWorkflowExecutionPlanner;
import com.soltevo.wfa.engine.exec.TabularWorkflowUserInputHandler;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.engine.monitoring.model.plan.CommandExecutionArguments;
import com.soltevo.wfa.engine.reservations.Reservation;
import com.soltevo.wfa.engine.reservations.ReservationsDao;
import com.soltevo.wfa.engine.reservations.ReservationsRunner;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelector;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.job.backend.JobsDao;
import com.soltevo.wfa.job.model.JobStatus;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;

/**
 * EJB for running portions of the workflow planning job. The main caller for
 * this class is {@link WorkflowPlanningJobExecutorMDB} which processes the
 * queue of jobs for this planning task.
 */
@Stateless
public class WorkflowPlanningJobExecutorImpl implements WorkflowPlanningJobExecutor {

    @EJB
    private TabularWorkflowExecutionPlanner planner;
    @EJB
    private WorkflowMonitoringDao workflowMonitoringDao;
    @EJB
    private JobsDao jobsDao;
    @EJB
    private ReservationsDao reservationsDao;
    @EJB
    private ReservationsRunner reservationsRunner;
    @EJB
    private TabularWorkflowDao workflowDao;


    /**
     * Triggers generation and persisting workflow execution plan for a specific job.
     *
     * @param workflowExecutionId
     */
    @Override
    @Interceptors(value = { MethodInvocationStatsInterceptor.class })
    public void plan(int workflowExecutionId) {
        // Both casts assume the stored execution is a WorkflowJobExecution whose configuration is
        // a WorkflowJob; any other type throws ClassCastException here.
        WorkflowJobExecution workflowJobExecution = (WorkflowJobExecution)jobsDao.getJobExecutionById(workflowExecutionId);
        WorkflowJob workflowJob = (WorkflowJob) workflowJobExecution.getJobConfiguration();
        TabularWorkflow workflow = workflowDao.getById(workflowJob.getWorkflowId());

        boolean runReservations = reservationsDao.getConfiguration().isEnable() && workflow.isConsiderReservedElements();
        WorkflowExecutionResult workflowExecutionResult = planner.buildExecutionPlan(workflow, workflowJob.getUserInputs(), runReservations, 120);
        // Both values are set before the failure check, so a failed result saved below still
        // records whether reservations were considered and which execution it belongs to.
        workflowMonitoringDao.setPlannedConsideringReservations(workflowExecutionResult, runReservations);
        workflowMonitoringDao.setWorkflowExecutionIdInResult(workflowExecutionId, workflowExecutionResult);

        //if planning failed we mask any user inputs and save workflow execution
        //and throw an exception
        if (workflowExecutionResult.getWorkflowExecutionStatus().getStatus() == JobStatus.FAILED) {
            // User inputs are masked before the failed result is saved, so no stored result keeps
            // the unmasked values; the exception then reaches the calling MDB.
            maskUserInputsInExecutionArguments(workflow, workflowExecutionResult);
            workflowMonitoringDao.addWorkflowExecutionResult(workflowExecutionResult);
            throw new CommandExecutionException(workflowExecutionResult.getWorkflowExecutionStatus().getErrorMessage());
        }

        //if enable get the ids of all reserved elements and persist the reservations
        if (reservationsDao.getConfiguration().isEnable()) {
            // One timer measures lock waiting and the critical section separately, under the two
            // labels passed to stop.
            MethodInvocationTimer timer = new MethodInvocationTimer().start();
            AcquisitionReservationLocker.tryWriteLock(30);
            timer.stop(true, "tryWriteLock");
            timer.start();
            try {
                // Reservations are built and saved while the write lock is held, and the finally
                // block releases it even if creation or saving throws.
                reservationsDao.saveReservations(reservationsRunner.createNewReservations(workflowJobExecution, workflowExecutionResult));
            } finally {
                AcquisitionReservationLocker.releaseWriteLock();
            }
            timer.stop(true, "Critical Section");
        }

        // initialize current command for all commands in workflow execution
        workflowMonitoringDao.initializeCurrentCommandInWorkflowExecutionStatus(workflowExecutionResult);

        // This order matters: associating reservation IDs reads back the reservations saved above
        // by execution ID, so it must follow saveReservations, and the result is stored only after
        // masking and association.
        maskUserInputsInExecutionArguments(workflow, workflowExecutionResult);
        associateCommandExecutionArgumentsWithReservationId(workflowExecutionResult);
        workflowMonitoringDao.addWorkflowExecutionResult(workflowExecutionResult);
    }

    @Override
    public WorkflowExecutionResult plan(TabularWorkflow workflow, Map<String, String> userInputs) {
        // Private finders get names before planning, and this path has no failure check, so a
        // failed status is returned to the caller as is.
        generatePrivateFinderNames(workflow);
        boolean runReservations = reservationsDao.getConfiguration().isEnable() && workflow.isConsiderReservedElements();
        WorkflowExecutionResult workflowExecutionResult = planner.buildExecutionPlan(workflow, userInputs, runReservations, 50);
        maskUserInputsInExecutionArguments(workflow, workflowExecutionResult);
        workflowMonitoringDao.setPlannedConsideringReservations(workflowExecutionResult, runReservations);
        return workflowExecutionResult;
    }

    /**
     * Generates names for private finders.
     * @param workflow 
     */
    private void generatePrivateFinderNames(TabularWorkflow workflow) {
        // Only selectors not yet saved (ID 0) with a private finder are touched. Their finder gets
        // a random UUID name when the finder is unsaved or has a null or empty name. For example,
        // a finder with ID 7 and name "" is renamed, while ID 7 named "x" keeps its name.
        for (ResourceSelector resourceSelector : workflowDao.getAllWorkflowResourceSelectors(workflow)) {
            if (resourceSelector.getFinder() != null && resourceSelector.getFinder().isPrivateFinder() && resourceSelector.getId() == 0) {
                Finder finder = resourceSelector.getFinder();
                if(finder.getId() == 0 || ! (finder.getName() != null && !finder.getName().isEmpty())) {
                    finder.setName(UUID.randomUUID().toString());
                }
            }
        }
    }

    /**
     * Finds all {@link CommandExecutionArguments} objects that have corresponding reservations
     * and store the reservation ID's in such objects. Not all commands have reservations.
     *
     * @param workflowExecutionResult
     */
    private void associateCommandExecutionArgumentsWithReservationId(WorkflowExecutionResult workflowExecutionResult) {
        // Reservations are matched to commands by position, so the order of this list decides
        // which command receives which ID.
        List<Reservation> reservations = reservationsDao.getReservations(workflowExecutionResult.getWorkflowExecutionId());

        // not all commands have reservations
        if (reservations.size() == 0){
            return;
        }

        updateReservationId(workflowExecutionResult, 0, reservations);
    }

    /**
     * Recursive helper method for {@link WorkflowPlanningJobExecutorImpl#associateCommandExecutionArgumentsWithReservationId}
     * @param workflowExecutionResult
     * @param reservationIndex
     * @param reservations
     * @return reservation index
     */
    private int updateReservationId(WorkflowExecutionResult workflowExecutionResult, int reservationIndex, List<Reservation> reservations) {
        // This is a depth-first walk that returns the next unused index so the caller carries on
        // from it. Each command whose definition has a reservation takes the next reservation, and
        // then its child result is walked before its next sibling. For example, with commands A
        // (reserving), B (not reserving, child C reserving) and D (reserving) and reservations r0,
        // r1, r2, A gets r0, C gets r1 and D gets r2.
        if (reservationIndex >= reservations.size()) {
            return reservationIndex;
        }

        for (CommandExecutionArguments commandExecutionArguments : workflowExecutionResult.getCommandExecutionArguments()) {
            // Once the list is used up, the remaining commands keep no reservation ID.
            if (reservationIndex >= reservations.size()) {
                return reservationIndex;
            }

            String commandUUID = commandExecutionArguments.getCommandDefinitionUuid();

            // Whether a command takes a reservation is decided by its command definition UUID, not
            // by the reservation's contents.
            if (reservationsDao.isReservationDefinedForCommand(commandUUID)) {
                commandExecutionArguments.setReservationId(reservations.get(reservationIndex).getId());
                reservationIndex++;
            }

            //in case there IS a child workflow execution result
            if (commandExecutionArguments.getChildWorkflowExecutionResult() != null) {
                reservationIndex = updateReservationId(commandExecutionArguments.getChildWorkflowExecutionResult(), reservationIndex, reservations);
            }
        }

        return reservationIndex;
    }

    @Override
    public void validateUserInputs(TabularWorkflow workflow, Map<String, String> userInputs) {
        boolean runReservations = reservationsDao.getConfiguration().isEnable() && workflow.isConsiderReservedElements();
        // Validation uses the same reservations rule and the same last argument as the direct plan
        // method.
        planner.validateUserInputs(workflow, userInputs, runReservations, 50);
    }

    @Override
    public void maskUserInputsInExecutionArguments(TabularWorkflow workflow, WorkflowExecutionResult workflowExecutionResult) {
        TabularWorkflowUserInputHandler.maskUserInputsInExecutionArguments(workflow, workflowExecutionResult, workflowDao);
    }
}
