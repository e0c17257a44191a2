package com.soltevo.wfa.asup;

import com.soltevo.wfa.asup.dto.AsupConfigurationDto;
import com.soltevo.wfa.job.backend.JobsExecutionInterceptor;
import com.soltevo.wfa.ui.ServerMailFacade;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJB;
import javax.ejb.MessageDriven;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.jboss.ejb3.annotation.Pool;

/**
 * Message Driven Bean receiving AutoSupport job requests.
 * Weekly AutoSupport job requested: the MDB will send AutoSupport message using current configuration.
 */
@MessageDriven(
        activationConfig = {
                @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue"),
                @ActivationConfigProperty(propertyName = "destination", propertyValue = AsupJob.EXECUTION_QUEUE_NAME),
                @ActivationConfigProperty(propertyName = "maxSession", propertyValue = "1")
        })
@Pool("ASUP_EXECUTOR_POOL")
public class AsupJobExecutorMDB implements MessageListener {

    // With maxSession set to 1, the queue has a single consumer, so scheduled messages are
    // processed one at a time.
    @EJB
    private AsupFacade asupFacade;

    @EJB
    private ServerMailFacade mailFacade;

    /**
     * {@inheritDoc} <p>
     * <p>
     * The Interceptor processes exceptions thrown from the business logic (thrown from {@link #onMessage(javax.jms.Message)} method body).
     * <p>
     * Runs without a transaction.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    @Interceptors(JobsExecutionInterceptor.class)
    public void onMessage(Message message) {
        // The message body is ignored. Configuration is read fresh on each delivery, so changes
        // made after scheduling apply.
        AsupConfigurationDto asupConfigurationDto = asupFacade.getAsupConfiguration();
        // Makes the subject read "(SCHEDULED: Weekly)" instead of "(USER-TRIGGERED)".
        asupConfigurationDto.setSystemInitiated(true);
        asupFacade.sendNow(asupConfigurationDto, mailFacade.getMailConfiguration());
    }

}
