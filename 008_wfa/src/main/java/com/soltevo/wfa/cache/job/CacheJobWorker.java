/*
 * Declares the two ETL phases, extraction to files and then loading, plus the load timeout in
 * minutes that execute reports in timeout errors.
 */
package com.soltevo.wfa.cache.job;

import com.soltevo.wfa.cache.execution.ETLRunner;

import javax.ejb.Local;

@Local
public interface CacheJobWorker {
    void extractToFiles(ETLRunner etlRunner);

    void loadFromExtractedFilesGlobalizeAndLoad(ETLRunner etlRunner, boolean reservationEnable);

    int getTimeoutForGlobalizeAndLoad();
}
