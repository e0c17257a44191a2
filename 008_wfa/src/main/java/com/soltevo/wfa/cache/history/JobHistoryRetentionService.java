package com.soltevo.wfa.cache.history;

import com.soltevo.wfa.common.service.WfaService;

import javax.ejb.Local;
import javax.ejb.Timeout;
import javax.ejb.Timer;

/**
 * Auto-starts the <i>data source acquisition execution history retention</i> service, responsible for limiting the
 * number of acquisition execution records left per <i>data source</i> in the table
 */
@Local
public interface JobHistoryRetentionService extends WfaService {

    /**
     * When invoked by the timer, deletes acquisition execution history records so up to <i>GlobalConfigEntry.CACHE_JOB
     * _EXECUTION_MAX_RECORDS</i> records per data source will be left in the table
     * 
     * @param timer
     * The timer that triggered the invocation
     */
    @Timeout
    public void purgeHistoryJobs(Timer timer);
}
