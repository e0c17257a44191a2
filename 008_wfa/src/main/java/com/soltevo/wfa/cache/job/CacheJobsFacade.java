package com.soltevo.wfa.cache.job;

import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.job.model.JobExecution;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ejb.Local;

/**
 * Local EJB contract for cache acquisition jobs of a data source/scheme pair. acquireNow schedules
 * a one-off job and returns whatever the job store returns for it. scheduleRecurringAcquisition
 * reuses an existing recurring job instead of adding a second one. An interval of 0 cancels its
 * next pending run. getAcquisitionHistory returns at most amount rows. getFirstAcquisition,
 * getRecurringJob and getCacheJob return null when nothing matches. getRecurringJob throws
 * IllegalStateException on duplicates, while getCacheJob silently returns one match.
 */
@Local
public interface CacheJobsFacade {
    // Attribute names
    public static final String DRIVER_TYPE = "driver_type";
    public static final String PRODUCT_TYPE = "product_type";
    public static final String SCRIPT_LANGUAGE = "script_language";
    public static final String USER_NAME = "user_name";
    public static final String RESET_CACHE = "reset_cache";
    public static final String SCHEME_ID = "scheme_id";
    public static final String INTERVAL_IN_MINUTES = "interval_in_minutes";
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    public static final String STATUS = "status";
    public static final String MESSAGE = "message";
    public static final String LAST_JOB_EXECUTION_ID = "last_job_execution_id";
    public static final String SCHEME_NAME = "scheme_name";
    public static final String DATA_SOURCE_NAME = "data_source_name";
    public static final String IP = "ip";
    public static final String PORT = "port";
    public static final String PRODUCT_VERSION = "product_version";
    public static final String DATA_SOURCE_ID = "data_source_id";
    public static final String DATABASE_NAME = "database_name";


    /**
     * Schedule extraction job for immediate acquisition request
     *
     * @param dataSource data source info
     * @param scheme     carriers scheme
     */
    public int acquireNow(DataSourceInfo dataSource, Scheme scheme);

    /**
     * Schedule recurring extraction job
     *
     * @param dataSource              data source info
     * @param scheme                  carriers scheme
     * @param recurringIntervalInMins recurring interval (in minutes)
     */
    public void scheduleRecurringAcquisition(DataSourceInfo dataSource, Scheme scheme, int recurringIntervalInMins);

    /**
     * Get acquisition history of data source/scheme pair
     *
     * @param dataSourceId data source id
     * @param schemeId      scheme id
     * @param amount          number of items to return
     * @return acquisition history
     */
    public List<JobExecution> getAcquisitionHistory(int dataSourceId, int schemeId, int amount);

    /**
     * Get first acquisition execution of the data source
     * @return first acquisition execution
     */
    public JobExecution  getFirstAcquisition(int dataSourceId);

    /**
     * Get data source acquisition configuration
     * @return data source acquisition configuration
     */
    public List<Map<String, String>> getAcquisitionConfiguration();

    /**
     * Get data source/scheme recurring job configuration. Returns null if job configuration is not found.
     *
     * @param dataSourceInfo
     * @param scheme
     * @return data source/scheme recurring job configuration
     */
    public CacheJob getRecurringJob(DataSourceInfo dataSourceInfo, Scheme scheme);

    /**
     * Get all jobs that belong to a certain data source
     *
     * @param dataSourceId id of the data source
     * @return collection of CacheJob
     */
    public Collection<CacheJob> getCacheJobByDataSourceId(int dataSourceId);

    /**
     * Get a CacheJob by its data source and scheme
     * @param dataSourceId id of the data source
     * @param schemeId id of the scheme
     * @return a CacheJob that contains a specific scheme and data source
     */
    public CacheJob getCacheJob(int dataSourceId, int schemeId);
}
