/*
 * Lets callers in the admin role read and save the mail configuration through the mail DAO, and
 * send a test message. The test uses the configuration passed in rather than the stored one, so
 * settings can be tried before they are saved. Exceptions pass through the exception-logging
 * interceptor.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.mail.MailService;
import com.soltevo.wfa.common.mail.MailServiceImpl;
import com.soltevo.wfa.mail.MailConfiguration;
import com.soltevo.wfa.mail.MailDao;
import com.soltevo.wfa.utils.ExceptionLoggingInterceptor;

import java.util.Collection;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;

/**
 * Mail facade implementation
 *
 */
@Stateless
@RolesAllowed({"admin"})
@Interceptors({ExceptionLoggingInterceptor.class})
public class MailFacadeImpl implements ServerMailFacade {

    @EJB
    private MailDao mailDao;

    //--- Overriding methods

    /* (non-Javadoc)
     * @see com.soltevo.wfa.ui.ServerMailFacade#getMailConfiguration()
     */
    @Override
    public MailConfiguration getMailConfiguration() {
        return mailDao.getMailConfiguration();
    }

    /* (non-Javadoc)
     * @see com.soltevo.wfa.ui.ServerMailFacade#saveMailConfiguration(com.soltevo.wfa.mail.MailConfiguration)
     */
    @Override
    public void saveMailConfiguration(MailConfiguration mailConfiguration) {
        mailDao.saveMailConfiguration(mailConfiguration);
    }

    /* (non-Javadoc)
     * @see com.soltevo.wfa.ui.ServerMailFacade#sendTestMail(com.soltevo.wfa.mail.MailConfiguration, java.lang.String)
     */
    @Override
    public void sendTestMail(MailConfiguration mailConfiguration,
            String sendTestMailTo) {
        // A new mail service is built for each test from the given server, sender and credentials.
        MailService mailService = new MailServiceImpl(mailConfiguration
                .getServerAddress(), mailConfiguration
                .getSenderEmail(), mailConfiguration
                .getUserName(), mailConfiguration
                .getPassword());

        // The target string is split on commas, so one test can reach several recipients.
        Collection<String> addresses = StringUtils.splitValues(sendTestMailTo, ",");
        mailService.send(addresses, "Test Message From WFA",
                "This is a test message from WFA.");
    }
}
