/*
 * Runs a non-persistent timer every 30 minutes that looks up recurring job configurations lacking
 * a scheduled execution and asks JobsDao to schedule the next execution for each. start creates
 * the timer. stop cancels every timer tagged RECURRING_JOBS_WATCHDOG and logs a warning when it
 * finds none.
 */
package com.soltevo.wfa.job.backend;

import java.util.Collection;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;

import org.apache.log4j.Logger;

@Stateless
public class RecurringJobsWatchdogServiceImpl implements RecurringJobsWatchdogService {

	private static final Logger logger = Logger.getLogger(RecurringJobsWatchdogServiceImpl.class);
	/**
	 * Serves as both delay and period, so the first check runs 30 minutes after start, not at
	 * start.
	 */
	private static final int CHECKUP_INTERVAL = 30 * 60 * 1000; // 30 mins in milliseconds
	private static final String RECURRING_JOBS_WATCHDOG = "RECURRING_JOBS_WATCHDOG";

	@Resource
	private TimerService timerService;

	@EJB
	private JobsDao jobsDao;

	@Override
	public void start() {
		logger.info("Starting a timer with interval of: " + CHECKUP_INTERVAL);
		timerService.createIntervalTimer(CHECKUP_INTERVAL, CHECKUP_INTERVAL, new TimerConfig(RECURRING_JOBS_WATCHDOG, false /* not to persist */));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void stop() {
		logger.info("Trying to stop timer...");
		boolean stopped = false;
		for (Timer timer : (Collection<Timer>)timerService.getTimers()) {
			if (RECURRING_JOBS_WATCHDOG.equals(timer.getInfo())) {
				timer.cancel();
				logger.info("Timer stopped");
				stopped = true;
			}
		}
		if (!stopped) 
			logger.warn("Could not stop timer");
	}

	@Timeout
	@Override
	public void resurrectZombieJobs(Timer timer) {
		final List<Integer> zombieJobConfigurationIds = jobsDao.getZombieJobConfigurations();
		
		for (Integer jobConfigurationId : zombieJobConfigurationIds) {
			logger.warn("Job configuration #" + jobConfigurationId + " has no scheduled execution although it should have. Rescheduling new execution...");
			// Each id is rescheduled separately; an empty list makes the timeout do nothing.
			jobsDao.scheduleNextJobExecution(jobConfigurationId);
		}	
	}
	
}
