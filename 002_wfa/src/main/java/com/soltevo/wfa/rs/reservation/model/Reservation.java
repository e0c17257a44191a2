/*
 * REST transfer model for one reservation, serialized as the XML element "reservation" and as JSON
 * with null fields omitted. transform builds a new instance from an engine reservation: the id and
 * workflow name are always copied, job fields only once a job execution exists, and command fields
 * only when a command definition exists. The primitive int ids default to 0 and are still
 * serialized, while unset Long and String fields stay null and drop out of the JSON.
 */
package com.soltevo.wfa.rs.reservation.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.soltevo.wfa.engine.reservations.ReservationsRunner;
import com.soltevo.wfa.utils.WorkflowStatusUtil;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@XmlRootElement(name = "reservation")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel("reservation")
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class Reservation {
    @XmlElement(name = "reservationId")
    private int reservationId;

    /**
     * Remains 0 when the reservation has no job execution.
     */
    @XmlElement(name = "jobId")
    private int jobId;

    @XmlElement(name = "workflowName")
    private String workflowName;

    @XmlElement(name = "executionTime")
    private Long executionTime;

    @XmlElement(name = "reservationTime")
    private Long reservationTime;

    @XmlElement(name = "commandName")
    private String commandName;

    @XmlElement(name = "reservationToString")
    private String reservationToString;

    @XmlElement(name = "workflowStatus")
    private String workflowStatus;

    /**
     * Holds "Yes" or "No" text rather than a boolean.
     */
    @XmlElement(name = "cacheUpdated")
    private String cacheUpdated;

    @XmlElement(name = "lastError")
    private String lastError;

    @XmlElement(name = "scheme")
    private String scheme;

    /**
     * If the workflow job execution has already been launched corresponding information is filled in.
     *
     * @param reservationEntity the engine reservation to convert
     * @param reservationsRunner used to evaluate the reservation's string representation
     * @return the converted reservation, or null if the entity is null
     */
    public Reservation transform(com.soltevo.wfa.engine.reservations.Reservation reservationEntity, ReservationsRunner reservationsRunner) {

        // The receiver's own fields are never read; the result is always this new object, or null.
        Reservation reservation = new Reservation();

        // A null entity yields null, so callers mapping lists can receive null entries.
        if (reservationEntity == null) {
            return null;
        }

        reservation.setReservationId(reservationEntity.getId());
        reservation.setWorkflowName(reservationEntity.getWorkflowName());

        // Without a job execution, jobId stays 0 and the times, status, string form, last error
        // and cacheUpdated stay null.
        if (reservationEntity.getWorkflowJobExecution() != null) {
            reservation.setJobId(reservationEntity.getWorkflowJobExecution().getId());
            reservation.setExecutionTime(reservationEntity.getWorkflowJobExecution().getNextPlannedExecution());
            // This chain requires the job configuration and its created value to be non-null
            // whenever an execution exists.
            reservation.setReservationTime(reservationEntity.getWorkflowJobExecution().getJobConfiguration().getCreated().getTime());

            // Status and phase are combined into one text by WorkflowStatusUtil, and only when a
            // status is present.
            if (reservationEntity.getWorkflowJobExecution().getStatus() != null) {
                reservation.setWorkflowStatus(WorkflowStatusUtil.calculateStatusString(reservationEntity.getWorkflowJobExecution().getStatus(),
                        reservationEntity.getWorkflowJobExecution().getPhase()));
            }

            // The runner evaluates the text from the command definition and parameters. That
            // definition is not null-checked here, unlike the check below.
            reservation.setReservationToString(reservationsRunner.evaluateReservationStringRepresentation(reservationEntity.getCommandDefinition(),
                    reservationEntity.getCommandParameters()));

            reservation.setLastError(reservationEntity.getLastErrorMessage());
            // For example, a verified reservation gives cacheUpdated "Yes" and an unverified one
            // gives "No".
            reservation.setCacheUpdated(reservationEntity.isVerified() ? "Yes" : "No");
        }

        // This runs whether or not a job execution exists, so even a reservation that has not been
        // launched can carry a command name and scheme.
        if (reservationEntity.getCommandDefinition() != null) {
            reservation.setCommandName(reservationEntity.getCommandDefinition().getName());
            reservation.setScheme(reservationEntity.getCommandDefinition().getSchemeNames());
        }

        return reservation;
    }
}
