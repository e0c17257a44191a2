/*
 * Local persistence contract for reservations and their configuration, covering queries by
 * verification state, workflow execution or command, saving and removal, and status-based purging.
 */
package com.soltevo.wfa.engine.reservations;

import com.soltevo.wfa.job.model.JobStatus;

import java.util.List;

import javax.ejb.Local;

@Local
public interface ReservationsDao {

	List<Reservation> getPendingReservations();
    List<Reservation> getExecutedAndExecutingWorkflowsReservations();

	void saveReservations(List<Reservation> input);
	
	List<Reservation> getAllReservations(int resultLimit);
	
	List<Reservation> getReservations(int workflowJobId);

	void saveConfiguration(ReservationConfiguration input);
	ReservationConfiguration getConfiguration();
	
	void removeReservation(int reservationId);

	/**
	 * The ttl is in milliseconds, as passed from the configuration's conversion methods by the
	 * retention service.
	 */
	void purgeObsoleteReservationsByJobStatusAndTTL(JobStatus jobStatus, long ttl);
	void removeWorkflowReservations(int workflowJobExecutionId);
    void removeWorkflowReservationsForFailedCommands(int workflowJobExecutionId);

	int getPendingReservationsCount();
	boolean isReservationDefinedForCommand(String commandUuid);
}
