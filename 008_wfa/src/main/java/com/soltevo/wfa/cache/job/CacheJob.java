/*
 * Persists a job configuration that ties one data source to one scheme, and declares the JPQL
 * named queries that find job executions and configurations by data source, each under a string
 * constant of this class. CacheJobDaoImpl runs several of these queries through their constants,
 * and CacheJobExecutorMDB listens on the queue that getQueueName returns. The data source and
 * scheme names are copied when the job is built, and getName, equals, hashCode and toString read
 * those copies.
 */
package com.soltevo.wfa.cache.job;

import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.job.model.JobConfiguration;
import com.soltevo.wfa.job.model.JobScheduleInfo;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Entity
@NamedQueries({
        // Ordering by id descending puts the most recently created execution for the data source
        // and scheme pair at the head of the result list.
        @NamedQuery(name = CacheJob.EXECUTIONS_BY_DATA_SOURCE_AND_SCHEME_IDS, query = "" +
                "SELECT je " +
                "FROM JobExecution AS je " +
                "WHERE je.jobConfiguration.dataSource.id = :dataSourceId AND " +
                "      je.jobConfiguration.scheme.id     = :schemeId " +
                "ORDER BY je.id DESC"),

        @NamedQuery(name = CacheJob.FIRST_EXECUTION_BY_DATA_SOURCE, query = "" +
                "SELECT je " +
                "FROM JobExecution AS je " +
                "WHERE je.jobConfiguration.dataSource.id = :dataSourceId " +
                "ORDER BY je.id ASC"),

        @NamedQuery(
                name  = CacheJob.GET_JOB_CONFIGURATION_BY_DATA_SOURCE_AND_SCHEME_IDS,
                query = "" +
                        "SELECT jc " +
                        "FROM JobConfiguration AS jc " +
                        "WHERE " +
                        "jc.dataSource.id = :dataSourceId AND " +
                        "jc.scheme.id = :schemeId"
        ),

        @NamedQuery(name  = CacheJob.GET_CACHE_JOB_BY_DATA_SOURCE_ID, query = "" +
                "SELECT cj " +
                "FROM CacheJob AS cj " +
                "WHERE cj.dataSource.id = :dataSourceId"),

        @NamedQuery(name  = CacheJob.GET_NEXT_SCHEDULED_JOB_EXECUTION, query = "" +
                "SELECT je " +
                "FROM JobExecution AS je " +
                "WHERE je.jobConfiguration = :cacheJob " +
                       "AND je.status = 'SCHEDULED'"),

        @NamedQuery(name  = CacheJob.GET_RECURRING_JOB_CONFIGURATION_BY_DATA_SOURCE_AND_SCHEME_IDS, query = "" +
                "SELECT jc " +
                "FROM JobConfiguration AS jc " +
                "WHERE jc.dataSource.id            =  :dataSourceId " +
                "AND jc.scheme.id                  =  :schemeId " +
                "AND jc.jobScheduleInfo.class      =  'RecurringJobSchedule'"),

        @NamedQuery(name  = CacheJob.GET_FINISHED_ACQUISITION_JOBS_PER_DATA_SOURCE, query = "" +
                "SELECT je " +
                "FROM JobExecution              as je, " +
                "     JobConfiguration          as jc " +
                "WHERE je.jobConfiguration = jc " +
                "AND   jc.dataSource.id    =  :dataSourceId " +
                "AND   je.status           IN ('COMPLETED', 'FAILED') " +
                "AND   je.endTime          is NOT NULL " +
                "ORDER BY je.startTime DESC"),

        @NamedQuery(name = CacheJob.GET_UNFINISHED_ACQUISITION_JOBS_PER_DATA_SOURCE, query = "" +
                "SELECT je " +
                "FROM JobExecution as je, " +
                "     JobConfiguration as jc " +
                "WHERE je.jobConfiguration = jc " +
                "AND   jc.dataSource.id = :dataSourceId " +
                "AND   je.status NOT IN ('COMPLETED', 'FAILED') " +
                "AND   je.startTime < :timestamp " +
                "AND   je.endTime is NULL " +
                "ORDER BY je.startTime DESC"),

        @NamedQuery(name = CacheJob.GET_SUCCESSFUL_ACQUISITION_JOBS_PER_DATA_SOURCE, query = "" +
                "SELECT je " +
                "FROM JobExecution        as je, " +
                "     JobConfiguration    as jc " +
                "WHERE je.jobConfiguration   = jc " +
                "AND   jc.dataSource.id      =  :dataSourceId " +
                "AND   je.status             =  'COMPLETED' " +
                "AND   je.endTime            is NOT NULL " +
                "ORDER BY je.startTime DESC")
})
public class CacheJob extends JobConfiguration {

    public static final String EXECUTIONS_BY_DATA_SOURCE_AND_SCHEME_IDS     = "EXECUTIONS_BY_DATA_SOURCE_AND_SCHEME_IDS";
    // Names a query ordered by id ascending, so its first row is the earliest execution recorded
    // for the data source.
    public static final String FIRST_EXECUTION_BY_DATA_SOURCE               = "FIRST_EXECUTION_BY_DATA_SOURCE";
    public static final String GET_JOB_CONFIGURATION_BY_DATA_SOURCE_AND_SCHEME_IDS = "GET_JOB_CONFIGURATION_BY_DATA_SOURCE_AND_SCHEME_IDS";
    // Matches on the CacheJob entity's own dataSource and returns configurations, not executions;
    // CacheJobDaoImpl keeps only the first row.
    public static final String GET_CACHE_JOB_BY_DATA_SOURCE_ID              = "GET_CACHE_JOB_BY_DATA_SOURCE_ID";

    // Names a query that keeps only configurations whose schedule entity has class
    // RecurringJobSchedule, matched through the JPQL class expression.
    public static final String GET_RECURRING_JOB_CONFIGURATION_BY_DATA_SOURCE_AND_SCHEME_IDS =
                                        "GET_RECURRING_JOB_CONFIGURATION_BY_DATA_SOURCE_AND_SCHEME_IDS";
    // Names a query that takes the job configuration entity itself as its cacheJob parameter, not
    // an id, and returns that configuration's executions in SCHEDULED status.
    public static final String GET_NEXT_SCHEDULED_JOB_EXECUTION             = "GET_NEXT_SCHEDULED_JOB_EXECUTION";
    // Names a query for executions in COMPLETED or FAILED status that have an end time, newest
    // start first, so a result limit keeps the most recent ones.
    public static final String GET_FINISHED_ACQUISITION_JOBS_PER_DATA_SOURCE = "GET_FINISHED_ACQUISITION_JOBS_PER_DATA_SOURCE";
    // Names a query for executions in any other status, with no end time, that started before the
    // timestamp parameter; CacheJobDaoImpl sets that parameter to now minus an interval.
    public static final String GET_UNFINISHED_ACQUISITION_JOBS_PER_DATA_SOURCE = "GET_UNFINISHED_ACQUISITION_JOBS_PER_DATA_SOURCE";
    // Like the finished query but with COMPLETED status only, so a single kept row is the latest
    // successful run.
    public static final String GET_SUCCESSFUL_ACQUISITION_JOBS_PER_DATA_SOURCE = "GET_SUCCESSFUL_ACQUISITION_JOBS_PER_DATA_SOURCE";
    // Shared by getQueueName and the destination of CacheJobExecutorMDB, which runs an acquisition
    // for each execution id posted to this queue.
    public static final String EXECUTION_QUEUE_NAME = "queue/CacheAcquisitionQueue";

    // OnDelete CASCADE asks Hibernate to map this foreign key with ON DELETE CASCADE, so deleting
    // the data source row in the database also deletes this job's row; the scheme link has no such
    // rule.
    @ManyToOne
    @JoinColumn(name = "data_source_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private DataSourceInfo dataSource;

    @ManyToOne
    @JoinColumn(name = "scheme_id")
    private Scheme scheme;

    // These names are taken in the constructor, and setDataSource and setScheme leave them
    // unchanged.
    private  String dataSourceName;
    private  String schemeName;

    // The column data_changed, which JobsDaoImpl's recurring job query reads with the others
    private Boolean dataChanged;

    // JPA needs this no-argument constructor to instantiate loaded rows; it leaves every field
    // unset.
    public CacheJob() {}

    // Both dataSource and scheme must be non-null, because their names are read here; a null
    // argument throws NullPointerException.
    public CacheJob(JobScheduleInfo jobScheduleInfo, DataSourceInfo dataSource, Scheme scheme) {
        super(jobScheduleInfo);
        this.dataSource = dataSource;
        this.scheme = scheme;
        this.dataSourceName = dataSource.getName();
        this.schemeName     = scheme.getName();
    }

    // Built from the stored copy of the name: a job created for a source named Sales returns Cache
    // Acquisition - Sales even after that source is renamed.
    public String getName() {
        return "Cache Acquisition - " + dataSourceName;
    }

    public void setDataSource(DataSourceInfo dataSource) {
        this.dataSource = dataSource;
    }

    public DataSourceInfo getDataSource() {
        return dataSource;
    }

    public Scheme getScheme() {
        return scheme;
    }

    public void setScheme(Scheme scheme){
        this.scheme = scheme;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public String getQueueName() {
        return EXECUTION_QUEUE_NAME;
    }

    // Requires the exact same runtime class and equal JobConfiguration state before it compares
    // the two linked entities and the two stored names.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CacheJob cacheJob = (CacheJob) o;

        if (scheme != null ? !scheme.equals(cacheJob.scheme) : cacheJob.scheme != null) return false;
        if (schemeName != null ? !schemeName.equals(cacheJob.schemeName) : cacheJob.schemeName != null) return false;
        if (dataSource != null ? !dataSource.equals(cacheJob.dataSource) : cacheJob.dataSource != null) return false;
        if (dataSourceName != null ? !dataSourceName.equals(cacheJob.dataSourceName) : cacheJob.dataSourceName != null)
            return false;

        return true;
    }

    // Combines the superclass hash with the same four fields that equals checks, so equal jobs
    // hash alike.
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (dataSource != null ? dataSource.hashCode() : 0);
        result = 31 * result + (scheme != null ? scheme.hashCode() : 0);
        result = 31 * result + (dataSourceName != null ? dataSourceName.hashCode() : 0);
        result = 31 * result + (schemeName != null ? schemeName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "CacheJob{" +
                ", dataSourceId=" + dataSource +
                ", schemeId=" + scheme +
                ", dataSourceName='" + dataSourceName + '\'' +
                ", schemeName='" + schemeName + '\'' +
                '}';
    }

    // Parameter names used by the named queries; their values match the literal dataSourceId and
    // schemeId strings that CacheJobDaoImpl passes to setParameter.
    public static class Fields {
        public static final String DATA_SOURCE_ID = "dataSourceId";
        public static final String SCHEME_ID      = "schemeId";
    }
}
