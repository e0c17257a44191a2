package com.soltevo.wfa.ui;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;
import org.w3c.dom.Document;

@Local
@RemoteDestination
public interface ServerReservationsFacade {

    /**
     * Reservations are listed up to a result limit and removed singly or per job execution.
     */
    Document getAllReservations(int resultLimit);

    void removeReservation(int reservationId);

    void removeReservationsForJobExecution(int jobExecutionId);
}
