/*
 * Runs the two ETL phases of a cache job as separate container calls: extraction to files outside
 * any transaction, then loading, globalizing and optional reservation congruence tests inside one
 * transaction capped by a shared timeout.
 */
package com.soltevo.wfa.cache.job;

import com.soltevo.wfa.cache.execution.ETLRunner;
import com.soltevo.wfa.cache.reservations.ReservationCongruenceTestRunner;

import java.util.concurrent.TimeUnit;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.jboss.ejb3.annotation.TransactionTimeout;

@Stateless
public class CacheJobWorkerImpl implements CacheJobWorker {
    /**
     * In minutes; used as the load transaction timeout and returned by
     * getTimeoutForGlobalizeAndLoad, so the two always agree.
     */
    private static final int TRANSACTION_TIMEOUT = 15;

    @EJB
    private ReservationCongruenceTestRunner reservationCongruenceTestRunner;

    /**
     * NEVER makes the container reject a call made while a transaction is active.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public void extractToFiles(ETLRunner etlRunner) {
        etlRunner.extractToFiles();
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @TransactionTimeout(value = TRANSACTION_TIMEOUT, unit = TimeUnit.MINUTES)
    public void loadFromExtractedFilesGlobalizeAndLoad(ETLRunner etlRunner, boolean reservationsEnabled) {
        etlRunner.loadFromExtractedFilesGlobalizeAndLoad();

        if (reservationsEnabled)
            reservationCongruenceTestRunner.runCongruenceTests();

        etlRunner.verifyNotCommitted("ETL completed successfully");
    }

    @Override
    public int getTimeoutForGlobalizeAndLoad() {
        return TRANSACTION_TIMEOUT;
    }
}
