/*
 * Consumes messages from the cache acquisition queue, each carrying a job execution id, loads that
 * execution's configuration as a CacheJob and runs it through CacheJobExecutor.
 */
package com.soltevo.wfa.cache.job;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.job.backend.JobsDao;
import com.soltevo.wfa.job.backend.JobsExecutionInterceptor;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJB;
import javax.ejb.MessageDriven;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.jboss.ejb3.annotation.Pool;

/**
 * maxSession 1 allows a single concurrent JMS session, so queued acquisitions are processed one at
 * a time.
 */
@MessageDriven(
        activationConfig = {
                @ActivationConfigProperty(
                        propertyName = "destinationType",
                        propertyValue = "javax.jms.Queue"),
                @ActivationConfigProperty(
                        propertyName = "destination",
                        propertyValue = CacheJob.EXECUTION_QUEUE_NAME),
                @ActivationConfigProperty( // Set JMS Session Concurrency Mode (pool size)
                        propertyName = "maxSession",
                        propertyValue = "1")
        })
@Pool(value = "CACHE_EXECUTOR_POOL")
public class CacheJobExecutorMDB implements MessageListener
{
    @EJB
    private JobsDao jobsDao;

    @EJB
    private CacheJobExecutor cacheJobExecutor;

    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    @Interceptors(JobsExecutionInterceptor.class)
    public void onMessage(Message message) {
        try {
            // The message must be an ObjectMessage holding an Integer, and the configuration must
            // be a CacheJob; otherwise a cast fails with a runtime exception. The warnings that
            // execute returns are dropped here because execute already logs them when the id is
            // non-null.
            Integer jobExecutionId = (Integer) ((ObjectMessage) message).getObject();
            CacheJob job = (CacheJob) jobsDao.getJobExecutionById(jobExecutionId).getJobConfiguration();
            cacheJobExecutor.execute(jobExecutionId, job);
        } catch (JMSException e) {
            // Only JMSException is wrapped; runtime failures from execute propagate unchanged.
            throw new WfaException("Got a JMSException", e);
        }
    }
}
