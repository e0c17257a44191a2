package com.soltevo.wfa.engine.retention;

import com.soltevo.wfa.common.service.WfaService;

import javax.ejb.Local;
import javax.ejb.Timeout;
import javax.ejb.Timer;

/**
 * Service responsible for purging Engine records according to the configured
 * amount of records to keep ({@link com.soltevo.wfa.common.persistence.GlobalConfigDao#getWorkflowJobExecutionMaxRecords()}).
 */

@Local
public interface WorkflowExecutionLogsRetentionService extends WfaService {

	/**
	 * A timer request, should remove the Engine records up to the configured
	 * amount of records to keep ({@link com.soltevo.wfa.common.persistence.GlobalConfigDao#getWorkflowJobExecutionMaxRecords()}).
	 */
	@Timeout
	public void purgeWorkflowExecutionLogs(Timer timer);
}
