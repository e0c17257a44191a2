/*
 * Runs history retention on an EJB timer. start creates a non-persistent interval timer, tagged
 * with a fixed info string, that fires at once and then every six hours; stop cancels timers
 * carrying that tag. Each firing reads the per-data-source limit, trims history through
 * JobHistoryDao and then queries execution file names for ExecutionUtils.deleteCacheFiles.
 */
package com.soltevo.wfa.cache.history;

import com.soltevo.wfa.common.io.ExecutionUtils;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.job.backend.JobsDao;

import java.util.Collection;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * Auto-starts the <i>data source acquisition execution history retention</i> service, responsible for limiting the
 * number of acquisition execution history records left per <i>data source</i> in the table
 */
@Stateless
public class JobHistoryRetentionServiceImpl implements JobHistoryRetentionService {

	private static final Logger logger = Logger.getLogger(JobHistoryRetentionServiceImpl.class);

	/**
	 * 6 × 60 × 60 × 1000 = 21,600,000 ms, i.e. six hours.
	 */
	private static final long CHECKUP_INTERVAL = 6 * 60 * 60 * 1000L;
	/**
	 * Timer info tag that lets stop pick out this service's timers among those of the bean.
	 */
	private static final String JOB_HISTORY_RETENTION_SERVICE = "JOB_HISTORY_RETENTION_SERVICE";
	
	@Resource
	private TimerService timerService;

	@EJB
	private JobHistoryDao jobHistoryDao;
	
	@EJB
	private GlobalConfigDao globalConfigDao;
	
    @EJB
    private JobsDao jobsDao;
	
	@PersistenceContext(unitName = "wfa-cache")
	private EntityManager entityManager;

    /**
     * Takes the latest job_history row per execution (highest id). It keeps paused, failed,
     * obsolete or cancelled ones newer than six months (times are in ms, hence the × 1000) and
     * pending, executing or aborting ones of any age, yielding "<execution id>.xml".
     */
    private String FILES_TO_RETAIN = "SELECT CONCAT (jh.job_execution_id, '.xml') "
            + "  FROM wfa.job_history jh , ( \n"
            + "SELECT  MAX(id) AS max_id FROM wfa.job_history GROUP BY job_execution_id\n"
            + ") AS latest_job_history\n"
            + "WHERE  latest_job_history.max_id = jh.id\n"
            + "AND  (jh.status IN ('PAUSED','FAILED', 'OBSOLETE', 'CANCELLED') AND jh.time > (UNIX_TIMESTAMP(DATE_SUB( NOW() ,INTERVAL 6 MONTH)) * 1000) \n"
            + "OR jh.status IN ('PENDING','EXECUTING', 'ABORTING'))";
	
	@Override
	public void start() {
		logger.info("Starting a timer with interval of: " + CHECKUP_INTERVAL + " milliseconds");
		// Initial duration 0 makes the first expiration immediate; false makes the timer
		// non-persistent.
		timerService.createIntervalTimer(0, CHECKUP_INTERVAL, new TimerConfig(JOB_HISTORY_RETENTION_SERVICE, false));
	}

	@Override
	public void stop() {
		logger.info("Trying to stop timer...");

		// Every timer with the tag is cancelled; the warning is logged only if none matched.
		boolean stopped = false;
		@SuppressWarnings("unchecked")
		Collection<javax.ejb.Timer> timers = timerService.getTimers();
		for (javax.ejb.Timer timer : timers)
			if (JOB_HISTORY_RETENTION_SERVICE.equals(timer.getInfo())) {
				timer.cancel();
				logger.info("Timer stopped");
				stopped = true;
			}

		if (!stopped)
			logger.warn("Could not stop timer");
	}
	
	@Override
	@Timeout
	public void purgeHistoryJobs(javax.ejb.Timer timer) {
		logger.debug("Timer triggered");
		
		// The limit is read on each firing, so a config change takes effect at the next run.
		int limit = globalConfigDao.getCacheJobExecutionMaxRecords();
		logger.debug("Going to purge acquisition execution history records and leave up to " + limit + " records per data source");
		
		jobHistoryDao.purgeHistoryJobs(limit);
		// File cleanup runs after the database purge within the same firing.
		deleteTemporaryExecutionFiles();
	}
    
    public void deleteTemporaryExecutionFiles() {
        logger.debug("Deleting temporary job execution files");
        Query query = entityManager.createNativeQuery(FILES_TO_RETAIN);
        // The query's rows, one file name each, are passed as they come.
        ExecutionUtils.deleteCacheFiles(query.getResultList());
       
    }
}
