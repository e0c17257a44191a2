/*
 * Runs one cache acquisition. It rebuilds the scheme's cache tables when the scheme is flagged for
 * reset, validates the data source, opens a SqlShell on the container data source, and hands an
 * ETLRunner to CacheJobWorker, first for extraction and then for loading. An inner
 * ImplicitCommitTester given to the runner asks JobsDao whether the job's transaction was
 * committed. On failure the staging databases may be dumped, the data source's last update time is
 * zeroed, and the error is rethrown. The ETL warnings are logged and returned only when an
 * execution id is given.
 */
package com.soltevo.wfa.cache.job;

import com.soltevo.wfa.cache.execution.CacheException;
import com.soltevo.wfa.cache.execution.ETLRunner;
import com.soltevo.wfa.cache.execution.ImplicitCommitTester;
import com.soltevo.wfa.cache.execution.SchemeCreator;
import com.soltevo.wfa.cache.generate.NonCacheableSchemeException;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.common.stats.MethodInvocationStatsInterceptor;
import com.soltevo.wfa.datasource.crud.DataSourceInfoDao;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.finders.crud.SchemeDao;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.job.backend.JobStatusChecker;
import com.soltevo.wfa.job.backend.JobsDao;
import com.soltevo.wfa.util.SqlShell;
import com.soltevo.wfa.util.SqlShellException;
import com.seldania.util.MapOfLists;
import com.seldania.util.MapOfSets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.sql.DataSource;
import javax.transaction.RollbackException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

@Stateless
public class CacheJobExecutorImpl implements CacheJobExecutor {

    private static final Logger logger = Logger.getLogger(CacheJobExecutorImpl.class);

    @Resource(mappedName = "java:/jboss-mysql-ds")
    private DataSource dataSource;

    @EJB
    private JobsDao jobsDao;

    @EJB
    private JobStatusChecker jobStatusChecker;

    @EJB
    private GlobalConfigDao globalConfigDao;

    @EJB
    private CacheJobWorker cacheJobWorker;

    @EJB
    private SchemeDao schemeDao;

    @EJB
    protected DataSourceInfoDao dsDao;

    /**
     * NOT_SUPPORTED suspends any caller transaction while this method runs, so the calls below do
     * not share one enclosing container transaction.
     */
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    @Interceptors(MethodInvocationStatsInterceptor.class)
    @Override
    public MapOfLists<String, String> execute(Integer jobExecutionId, CacheJob cacheJob) {
        Scheme scheme = cacheJob.getScheme();
        // The reset flag is cleared and saved only after the tables are rebuilt; if
        // createSchemeTables throws a CacheException, the flag stays set.
        if (scheme.isToBeReset()) {
            createSchemeTables(scheme);
            scheme.setToBeReset(false);
            schemeDao.save(scheme);
        }

        DataSourceInfo dataSourceInfo = cacheJob.getDataSource();
        dsDao.validateParametersOfDataSource(dataSourceInfo);
        DataProviderType dataProviderType = dataSourceInfo.getDataProviderType();

        SqlShell sqlShell = null;
        ImplicitCommitTester implicitCommitTester = new CacheJobImplicitCommitTester(cacheJob);
        ETLRunner etlRunner = null;
        MapOfLists<String, String> acquisitionWarnings = new MapOfLists<>();

        try {
            sqlShell = new SqlShell(dataSource, true);
            etlRunner = new ETLRunner(sqlShell, dataProviderType, dataSourceInfo);
            etlRunner.setImplicitCommitTester(implicitCommitTester);
            // A null execution id skips this check and also the warning handling in the finally
            // block, so the method then returns an empty map.
            if (jobExecutionId != null) {
                jobStatusChecker.checkJobStatus(jobExecutionId);
            }
            runETL(etlRunner);
        } catch(RuntimeException e) {
            // Checked first, before the dump and the data source save touch the database.
            implicitCommitTester.verifyNotCommitted("ETL failed");
            dumpStagingArea(sqlShell, e, dataProviderType, etlRunner);
            // Reset the last update time of the data source after a failed ETL
            dataSourceInfo.getConnectionDetails().setLastUpdateTime(0L);
            dsDao.saveDataSource(dataSourceInfo);
            // If a RollbackException appears anywhere in the cause chain and the direct cause's
            // message contains The transaction is not active!, the error becomes a WfaException
            // naming the worker's load limit in minutes; every other failure is rethrown
            // unchanged.
            if (ExceptionUtils.indexOfType(e, RollbackException.class) != -1 && e.getCause().getMessage().contains("The transaction is not active!")) {
                throw new WfaException("Acquisition timed out as it took longer than " + cacheJobWorker.getTimeoutForGlobalizeAndLoad() + " minutes to load acquired data into the cache database - "
                        + e.getCause().getMessage());
            } else {
                throw e;
            }
        } finally {
            if (sqlShell != null) {
               sqlShell.close();
            }
            // This also runs when the ETL fails, so warnings gathered before an error are still
            // logged.
            if (jobExecutionId != null && etlRunner != null) {
                writeWarningsToLog(jobExecutionId, etlRunner.getWarnings());
                acquisitionWarnings = etlRunner.getWarnings();
            }
        }

        return acquisitionWarnings;
    }

    @Override
    public void runETL(ETLRunner etlRunner) {
        // Extraction to files finishes before loading starts, and the reservation flag is read
        // from global configuration on every run.
        cacheJobWorker.extractToFiles(etlRunner);
        cacheJobWorker.loadFromExtractedFilesGlobalizeAndLoad(etlRunner, reservationIsEnabled());
    }

    private boolean reservationIsEnabled() {
        return globalConfigDao.getBooleanValue("reservation.enabled");

    }


    @Override
    public void createSchemeTables(Scheme scheme) {
        // Try-with-resources closes the shell on every path. The non-cacheable case is logged at
        // info level and not rethrown, and any other runtime failure becomes a CacheException that
        // names the scheme.
        try (SqlShell sqlShell = new SqlShell(dataSource, true)) {
            new SchemeCreator(sqlShell, scheme).createCacheDatabaseTables();
        } catch (NonCacheableSchemeException nonCachableSchemeException) {
            logger.info("Cache table update for scheme \"" + scheme.getName() + "\": The dictionary entries in the scheme do not require caching. Therefore, the cache tables are dropped, if present.");
        } catch (RuntimeException e) {
            throw new CacheException("Failed to create caching scheme '" + scheme.getName() + "'", e);
        }
    }

    /**
     * Implicit commit tester for ETL jobs
     */
    private class CacheJobImplicitCommitTester implements ImplicitCommitTester {

        private CacheJob job;
        /**
         * Set after the first detected implicit commit, so later checks neither warn again nor
         * query JobsDao.
         */
        private boolean alreadyDetected;

        public CacheJobImplicitCommitTester(CacheJob job) {
            this.job = job;
        }

        @Override
        public void start() {
            // Records the transaction start under the job configuration id, the same id that
            // verifyNotCommitted checks.
            jobsDao.transactionRecordStart(job.getId());
        }

        @Override
        public void verifyNotCommitted(String message) {
            // No need to warn multiple times
            if (!alreadyDetected && !jobsDao.transactionVerifyNotCommitted(job.getId())) {
                logger.warn("Implicit commit detected during " + message + " when executing job: " + job);
                alreadyDetected = true;
            }

        }
    }

    /**
     * Dumps only when a shell was opened and the global config value etl.dump.files is the string
     * true. The dump covers wfa_staging and the provider scheme's database, plus the runner's temp
     * tables under wfa_staging; otherwise the error log shows an empty dump path. A failed dump is
     * logged next to the original error and is not thrown, so the caller still rethrows the
     * original.
     */
    private void dumpStagingArea(SqlShell shell, Throwable throwable, DataProviderType dataProviderType, ETLRunner etlRunner) {
        try {
            String dumpFile = "";
            if (shell != null && "true".equals(globalConfigDao.getValue("etl.dump.files"))) {
                List<String> databases = Arrays.asList("wfa_staging", dataProviderType.getScheme().getName());
                MapOfSets<String,String> dbNameToTempTables = new MapOfSets<>();
                if (etlRunner != null){
                    dbNameToTempTables.put("wfa_staging", etlRunner.getTempTableNames());
                }
                dumpFile = shell.dumpDatabases(databases, dbNameToTempTables).getAbsolutePath();
            }
            logger.error("Failed running cache job - databases were dumped to " + dumpFile, throwable);
        } catch (SqlShellException e) {
            logger.error("Failed running cache job", throwable);
            logger.error("Failed to dump databases after cache job failure", e);
        }
    }

    /**
     * Does nothing unless WARN is enabled. For each key it builds a line such as Acquisition job
     * 42 - 3 warnings - key, with a count of 1 giving warning without s. With INFO enabled, each
     * warning follows on a tab-indented line at INFO level; otherwise only that line is logged at
     * WARN.
     */
    private void writeWarningsToLog(Integer jobExecutionId, MapOfLists<String, String> warnings){
        if (logger.isEnabledFor(Level.WARN)) {
            for (Map.Entry<String, List<String>> curr : warnings.entrySet()) {
                String key = curr.getKey();
                List<String> warningsList = curr.getValue();

                int numOfWarningsPerKey = warningsList.size();
                String numOfWarningsToDisplay = numOfWarningsPerKey + " warning" + (numOfWarningsPerKey > 1 ? "s" : "");

                String messagePrefix = "Acquisition job " + jobExecutionId + " - " + numOfWarningsToDisplay + " - " + key;
                if (logger.isInfoEnabled()) {
                    StringBuilder message = new StringBuilder(messagePrefix);
                    for (String warning: warningsList){
                        message.append("\n\t").append(warning);
                    }
                    logger.info(message);
                } else if (logger.isEnabledFor(Level.WARN)) {
                    logger.warn(messagePrefix);
                }
            }
        }
    }

}
