/*
 * Abstract persisted base for a job definition, kept in one table whose type column tells
 * subclasses apart. It owns a schedule that is cascaded with every entity operation, and a
 * creation time. createJobExecution turns the configuration into a new SCHEDULED JobExecution,
 * timed either now or by the schedule. Equality compares only the schedule and the creation time,
 * never the id. The JPQL and native SQL declared here find scheduled executions and recurring
 * configurations.
 */
package com.soltevo.wfa.job.model;

import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@NamedQueries({
        @NamedQuery(name = JobConfiguration.SCHEDULED_EXECUTIONS_BY_JOB_CONFIGURATION_ID,
                query = "SELECT je FROM JobExecution AS je " +
                        "WHERE je.jobConfiguration.id = :jobConfigurationId " +
                        "AND je.status = 'SCHEDULED'")
})
@Entity
@Table(catalog = "wfa")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "type", discriminatorType = DiscriminatorType.STRING)
public abstract class JobConfiguration {

    // Name of the JPQL query that returns a configuration's executions still in SCHEDULED status;
    // it binds :jobConfigurationId.
    public static final String SCHEDULED_EXECUTIONS_BY_JOB_CONFIGURATION_ID =
            "SCHEDULED_EXECUTIONS_BY_JOB_CONFIGURATION_ID";

    // Native SQL, not JPQL, so it names raw wfa tables and columns. The first half picks
    // configurations whose schedule has a positive interval_in_minutes or a non-null days_csv. The
    // second picks CronJobSchedule ones linked to an ACTIVE schedule association. Both column
    // lists must stay identical for the UNION, which also drops rows found by both halves.
    public static final String GET_RECURRING_JOBS = "SELECT jc.id,jc.type,jc.scheme_name,jc.data_changed," +
            "jc.data_source_name,jc.job_schedule_info_id,jc.data_source_id,jc.scheme_id,jc.workflow_id,jc." +
            "workflow_name,jc.workflow_execution_comment,jc.user_id,jc.created,jc.debug_log_level," +
            "jc.schedule_association_id FROM wfa.job_configuration jc, wfa.job_schedule_info js WHERE " +
            "jc.job_schedule_info_id=js.id AND (js.interval_in_minutes > 0 OR js.days_csv IS NOT NULL ) " +
            "UNION SELECT jc.id,jc.type,jc.scheme_name,jc.data_changed," +
            "jc.data_source_name,jc.job_schedule_info_id,jc.data_source_id,jc.scheme_id,jc.workflow_id,jc." +
            "workflow_name,jc.workflow_execution_comment,jc.user_id,jc.created,jc.debug_log_level," +
            "jc.schedule_association_id FROM wfa.job_configuration jc, wfa.job_schedule_info js, " +
            "wfa.schedule_association sa WHERE " +
            "jc.job_schedule_info_id=js.id AND  js.type = 'CronJobSchedule'  AND jc.schedule_association_id=sa.id " +
            "AND sa.status='ACTIVE'";

    @Id
    @GeneratedValue
    private int id;

    // CascadeType.ALL persists, merges and removes the schedule together with this configuration.
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "job_schedule_info_id")
    private JobScheduleInfo jobScheduleInfo;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(columnDefinition = "TIMESTAMP")
    private Date created;

    public JobConfiguration() {
    }

    public abstract String getName();

    protected JobConfiguration(JobScheduleInfo jobScheduleInfo) {
        this.jobScheduleInfo = jobScheduleInfo;
        // Only this constructor stamps created; the no-arg one leaves it null.
        created = new Date(System.currentTimeMillis());
    }

    public abstract String getQueueName();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public JobScheduleInfo getScheduleInfo() {
        return jobScheduleInfo;
    }

    public void setScheduleInfo(JobScheduleInfo jobScheduleInfo) {
        this.jobScheduleInfo = jobScheduleInfo;
    }

    public Date getCreated() {
        return created;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JobConfiguration that = (JobConfiguration) o;

        // The id is left out, so two unsaved configurations with equal schedules and creation
        // times compare equal.
        if (created != null ? !created.equals(that.created) : that.created != null) return false;
        if (jobScheduleInfo != null ? !jobScheduleInfo.equals(that.jobScheduleInfo) : that.jobScheduleInfo != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal objects hash alike.
        int result = jobScheduleInfo != null ? jobScheduleInfo.hashCode() : 0;
        result = 31 * result + (created != null ? created.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "JobConfiguration{" +
                "id=" + id +
                ", jobScheduleInfo=" + jobScheduleInfo +
                ", created=" + created +
                '}';
    }

    // With runNow the schedule is bypassed; otherwise the schedule decides, and DailyJobSchedule
    // throws IllegalStateException when it has no days. The returned execution is not persisted
    // here.
    public JobExecution createJobExecution(boolean runNow) {
        long nextExecutionTime;

        if (runNow) {
            nextExecutionTime = System.currentTimeMillis();
        } else {
            nextExecutionTime = jobScheduleInfo.getNextExecutionTime();
        }

        return new JobExecution(nextExecutionTime, this);
    }

}
