/*
 * Consumes job execution ids from a JMS queue and starts one workflow run for each. Every message
 * is expected to be an ObjectMessage holding an Integer id, and the bean marks that execution's
 * phase as EXECUTION, loads its WorkflowJob, refreshes the workflow name and passes the job to the
 * local executor. The two interceptors wrap every onMessage call, and a JMSException is rethrown
 * as a WfaException.
 */
package com.soltevo.wfa.engine.job;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.engine.job.notification.WorkflowExecutionNotifierInterceptor;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;
import com.soltevo.wfa.engine.monitoring.model.Phase;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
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
 * Up to 100 sessions read the queue concurrently, and bean instances come from the named pool, so
 * several workflows can execute at once.
 */
@MessageDriven(activationConfig = {
        @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue"),
        @ActivationConfigProperty(propertyName = "destination", propertyValue = "queue/WorkflowExecutionQueue"),
        @ActivationConfigProperty(propertyName = "maxSession", propertyValue = "100")
})
@Pool(value="WORKFLOW_EXECUTOR_POOL")
public class WorkflowExecutionJobExecutorMDB implements MessageListener {

    @EJB
    private JobsDao jobsDao;

    @EJB
    private TabularWorkflowDao workflowDao;

    @EJB
    private WorkflowExecutionJobExecutor executor;

    @EJB
    private WorkflowMonitoringDao workflowMonitoringDao;

    // NOT_SUPPORTED runs the delivery outside any container transaction.
    @Override
    @Interceptors({JobsExecutionInterceptor.class, WorkflowExecutionNotifierInterceptor.class})
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public void onMessage(Message message) {
        try {
            Integer jobExecutionId = (Integer) ((ObjectMessage)message).getObject();
            workflowMonitoringDao.setWorkflowExecutionJobPhase(jobExecutionId, Phase.EXECUTION);
            WorkflowJob job = (WorkflowJob) jobsDao.getJobExecutionById(jobExecutionId).getJobConfiguration();
            // Keep the job's workflow name in sync with the current workflow name
            String currentWorkflowName = workflowDao.getWorkflowNameById(job.getWorkflowId());
            // If the workflow was renamed after the job was stored, the job is updated to carry
            // the current name before it runs.
            if(!job.getWorkflowName().equals(currentWorkflowName)) {
                job.setWorkflowName(currentWorkflowName);
                jobsDao.updateJob(job);
            }
            executor.execute(job, jobExecutionId);
        } catch (JMSException e) {
            throw new WfaException("Got a JMSException", e);
        }
    }

}
