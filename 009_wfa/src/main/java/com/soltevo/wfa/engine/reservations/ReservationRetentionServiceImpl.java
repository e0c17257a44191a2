/*
 * Stateless bean that runs the reservation purge on an EJB interval timer. start creates a
 * non-persistent timer tagged with a fixed info string, and stop cancels every timer carrying that
 * tag. Each timeout takes the shared write lock, reads the current configuration, and asks the DAO
 * to purge by job status with one of two TTLs. The lock is released in finally, and the timings
 * for lock waiting and the critical section are logged.
 */
package com.soltevo.wfa.engine.reservations;

import com.soltevo.wfa.common.persistence.AcquisitionReservationLocker;
import com.soltevo.wfa.common.stats.MethodInvocationTimer;
import com.soltevo.wfa.job.model.JobStatus;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;

import org.apache.log4j.Logger;

@Stateless
public class ReservationRetentionServiceImpl implements ReservationRetentionService {

	private static final Logger logger = Logger.getLogger(ReservationRetentionServiceImpl.class);
	
    /**
     * 1000 * 60 * 30 = 1,800,000 ms, computed in int and widened to long.
     */
    private static final long CHECKUP_INTERVAL =  1000 * 60 * 30; // 30 minutes
    private static final String RESERVATION_RETENTION_SERVICE = "RESERVATION_RETENTION_SERVICE";
    
    @Resource
    private TimerService timerService;
    
    @EJB
    private ReservationsDao reservationsDao;



	public void start() {
		logger.info("Starting a timer with interval of: " + CHECKUP_INTERVAL);
		// Zero initial delay fires the first purge at once; a non-persistent timer does not
		// survive a server restart, so start must be called again.
		timerService.createIntervalTimer(0, CHECKUP_INTERVAL, new TimerConfig(RESERVATION_RETENTION_SERVICE, false));
	}

	public void stop() {
		logger.info("Trying to stop timer...");
		boolean stopped = false;
		for (Object obj : timerService.getTimers()) {
			Timer timer = (Timer) obj;
			// Only timers tagged with this service's info are cancelled, and every matching one
			// is, so repeated start calls are all undone.
			if (RESERVATION_RETENTION_SERVICE.equals(timer.getInfo())) {
				timer.cancel();
				logger.info("Timer stopped");
				stopped = true;
			}
		}

		if (!stopped) {
			logger.warn("Could not stop timer");
		}
	}
	
    @Override
    @Timeout
    public void purgeObsoleteReservations(Timer timer) {
    	logger.info("Timer triggered");
    	MethodInvocationTimer invocationTimer = new MethodInvocationTimer();
        try {
            invocationTimer.start();

            // The release in finally pairs with this call and still runs if a purge throws.
            AcquisitionReservationLocker.tryWriteLock(120);
           
            invocationTimer.stop(true, "tryWriteLock", new Object[] { RESERVATION_RETENTION_SERVICE });
            invocationTimer.start();
            // The configuration is read on every run, so changed retention periods apply from the
            // next trigger.
            long reservationExpirationTtl = reservationsDao.getConfiguration().getReservationExpirationInMillis();
            
            // Completed and Partially Successful workflows
            reservationsDao.purgeObsoleteReservationsByJobStatusAndTTL(JobStatus.COMPLETED, reservationExpirationTtl);
            reservationsDao.purgeObsoleteReservationsByJobStatusAndTTL(JobStatus.PARTIALLY_SUCCESSFUL, reservationExpirationTtl);

            // Failed, canceled and obsolete jobs keep their reservations for the day-based period.
            long resumableWorkflowTtl = reservationsDao.getConfiguration().getFailedReservationExpirationInMillis();
            // Failed, Cancelled and Obsolete workflows
            reservationsDao.purgeObsoleteReservationsByJobStatusAndTTL(JobStatus.FAILED, resumableWorkflowTtl);
            reservationsDao.purgeObsoleteReservationsByJobStatusAndTTL(JobStatus.CANCELED, resumableWorkflowTtl);
            reservationsDao.purgeObsoleteReservationsByJobStatusAndTTL(JobStatus.OBSOLETE, resumableWorkflowTtl);
            
        } finally {
        	AcquisitionReservationLocker.releaseWriteLock();
            invocationTimer.stop(true, "Critical Section", new Object[] { RESERVATION_RETENTION_SERVICE });
        }
    }

}
