/*
 * Dispatches due job executions to JMS queues on a three-second timer. start creates a
 * non-persistent interval timer, then cancels executions still in a non-final state and
 * reschedules recurring ones. stop cancels timers tagged JOBS_DAEMON. Each timeout asks JobsDao
 * for the next scheduled executions, marks each one pending and sends its id to the queue named by
 * that execution. A send failure marks only that execution failed and does not stop the loop.
 */
package com.soltevo.wfa.job.backend;

import com.soltevo.wfa.common.JmsUtils;
import com.soltevo.wfa.job.model.JobExecution;

import java.util.Collection;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

import org.apache.log4j.Logger;

@Stateless
public class JobsDaemonImpl implements JobsDaemon {

	private static final Logger logger = Logger.getLogger(JobsDaemonImpl.class);
	/**
	 * Used as both the initial delay and the period of the timer.
	 */
	private static final int CHECKUP_INTERVAL = 3000; // 3 seconds
	/**
	 * Timer info tag; stop matches on it to find this daemon's timer among the bean's timers.
	 */
	private static final String JOBS_DAEMON = "JOBS_DAEMON";
	
	@Resource
	private TimerService timerService;
	
	@Resource(mappedName = "java:/ConnectionFactory")
	private QueueConnectionFactory queueConnectionFactory;
	
	@EJB
	private JobsDao jobsDao;
	
	@Override
	public void start() {

		logger.info("Starting a timer with interval of: " + CHECKUP_INTERVAL);
		// Non-persistent timers do not survive a server restart, so start must run again after
		// each restart to recreate the timer.
		timerService.createIntervalTimer(CHECKUP_INTERVAL, CHECKUP_INTERVAL, new TimerConfig(JOBS_DAEMON, false /* not to persist */));
		
		// Mark all incomplete jobs as canceled on startup and reschedule the recurring ones.
		logger.info("Stopping all incomplete jobs");
		jobsDao.cancelAllNonFinalStateJobExecutions();
		logger.info("Rescheduling all recurring jobs");
		jobsDao.rescheduleAllRecurringJobExecutions();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void stop() {
		logger.info("Trying to stop timer...");
		boolean stopped = false;
		// Every timer carrying the tag is canceled, so extra timers left by repeated start calls
		// are removed too.
		for (Timer timer : (Collection<Timer>)timerService.getTimers()) {
			if (JOBS_DAEMON.equals(timer.getInfo())) {
				timer.cancel();
				logger.info("Timer stopped");
				stopped = true;
			}
		}
		if (!stopped) 
			logger.warn("Could not stop timer");
	}
	
	@Timeout
	public void scheduleJobs(Timer timer) {

		if(logger.isDebugEnabled()) {
			logger.debug("Timer triggered");
		}

		sendNextJobs();
	}


	private void sendNextJobs() {
		List<JobExecution> executions = jobsDao.getNextScheduledJobs();

		if (!executions.isEmpty() && logger.isDebugEnabled()) {
			logger.debug("sending: " + executions.size() + " jobs");
		}
		
		for (JobExecution jobExecution : executions) {
			String queueName = jobExecution.getExecutionQueueName();
			sendJobToQueue(jobExecution, queueName);
		}		
	}
	
	private void sendJobToQueue(JobExecution jobExecution, String queueName) { 
		// The status becomes pending before the send; if the send fails, the catch below
		// overwrites it with failed.
		jobsDao.updateJobExecutionToPending(jobExecution.getId());	
		QueueConnection queueConnection = null;
		QueueSession session = null;
		QueueSender sender = null;
		try {
			Queue queue = (Queue) JmsUtils.getDestination(queueName);
			queueConnection = queueConnectionFactory.createQueueConnection();
			session = queueConnection.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
			// Only the execution id travels in the message; the consumer's interceptor reloads the
			// execution by that id.
			ObjectMessage message = session.createObjectMessage(jobExecution.getId());
			sender = session.createSender(queue);
			// With non-persistent delivery the broker does not keep a queued message across its
			// own restart.
			sender.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			sender.send(message);
		}
		catch (Exception e) {
			// Catching every Exception, including destination lookup failures, confines the damage
			// to this execution, and sendNextJobs goes on with the rest.
			jobsDao.updateJobExecutionToFailed(jobExecution.getId(), e);
			logger.error("Could not send Job: '" + jobExecution + "' to Queue: '" + queueName + "'", e);
		}
		finally {
			// Resources close in reverse order of creation, and each close has its own try so that
			// one failure does not skip the rest.
			if (sender != null) {
				try {
					sender.close();
				} catch (JMSException e) {
					logger.warn("Failed closing queue sender", e);
				}
			}
			if (session != null) {
				try {
					session.close();
				} catch (JMSException e) {
					logger.warn("Failed closing queue session", e);
				}
			}
			if (queueConnection != null) {
				try {
					queueConnection.close();
				} catch (JMSException e) {
					logger.warn("Failed closing queue connection", e);
				}
			}
		}
	}
}
