package com.soltevo.wfa.cache.job;

import com.soltevo.wfa.cache.execution.ETLRunner;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.seldania.util.MapOfLists;

import javax.ejb.Local;

@Local
public interface CacheJobExecutor {

    /**
     * Execute the provided job.
     * If the cache schema for the job needs to be reset, reset it
     * Extracts data source configuration from cacheJob
     *   Runs ETL and returns the ETL warnings
     * @param cacheJob
     * @return MapOfLists of warnings.
     */
    MapOfLists<String, String> execute(Integer jobExecutionId, CacheJob cacheJob);

    /**
     * Extracts to files first, then loads from those files.
     */
    void runETL(ETLRunner etlRunner);

    /**
     * Alters the tables in the cache database to match the current scheme definition.
     */
    void createSchemeTables(Scheme scheme);
}
