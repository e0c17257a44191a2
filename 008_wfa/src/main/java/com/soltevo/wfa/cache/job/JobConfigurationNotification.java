/*
 * Persists, for each job configuration, whether a notification has been issued and when the record
 * was last updated. Two named queries go with it: one reads the records whose cache job belongs to
 * a given data source, and the other sets the issued flag in bulk for one configuration id.
 * Callers refer to these queries by the matching string constants.
 */
package com.soltevo.wfa.cache.job;

import com.soltevo.wfa.job.model.JobConfiguration;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/**
 * The select joins through CacheJob on equal ids, so only configurations that are cache jobs
 * match; the update is a bulk statement that changes rows directly without refreshing entities
 * already loaded in a persistence context.
 */
@NamedQueries({
        @NamedQuery(
                name = "GET_JOB_CONFIGURATION_NOTIFICATION_PER_DATA_SOURCE",
                query = "SELECT jcn FROM JobConfigurationNotification as jcn, CacheJob as cj " +
                        "WHERE jcn.jobConfiguration.id=cj.id " +
                        "AND cj.dataSource.id=:dataSourceId"
        ),
        @NamedQuery(
                name = "UPDATE_NOTIFICATION_ISSUED_PER_JOB_CONFIGURATION_ID",
                query = "UPDATE JobConfigurationNotification as jcn SET " +
                        "jcn.notificationIssued=:notificationIssued " +
                        "WHERE jcn.jobConfiguration.id=:jobConfigurationId"
        )
})
@Entity
@Table(catalog = "wfa")
public class JobConfigurationNotification {
    // These constants equal the query names above, so renaming a query means changing both.
    public static final String GET_JOB_CONFIGURATION_NOTIFICATION_PER_DATA_SOURCE =
            "GET_JOB_CONFIGURATION_NOTIFICATION_PER_DATA_SOURCE";
    public static final String UPDATE_NOTIFICATION_ISSUED_PER_JOB_CONFIGURATION_ID =
            "UPDATE_NOTIFICATION_ISSUED_PER_JOB_CONFIGURATION_ID";

    @Id
    @GeneratedValue
    private int id;
    // OnDelete CASCADE lets the database remove this row when its job configuration row is
    // deleted; NotNull makes validation reject an instance without one.
    @OneToOne
    @JoinColumn(name = "job_configuration_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    @NotNull
    private JobConfiguration jobConfiguration;
    @Column(name = "notification_issued", columnDefinition = "bool")
    private boolean notificationIssued;
    // Has no mapping annotation, so it uses the default column name and is set only through
    // setUpdatedOn.
    private Date updatedOn;

    /**
     * Returns the identifier of the notification
     *
     * @return notification id
     */
    public int getId() {
        return id;
    }

    /**
     * Sets the identifier of the notification
     *
     * @param id identifier
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Gets the {@code JobConfiguration} with which the {@code JobConfigurationNotification} is associated.
     *
     * @return the {@code JobConfiguration}
     */
    public JobConfiguration getJobConfiguration() {
        return jobConfiguration;
    }

    /**
     * Sets the {@code JobConfiguration} with which the {@code JobConfigurationNotification} will be associated.
     *
     * @param jobConfiguration is the {@code JobConfiguration} to be associated with the
     *                         {@code JobConfigurationNotification}.
     */
    public void setJobConfiguration(JobConfiguration jobConfiguration) {
        this.jobConfiguration = jobConfiguration;
    }

    public boolean isNotificationIssued() {
        return notificationIssued;
    }

    public void setNotificationIssued(boolean notificationIssued) {
        this.notificationIssued = notificationIssued;
    }

    public Date getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(Date updatedOn) {
        this.updatedOn = updatedOn;
    }

    // Compares every field, the generated id included, so a saved copy and an unsaved one with id
    // 0 differ even when they hold the same configuration.
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof JobConfigurationNotification)) {
            return false;
        }

        JobConfigurationNotification that = (JobConfigurationNotification) o;

        if (id != that.id) {
            return false;
        }
        if (notificationIssued != that.notificationIssued) {
            return false;
        }
        if (jobConfiguration != null ? !jobConfiguration.equals(that.jobConfiguration) : that.jobConfiguration != null) {
            return false;
        }
        if (updatedOn != null ? !updatedOn.equals(that.updatedOn) : that.updatedOn != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same four fields as equals; for example id 5, no configuration, issued true
        // and no date give ((5*31+0)*31+1)*31+0 = 148986.
        int result = id;
        result = 31 * result + (jobConfiguration != null ? jobConfiguration.hashCode() : 0);
        result = 31 * result + (notificationIssued ? 1 : 0);
        result = 31 * result + (updatedOn != null ? updatedOn.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Shows only the configuration id, not the configuration's own toString.
        return "JobConfigurationNotification{" +
                "id=" + id +
                ", jobConfiguration=" + (jobConfiguration != null ? jobConfiguration.getId() : "null") +
                ", notificationIssued='" + notificationIssued + '\'' +
                ", updatedOn=" + (updatedOn != null ? updatedOn : "null") +
                '}';
    }
}
