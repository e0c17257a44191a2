package com.soltevo.wfa.job.backend;

import com.soltevo.wfa.common.service.WfaService;

import javax.ejb.Local;
import javax.ejb.Timeout;
import javax.ejb.Timer;

/**
 * resurrectZombieJobs is the timer callback. The implementation fires it every 30 minutes.
 */
@Local
public interface RecurringJobsWatchdogService extends WfaService {
	
	/**
	 * checks for 'zombie' recurring job configurations (i.e. those without next pending scheduled execution) 
	 * and resuscitates them.
	 * @param timer
	 */
	@Timeout 
	public void resurrectZombieJobs(Timer timer);
}
