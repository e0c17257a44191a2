/*
 * Consumes job execution IDs from the workflow planning queue with at most one session, in a
 * required transaction under the job execution and planning notifier interceptors. An execution
 * whose planned time plus the obsolete factor has already passed is marked obsolete and not
 * planned. Otherwise its phase is set to PLANNING, it is planned, and its phase is set to
 * PENDING_EXECUTION.
 */
package com.soltevo.wfa.engine.job;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.engine.job.notification.WorkflowPlanningNotifierInterceptor;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;
import com.soltevo.wfa.engine.monitoring.model.Phase;
import com.soltevo.wfa.job.backend.JobsDao;
import com.soltevo.wfa.job.backend.JobsExecutionInterceptor;
import com.soltevo.wfa.job.model.JobExecution;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJB;
import javax.ejb.MessageDriven;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.jboss.ejb3.annotation.Pool;

/**
 * MDB for running portions of the workflow planning job.
 */
@MessageDriven(activationConfig = {
        @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue"),
        @ActivationConfigProperty(propertyName = "destination", propertyValue = "queue/WorkflowPlanningQueue"),
        @ActivationConfigProperty(propertyName = "maxSession", propertyValue = "1") })
@Pool(value = "WORKFLOW_PLANER_POOL")
public class WorkflowPlanningJobExecutorMDB implements MessageListener {

    @EJB
    private JobsDao jobsDao;
    @EJB
    private WorkflowPlanningJobExecutor workflowPlanningJobExecutor;
    @EJB
    private WorkflowMonitoringDao workflowMonitoringDao;

    @Override
    @Interceptors(value = { JobsExecutionInterceptor.class, WorkflowPlanningNotifierInterceptor.class })
    @TransactionAttribute(value = TransactionAttributeType.REQUIRED)
    public void onMessage(Message message) {
        try {
            // The message must be an ObjectMessage carrying an Integer; anything else throws a
            // ClassCastException, which the catch below wraps.
            Integer jobExecutionId = (Integer) ((ObjectMessage) message).getObject();

            long obsoleteFactor = jobsDao.getExecutionObsoleteFactor();
            JobExecution execution = jobsDao.getJobExecutionById(jobExecutionId);

            // For example, with next planned execution 1000, obsolete factor 500 and current time
            // 1600, 1500 is below 1600, so the execution is marked obsolete and its phase is left
            // unchanged.
            if(execution.getNextPlannedExecution() + obsoleteFactor < System.currentTimeMillis()) {
                jobsDao.obsoleteJobExecution(execution.getId());
                return;
            }

            workflowMonitoringDao.setWorkflowExecutionJobPhase(jobExecutionId, Phase.PLANNING);
            workflowPlanningJobExecutor.plan(jobExecutionId);
            // This phase is set only when plan returns normally; a planning failure propagates
            // before reaching it.
            workflowMonitoringDao.setWorkflowExecutionJobPhase(jobExecutionId, Phase.PENDING_EXECUTION);
        } catch (Exception e) {
            // Every exception is wrapped here, not only JMS ones, including the planning failure
            // thrown by the executor.
            throw new WfaException("Got a JMSException", e);
        }
    }

}
