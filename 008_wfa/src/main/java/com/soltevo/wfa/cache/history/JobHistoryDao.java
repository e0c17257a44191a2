package com.soltevo.wfa.cache.history;

import javax.ejb.Local;

/**
 * The limit applies to each data source separately, not to the table as a whole.
 */
@Local
public interface JobHistoryDao {

    /**
     * Deletes acquisition execution history records so up to <b>limit</b> records per data source will be left
     * in the table
     * 
     * @param limit
     * The maximum number of records that will be left in the table per data source
     */
    public void purgeHistoryJobs(int limit);    
}
