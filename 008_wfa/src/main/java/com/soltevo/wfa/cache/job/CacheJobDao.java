/*
 * Declares the local EJB contract for reading a data source's acquisition executions and cache
 * job, and for saving its job configuration notification; CacheJobDaoImpl implements it with JPA
 * queries.
 */
package com.soltevo.wfa.cache.job;

import com.soltevo.wfa.job.model.JobExecution;

import java.util.List;

import javax.ejb.Local;

@Local
public interface CacheJobDao {

    List<JobExecution> getFinishedAcquisitionJobs(int dataSourceId, int limit);

    List<JobExecution> getUnfinishedAcquisitionJobs(int dataSourceId, int intervalInMinutes);

    JobConfigurationNotification getJobConfigurationNotificationByDataSourceId(int dataSourceId);

    void updateJobConfigurationNotification(JobConfigurationNotification jobConfigurationNotification, boolean notificationIssued);

    JobExecution getLastSuccessfulAcquisitionJobByDataSourceId(int dataSourceId);

    CacheJob getCacheJobByDataSourceId(int dataSourceId);
}
