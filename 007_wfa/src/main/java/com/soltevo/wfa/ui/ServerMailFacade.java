/*
 * Remote contract for reading and saving the mail configuration and for sending a test mail to a
 * recipient.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.mail.MailConfiguration;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;

@Local
@RemoteDestination
public interface ServerMailFacade {

    MailConfiguration getMailConfiguration();

    void saveMailConfiguration(MailConfiguration persistentMailConfiguration);

    void sendTestMail(MailConfiguration mailConfiguration, String recipient);

}
