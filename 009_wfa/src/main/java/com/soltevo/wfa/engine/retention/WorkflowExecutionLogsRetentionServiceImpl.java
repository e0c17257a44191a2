/*
 * Keeps workflow execution history bounded by purging execution instance and execution result
 * records down to a configured maximum on a daily timer. start creates a non-persistent interval
 * timer tagged with a fixed info string, and stop finds timers by that same string and cancels
 * them. The container then calls purgeWorkflowExecutionLogs on each tick, so start must run before
 * any purging happens.
 */
package com.soltevo.wfa.engine.retention;

import com.soltevo.wfa.command.execution.instance.ExecutionInstanceDao;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;

import org.apache.log4j.Logger;

@Stateless
public class WorkflowExecutionLogsRetentionServiceImpl implements WorkflowExecutionLogsRetentionService {

	private static final Logger logger = Logger.getLogger(WorkflowExecutionLogsRetentionServiceImpl.class);
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	private static final long CHECKUP_INTERVAL = 24*60*60*1000;
	private static final String WORKFLOW_EXECUTION_LOGS_RETENTION_SERVICE = "WORKFLOW_EXECUTION_LOGS_RETENTION_SERVICE";

	@Resource
	private TimerService timerService;

	@EJB
	private GlobalConfigDao globalConfigDao;

	@EJB
	private ExecutionInstanceDao executionInstanceDao;

	@EJB
	private WorkflowMonitoringDao workflowMonitoringDao;

	public void start() {
		logger.info("Starting a timer with interval of: " + CHECKUP_INTERVAL + " milliseconds");
		// The timer fires at once (delay 0) and then once a day; the false flag makes it
		// non-persistent. Calling start twice creates two timers.
		timerService.createIntervalTimer(0, CHECKUP_INTERVAL, new TimerConfig(WORKFLOW_EXECUTION_LOGS_RETENTION_SERVICE, false));
	}

	public void stop() {
		logger.info("Trying to stop timer...");
		boolean stopped = false;
		// Every timer whose info equals the tag is cancelled, so duplicates from repeated start
		// calls are all stopped; the warning is logged only when none matched.
		for (Object obj : timerService.getTimers()) {
			Timer timer = (Timer) obj;
			if (WORKFLOW_EXECUTION_LOGS_RETENTION_SERVICE.equals(timer.getInfo())) {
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
	public void purgeWorkflowExecutionLogs(Timer ignored) {
		logger.debug("Timer triggered");
		// The limit is read fresh on each tick and applied to execution instances first, then to
		// execution results.
		int limit = globalConfigDao.getWorkflowJobExecutionMaxRecords();
		logger.debug("Going to purge workflow execution instance records and leave up to " + limit + " records");
		executionInstanceDao.purgeExecutionInstances(limit);
		logger.debug("Going to purge workflow execution result records and leave up to " + limit + " records");
		workflowMonitoringDao.purgeWorkflowExecutionResults(limit);
	}


}
