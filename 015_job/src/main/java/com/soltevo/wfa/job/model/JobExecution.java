/*
 * Persisted record of one planned or running execution of a JobConfiguration. Its lifecycle is
 * driven mostly by the named JPQL updates declared here, not by setters. Each update checks the
 * current status in its WHERE clause, so the affected-row count shows whether the step took place.
 * SCHEDULED goes to PENDING, PENDING to PLANNING or EXECUTING (stamping startTime), and those on
 * to final states that stamp endTime. getPostExecutionStatus and getExecutingStatus return fixed
 * statuses that a subclass can override.
 */
package com.soltevo.wfa.job.model;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/**
 * Each query is looked up by the string constant below, so a name here and its constant must match
 * exactly.
 */
@NamedQueries({
        // Bulk JPQL deletes skip entity callbacks and cascades, and they leave already loaded
        // instances in the persistence context unchanged.
        @NamedQuery(name = JobExecution.DELETE_EXECUTIONS_FOR_CONFIGURATION,
                query = "DELETE FROM JobExecution AS je " +
                        "WHERE je.jobConfiguration = :jobConfiguration"),
        @NamedQuery(name = JobExecution.GET_ALL_NON_FINAL_STATE,
                query = "SELECT je FROM JobExecution AS je " +
                        "WHERE je.status IN ('PENDING', 'PLANNING', 'EXECUTING', 'ABORTING')"),
        @NamedQuery(name = JobExecution.GET_ALL_PAUSED_JOB,
                query = "SELECT je FROM JobExecution AS je " +
                        "WHERE je.status = 'PAUSED'"),
        @NamedQuery(name = JobExecution.UPDATE_STATUS_TO_PENDING,
                query = "UPDATE JobExecution AS je " +
                        "SET je.status = 'PENDING' " +
                        "WHERE je.id = :jobExecutionId AND je.status = 'SCHEDULED'"),
        @NamedQuery(name = JobExecution.UPDATE_STATUS_TO_ABORTING,
                query = "UPDATE JobExecution AS je " +
                        "SET je.status = 'ABORTING' " +
                        "WHERE je.id = :jobExecutionId AND je.status IN ('EXECUTING', 'PLANNING')"),
        @NamedQuery(name = JobExecution.UPDATE_STATUS_TO_PAUSED,
                query = "UPDATE JobExecution AS je " +
                        "SET je.status = 'PAUSED' " +
                        "WHERE je.id = :jobExecutionId AND je.status IN ('EXECUTING', 'PLANNING')"),
        @NamedQuery(name = JobExecution.UPDATE_STATUS_TO_SCHEDULED,
                query = "UPDATE JobExecution AS je " +
                        "SET je.status = 'SCHEDULED' " +
                        "WHERE je.id = :jobExecutionId"),
        @NamedQuery(name = JobExecution.UPDATE_STATUS_TO_EXECUTING,
                query = "UPDATE JobExecution AS je " +
                        "SET je.status = 'EXECUTING', je.startTime = :currentTime " +
                        "WHERE je.id = :jobExecutionId AND je.status = 'PENDING'"),
        @NamedQuery(name = JobExecution.UPDATE_STATUS_TO_PLANNING,
                query = "UPDATE JobExecution AS je " +
                        "SET je.status = 'PLANNING', je.startTime = :currentTime " +
                        "WHERE je.id = :jobExecutionId AND je.status = 'PENDING'"),
        @NamedQuery(name = JobExecution.UPDATE_STATUS_TO_COMPLETED,
                query = "UPDATE JobExecution AS je " +
                        "SET je.status = 'COMPLETED', je.endTime = :currentTime " +
                        "WHERE je.id = :jobExecutionId " +
                        "AND je.status IN ('EXECUTING', 'ABORTING')"),
        @NamedQuery(name = JobExecution.UPDATE_STATUS_TO_FAILED,
                query = "UPDATE JobExecution AS je " +
                        "SET je.status = 'FAILED', je.endTime = :currentTime, je.message = :message " +
                        "WHERE je.id = :jobExecutionId " +
                        "AND je.status IN ('PLANNING', 'EXECUTING', 'ABORTING', 'PENDING')"),
        @NamedQuery(name = JobExecution.UPDATE_STATUS_TO_OBSOLETE,
                query = "UPDATE JobExecution AS je " +
                        "SET je.status = 'OBSOLETE', je.endTime = :currentTime " +
                        " WHERE je.id = :jobExecutionId " +
                        "AND je.status IN ('SCHEDULED', 'EXECUTING', 'PLANNING')"),
        @NamedQuery(name = JobExecution.UPDATE_STATUS_TO_CANCELED,
                query = "UPDATE JobExecution AS je " +
                        "SET je.status = 'CANCELED', je.endTime = :currentTime " +
                        "WHERE je.id = :jobExecutionId " +
                        "AND je.status IN ('SCHEDULED', 'PENDING', 'ABORTING', 'PAUSED')"),
        @NamedQuery(name = JobExecution.UPDATE_STATUS_TO_PARTIALLY_SUCCESSFUL,
                query = "UPDATE JobExecution AS je " +
                        "SET je.status = 'PARTIALLY_SUCCESSFUL', je.endTime = :currentTime " +
                        "WHERE je.id = :jobExecutionId " +
                        "AND je.status IN ('EXECUTING', 'ABORTING')"),
        @NamedQuery(name = JobExecution.GET_STATUS_BY_ID,
                query = "SELECT je.status FROM JobExecution AS je " +
                        "WHERE je.id = :executionId"),
        @NamedQuery(name = JobExecution.COUNT_PREVIOUS_SCHEDULED_EXECUTIONS_FOR_EXECUTING_JOB,
                query = "SELECT COUNT (jh) FROM JobHistory AS jh " +
                        "WHERE jh.status = 'SCHEDULED' " +
                        "AND jh.jobExecution.id = :jobExecutionId " +
                        "AND jh.jobExecution.status IN ('EXECUTING', 'PLANNING')"),
        @NamedQuery(name = JobExecution.FORCE_UPDATE_STATUS_TO_CANCELED,
                query = "UPDATE JobExecution AS je SET je.status = 'CANCELED', je.endTime = :currentTime " +
                        "WHERE je.id = :jobExecutionId " +
                        "AND je.status NOT IN ('COMPLETED', 'FAILED', 'CANCELED', 'OBSOLETE', 'PARTIALLY_SUCCESSFUL')"),
        @NamedQuery(name = JobExecution.COUNT_EXECUTING_EXECUTIONS_FOR_CONFIGURATION,
                query = "SELECT COUNT (je) FROM JobExecution AS je " +
                        "WHERE je.jobConfiguration IN (:jobConfigurations) " +
                        "AND je.status IN ('PLANNING', 'EXECUTING', 'ABORTING') " +
                        "AND je.startTime > :staleTime"),
        @NamedQuery(name = JobExecution.GET_MESSAGE_FOR_NEWLY_EXECUTING_JOB,
                query = "SELECT jh.message FROM JobHistory AS jh " +
                        "where jh.status = 'SCHEDULED' AND jh.jobExecution.id = :jobExecutionId " +
                        "GROUP BY jh.status " +
                        "HAVING (" +
                        "SELECT COUNT(status) from JobHistory as jh " +
                        "WHERE jh.jobExecution.id = :jobExecutionId " +
                        "AND jh.status = 'EXECUTING') = '0'"),
        @NamedQuery(name = JobExecution.GET_SCHEDULED_JOB_FOR_CONFIGURATION,
                query = "SELECT je FROM JobExecution AS je WHERE je.status = 'SCHEDULED' AND je.id = :jobExecutionId")
})
@Entity
@Table(catalog = "wfa")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "type", discriminatorType = DiscriminatorType.STRING)
public class JobExecution {

    // Takes the configuration entity itself as :jobConfiguration, not its id.
    public static final String DELETE_EXECUTIONS_FOR_CONFIGURATION = "DELETE_EXECUTIONS_FOR_CONFIGURATION";
    // Returns PENDING, PLANNING, EXECUTING and ABORTING rows; SCHEDULED and PAUSED are left out,
    // and PAUSED has a query of its own.
    public static final String GET_ALL_NON_FINAL_STATE = "GET_ALL_NON_FINAL_STATE";
    // Returns every PAUSED execution.
    public static final String GET_ALL_PAUSED_JOB = "GET_ALL_PAUSED_JOB";
    // Returns only the status column for :executionId, with an empty result when no such row
    // exists.
    public static final String GET_STATUS_BY_ID = "GET_STATUS_BY_ID";
    // Counts SCHEDULED history rows for the execution, but only while the execution itself is
    // EXECUTING or PLANNING; otherwise the count is 0.
    public static final String COUNT_PREVIOUS_SCHEDULED_EXECUTIONS_FOR_EXECUTING_JOB =
            "COUNT_PREVIOUS_SCHEDULED_EXECUTIONS_FOR_EXECUTING_JOB";
    // Counts active executions of the given configurations whose startTime is later than
    // :staleTime. A null startTime never matches. For example, with staleTime one hour ago, a run
    // started two hours ago is not counted.
    public static final String COUNT_EXECUTING_EXECUTIONS_FOR_CONFIGURATION =
            "COUNT_EXECUTING_EXECUTIONS_FOR_CONFIGURATION";
    // Returns the message of the execution's SCHEDULED history rows, but only while no EXECUTING
    // history row exists for it yet.
    public static final String GET_MESSAGE_FOR_NEWLY_EXECUTING_JOB = "GET_MESSAGE_FOR_NEWLY_EXECUTING_JOB";

    // Moves a row to PENDING only from SCHEDULED.
    public static final String UPDATE_STATUS_TO_PENDING = "UPDATE_STATUS_TO_PENDING";
    // Moves a row to EXECUTING only from PENDING, and stamps startTime with :currentTime.
    public static final String UPDATE_STATUS_TO_EXECUTING = "UPDATE_STATUS_TO_EXECUTING";
    // Moves a row to PLANNING only from PENDING, and stamps startTime the same way as the
    // EXECUTING update.
    public static final String UPDATE_STATUS_TO_PLANNING = "UPDATE_STATUS_TO_PLANNING";
    // Moves a row to COMPLETED only from EXECUTING or ABORTING, and stamps endTime.
    public static final String UPDATE_STATUS_TO_COMPLETED = "UPDATE_STATUS_TO_COMPLETED";
    // Moves a row to FAILED from PLANNING, EXECUTING, ABORTING or PENDING, and sets endTime and
    // message; the message column holds at most 1024 characters.
    public static final String UPDATE_STATUS_TO_FAILED = "UPDATE_STATUS_TO_FAILED";
    // Moves a row to OBSOLETE from SCHEDULED, EXECUTING or PLANNING, and stamps endTime.
    public static final String UPDATE_STATUS_TO_OBSOLETE = "UPDATE_STATUS_TO_OBSOLETE";
    // Moves a row to ABORTING only from EXECUTING or PLANNING, without touching any timestamp.
    public static final String UPDATE_STATUS_TO_ABORTING = "UPDATE_STATUS_TO_ABORTING";
    // Has no status guard, so it resets a row to SCHEDULED from any state, final ones included.
    public static final String UPDATE_STATUS_TO_SCHEDULED = "UPDATE_STATUS_TO_SCHEDULED";
    // Moves a row to PAUSED only from EXECUTING or PLANNING.
    public static final String UPDATE_STATUS_TO_PAUSED = "UPDATE_STATUS_TO_PAUSED";
    // Moves a row to CANCELED from SCHEDULED, PENDING, ABORTING or PAUSED. A PLANNING or EXECUTING
    // row is left alone, and only the forced variant cancels it.
    public static final String UPDATE_STATUS_TO_CANCELED = "UPDATE_STATUS_TO_CANCELED";
    // Moves a row to PARTIALLY_SUCCESSFUL under the same guard as COMPLETED, and stamps endTime.
    public static final String UPDATE_STATUS_TO_PARTIALLY_SUCCESSFUL = "UPDATE_STATUS_TO_PARTIALLY_SUCCESSFUL";

    // Cancels any row that is not COMPLETED, FAILED, CANCELED, OBSOLETE or PARTIALLY_SUCCESSFUL.
    public static final String FORCE_UPDATE_STATUS_TO_CANCELED = "FORCE_UPDATE_STATUS_TO_CANCELED";

    // Selects by :jobExecutionId and returns the row only while it is SCHEDULED; no configuration
    // parameter is bound.
    public static final String GET_SCHEDULED_JOB_FOR_CONFIGURATION = "GET_SCHEDULED_JOB_FOR_CONFIGURATION";

    @Id
    @GeneratedValue
    private int id;

    // Stored as the enum constant's name, so the status literals in the queries above must match
    // JobStatus names exactly.
    @Enumerated(EnumType.STRING)
    private JobStatus status;

    // Boxed so that null means not yet started; the PLANNING and EXECUTING updates set it.
    private Long startTime;
    // Null until one of the final-state updates stamps it.
    private Long endTime;
    // Planned start in epoch milliseconds, as passed in by JobConfiguration.createJobExecution.
    private long nextPlannedExecution;

    @Column(length = 1024)
    private String message;

    // Hibernate's OnDelete adds ON DELETE CASCADE to the foreign key, so the database itself
    // removes executions when their configuration row is deleted.
    @ManyToOne
    @JoinColumn(name = "job_configuration_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private JobConfiguration jobConfiguration;

    // Mapped to a column declared as bool.
    @Column(name = "reservation_cleaned", columnDefinition = "bool")
    private boolean reservationCleaned;

    public JobExecution() {
    }

    // Every execution built this way starts SCHEDULED, and its id stays 0 until persistence
    // assigns one.
    public JobExecution(long nextPlannedExecution, JobConfiguration jobConfiguration) {
        this.nextPlannedExecution = nextPlannedExecution;
        this.jobConfiguration = jobConfiguration;
        this.status = JobStatus.SCHEDULED;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public JobStatus getStatus() {
        return status;
    }

    public void setStatus(JobStatus status) {
        this.status = status;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public long getNextPlannedExecution() {
        return nextPlannedExecution;
    }

    public void setNextPlannedExecution(long nextPlannedExecution) {
        this.nextPlannedExecution = nextPlannedExecution;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public JobConfiguration getJobConfiguration() {
        return jobConfiguration;
    }

    public void setJobConfiguration(JobConfiguration jobConfiguration) {
        this.jobConfiguration = jobConfiguration;
    }

    // Throws NullPointerException when no configuration is set.
    public String getExecutionQueueName() {
        return jobConfiguration.getQueueName();
    }

    public JobStatus getPostExecutionStatus() {
        return JobStatus.COMPLETED;
    }

    public JobStatus getExecutingStatus() {
        return JobStatus.EXECUTING;
    }

    public boolean getReservationCleaned() {
        return reservationCleaned;
    }

    public void setReservationCleaned(boolean reservationCleaned) {
        this.reservationCleaned = reservationCleaned;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JobExecution that = (JobExecution) o;

        // Equality skips id but covers every mutable field, so changing the status or times
        // changes equals and hashCode. An instance must not be changed while it sits in a
        // hash-based collection.
        if (nextPlannedExecution != that.nextPlannedExecution) return false;
        if (endTime != null ? !endTime.equals(that.endTime) : that.endTime != null) return false;
        if (jobConfiguration != null ? !jobConfiguration.equals(that.jobConfiguration) : that.jobConfiguration != null)
            return false;
        if (message != null ? !message.equals(that.message) : that.message != null) return false;
        if (startTime != null ? !startTime.equals(that.startTime) : that.startTime != null) return false;
        if (reservationCleaned != that.reservationCleaned) return false;
        if (status != that.status) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = status != null ? status.hashCode() : 0;
        result = 31 * result + (startTime != null ? startTime.hashCode() : 0);
        result = 31 * result + (endTime != null ? endTime.hashCode() : 0);
        // Folds the long's high 32 bits into its low 32 bits, the same result as Long.hashCode.
        result = 31 * result + (int) (nextPlannedExecution ^ (nextPlannedExecution >>> 32));
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (jobConfiguration != null ? jobConfiguration.hashCode() : 0);
        result = 31 * result + (reservationCleaned ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "JobExecution{" +
                "id=" + id +
                ", status=" + status +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", nextPlannedExecution=" + nextPlannedExecution +
                ", message='" + message + '\'' +
                ", jobConfiguration=" + jobConfiguration +
                ", reservationCleaned=" + reservationCleaned +
                '}';
    }
}
