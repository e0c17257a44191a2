/*
 * Implements CacheJobDao as a stateless bean over the wfa-cache persistence unit. Each read runs a
 * named query by data source id; single-result reads limit the query to one row and return null
 * when nothing matches.
 */
package com.soltevo.wfa.cache.job;

import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.job.model.JobExecution;

import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

@Stateless
public class CacheJobDaoImpl implements CacheJobDao {

    @PersistenceContext(unitName = "wfa-cache")
    private EntityManager entityManager;

    @Override
    public List<JobExecution> getFinishedAcquisitionJobs (int dataSourceId, int limit){
        Query query = entityManager.createNamedQuery(CacheJob.GET_FINISHED_ACQUISITION_JOBS_PER_DATA_SOURCE);
        query.setParameter("dataSourceId", dataSourceId);
        // The query orders by start time descending, so a limit of 5 keeps the five most recently
        // started finished runs.
        query.setMaxResults(limit);
        return HibernateUtils.getResultListAndCast(query);
    }

    @Override
    public List<JobExecution> getUnfinishedAcquisitionJobs(int dataSourceId, int intervalInMinutes){
        Query query = entityManager.createNamedQuery(CacheJob.GET_UNFINISHED_ACQUISITION_JOBS_PER_DATA_SOURCE);
        query.setParameter("dataSourceId", dataSourceId);
        // The cutoff is now minus the interval in milliseconds: for 30 minutes that is 30 * 60 *
        // 1000 = 1,800,000 ms back, and only runs started before it are returned.
        long timestamp = System.currentTimeMillis() - (intervalInMinutes * 60 * 1000L);
        query.setParameter("timestamp", timestamp);
        return HibernateUtils.getResultListAndCast(query);
    }

    @Override
    public JobConfigurationNotification getJobConfigurationNotificationByDataSourceId(int dataSourceId) {
        // Looks the query up by a literal name rather than by a CacheJob constant, so renaming
        // that query means editing this string.
        Query query = entityManager.createNamedQuery("GET_JOB_CONFIGURATION_NOTIFICATION_PER_DATA_SOURCE");
        query.setMaxResults(1);
        query.setParameter("dataSourceId", dataSourceId);
        List<JobConfigurationNotification> results = HibernateUtils.getResultListAndCast(query);
        return results.isEmpty() ? null : results.get(0);
    }

    @Override
    public void updateJobConfigurationNotification(JobConfigurationNotification jobConfigurationNotification, boolean notificationIssued) {
        jobConfigurationNotification.setNotificationIssued(notificationIssued);
        jobConfigurationNotification.setUpdatedOn(new Date(System.currentTimeMillis()));
        // An id of 0 marks a notification that has not been stored yet, and persist inserts it;
        // any other id is written back with merge. The flag and update time are set first so both
        // paths save them.
        if (jobConfigurationNotification.getId() == 0){
            entityManager.persist(jobConfigurationNotification);
        } else {
            entityManager.merge(jobConfigurationNotification);
        }

    }

    @Override
    public JobExecution getLastSuccessfulAcquisitionJobByDataSourceId(int dataSourceId) {
        // Successful runs are ordered by start time descending, so the single row kept is the
        // latest completed one.
        Query query = entityManager.createNamedQuery(CacheJob.GET_SUCCESSFUL_ACQUISITION_JOBS_PER_DATA_SOURCE);
        query.setMaxResults(1);
        query.setParameter("dataSourceId", dataSourceId);
        List<JobExecution> results = HibernateUtils.getResultListAndCast(query);
        return results.isEmpty() ? null : results.get(0);
    }

    @Override
    public CacheJob getCacheJobByDataSourceId(int dataSourceId) {
        Query query = entityManager.createNamedQuery(CacheJob.GET_CACHE_JOB_BY_DATA_SOURCE_ID);
        query.setMaxResults(1);
        query.setParameter("dataSourceId", dataSourceId);
        List<CacheJob> results = HibernateUtils.getResultListAndCast(query);
        return results.isEmpty() ? null : results.get(0);
    }

}
