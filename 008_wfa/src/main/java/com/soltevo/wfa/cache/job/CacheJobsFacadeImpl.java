/*
 * Manages cache acquisition jobs for data source and scheme pairs: it creates immediate or
 * recurring jobs and hands them to the jobs DAO for saving and scheduling, and it reads jobs,
 * executions and history through named JPA queries. Recurring changes reuse the existing job found
 * by getRecurringJob, and a zero interval also cancels that job's pending execution. The
 * acquisition configuration report instead runs two SQL resources on the raw data source through
 * SqlShell.
 */
package com.soltevo.wfa.cache.job;

import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.job.backend.JobsDao;
import com.soltevo.wfa.job.model.ImmediateJobSchedule;
import com.soltevo.wfa.job.model.JobExecution;
import com.soltevo.wfa.job.model.RecurringJobSchedule;
import com.soltevo.wfa.util.SqlShell;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.sql.DataSource;

@Stateless
public class CacheJobsFacadeImpl implements CacheJobsFacade {

    @PersistenceContext(unitName = "wfa-cache")
    private EntityManager entityManager;

    /**
     * Raw JDBC source used only by getAcquisitionConfiguration; the dataSource parameters of
     * acquireNow and scheduleRecurringAcquisition shadow it.
     */
    @Resource(mappedName = "java:/jboss-mysql-ds")
    private DataSource dataSource;

    @EJB
    private JobsDao jobsDao;

    /**
     * Returns whatever int saveJobAndScheduleExecutionIfNeeded gives for the new immediate job;
     * the recurring path passes true as the last argument instead of false.
     */
    @Override
    public int acquireNow(DataSourceInfo dataSource, Scheme scheme) {
        CacheJob cacheJob = new CacheJob(new ImmediateJobSchedule(), dataSource, scheme);
        return jobsDao.saveJobAndScheduleExecutionIfNeeded(cacheJob, null, false);
    }

    @Override
    public void scheduleRecurringAcquisition(DataSourceInfo dataSource, Scheme scheme, int recurringIntervalInMins) {
        // Throws IllegalStateException from getRecurringJob if the pair already has several
        // recurring jobs.
        CacheJob cacheJob = getRecurringJob(dataSource, scheme);

        if (cacheJob == null) {
            cacheJob = new CacheJob(new RecurringJobSchedule(recurringIntervalInMins), dataSource, scheme);
            jobsDao.saveJobAndScheduleExecutionIfNeeded(cacheJob, null, true);
        }
        else {
            // The cast relies on the found job's schedule being a RecurringJobSchedule or null.
            RecurringJobSchedule recurringJobSchedule = (RecurringJobSchedule) cacheJob.getScheduleInfo();

            if (recurringJobSchedule == null) {
                cacheJob.setScheduleInfo(new RecurringJobSchedule(recurringIntervalInMins));
            }
            else {
                recurringJobSchedule.setIntervalInMinutes(recurringIntervalInMins);

                // Example: changing an interval from 30 to 0 stores 0 and cancels the single
                // queued future run, if there is one; any other value only updates the interval.
                if (recurringIntervalInMins == 0) {
                    JobExecution nextScheduledExecution = getNextScheduledJobExecution(cacheJob);
                    if (nextScheduledExecution != null)
                        jobsDao.cancelJobExecution(nextScheduledExecution.getId(), "Recurring job interval was set to 0");
                }
            }

            // Persists the changed schedule for both existing-job branches.
            jobsDao.updateJob(cacheJob);
        }
    }

    /**
     * Returns null when no future execution exists and throws WfaException when more than one
     * does, so a recurring job may have at most one queued execution.
     */
    private JobExecution getNextScheduledJobExecution(CacheJob cacheJob) {
        Query query = entityManager.createNamedQuery("GET_NEXT_SCHEDULED_JOB_EXECUTION");
        query.setParameter("cacheJob", cacheJob);
        List<JobExecution> resultList = HibernateUtils.getResultListAndCast(query);
        if (resultList.size() > 1)
            throw new WfaException("Found more than one future execution for a recurring job configuration");

        return resultList.isEmpty() ? null: resultList.get(0);
    }

    @Override
    public CacheJob getCacheJob(int dataSourceId, int schemeId) {
        Query query = entityManager.createNamedQuery("GET_JOB_CONFIGURATION_BY_DATA_SOURCE_AND_SCHEME_IDS");
        query.setParameter("dataSourceId", dataSourceId);
        query.setParameter("schemeId", schemeId);
        // Only the first match is returned; the query's ordering decides which one when several
        // jobs share the pair.
        query.setMaxResults(1);
        List<CacheJob> resultList = HibernateUtils.getResultListAndCast(query);
        return resultList.isEmpty() ? null : resultList.get(0);
    }

    @Override
    public List<JobExecution> getAcquisitionHistory(int dataSourceId, int schemeId, int amount) {
        Query query = entityManager.createNamedQuery("EXECUTIONS_BY_DATA_SOURCE_AND_SCHEME_IDS");
        query.setParameter("dataSourceId", dataSourceId);
        query.setParameter("schemeId", schemeId);
        // amount caps the list size; JPA rejects a negative value with IllegalArgumentException.
        query.setMaxResults(amount);
        return HibernateUtils.getResultListAndCast(query);
    }

    /**
     * REQUIRES_NEW suspends any caller transaction and reads in a fresh one; returns null when the
     * data source has no executions.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public JobExecution getFirstAcquisition(int dataSourceId) {
        Query query = entityManager.createNamedQuery("FIRST_EXECUTION_BY_DATA_SOURCE");
        query.setParameter("dataSourceId", dataSourceId);
        query.setMaxResults(1);
        List resultList = query.getResultList();
        if (resultList.isEmpty())
            return null;
        else
            return (JobExecution) resultList.get(0);
    }

    @Override
    public List<Map<String, String>> getAcquisitionConfiguration() {
        // The prepare script runs before the query in the same shell, and try-with-resources
        // closes the shell even when either step throws.
        try (SqlShell sqlShell = new SqlShell(dataSource, true)) {
            sqlShell.execFromFile("com/soltevo/wfa/cache/job/dataSourceAcquisitionConfigurationPrepare.sql");

            String query = getQuery("com/soltevo/wfa/cache/job/dataSourceAcquisitionConfiguration.sql");
            return sqlShell.executeQueryAsStrings(query);
        }
    }

    @Override
    public CacheJob getRecurringJob(DataSourceInfo dataSourceInfo, Scheme scheme) {
        Query query = entityManager.createNamedQuery("GET_RECURRING_JOB_CONFIGURATION_BY_DATA_SOURCE_AND_SCHEME_IDS");
        query.setParameter("dataSourceId", dataSourceInfo.getId());
        query.setParameter("schemeId", scheme.getId());

        List results = query.getResultList();
        if (results.isEmpty())
            return null;
        else if (results.size() == 1)
            return (CacheJob) results.get(0);
        else
            throw new IllegalStateException("Got more than one job configurations per pair of data source and scheme.");
    }

    @Override
    public Collection<CacheJob> getCacheJobByDataSourceId(int dataSourceId){
        Query query = entityManager.createNamedQuery("GET_CACHE_JOB_BY_DATA_SOURCE_ID");
        query.setParameter("dataSourceId", dataSourceId);
        return HibernateUtils.getResultListAndCast(query);
    }

    /**
     * Reads a classpath SQL resource into a string; an IOException becomes an
     * IllegalStateException naming the path.
     */
    private String getQuery(String queryPath) {
        InputStream is = CacheJobsFacadeImpl.class.getClassLoader().getResourceAsStream(queryPath);
        try {
            return StringUtils.convert(is);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to get query '" + queryPath + "'", e);
        }
    }
}
