/*
 * Maps the SMTP mail settings onto separate entries of the global configuration store. Reading
 * builds a fresh MailConfiguration from four keyed values plus the dedicated sender-email
 * accessor. Saving writes the same five fields back the same way. Nothing is kept between calls
 * apart from the injected store.
 */
package com.soltevo.wfa.mail;

import com.soltevo.wfa.common.persistence.GlobalConfigDao;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class MailDaoImpl implements MailDao
{

     @EJB
     private GlobalConfigDao globalConfigDao;

     /**
      * Public, unlike the other keys, so code outside this bean can refer to the server address
      * entry directly.
      */
     public static final String SERVER_ADDRESS_CONFIG_KEY = "smtp.server.address";
     private static final String USER_NAME_CONFIG_KEY = "smtp.user.name";
     private static final String PASSWORD_CONFIG_KEY = "smtp.password";
     private static final String ENABLED_CONFIG_KEY = "smtp.enabled";

     /**
      * Returns the mail configuration.
      *
      * @return the mail configuration
      */
     @Override
     public MailConfiguration getMailConfiguration()
     {
          // A new object is built on every call, so changes made to it are stored only when passed
          // to saveMailConfiguration.
          MailConfiguration mailConfiguration = new MailConfiguration();
          mailConfiguration.setEnabled( globalConfigDao.getBooleanValue( ENABLED_CONFIG_KEY ) );
          mailConfiguration.setServerAddress( globalConfigDao.getValue( SERVER_ADDRESS_CONFIG_KEY ) );
          mailConfiguration.setSenderEmail( globalConfigDao.getSmtpSenderEmail() );
          mailConfiguration.setUserName( globalConfigDao.getValue( USER_NAME_CONFIG_KEY ) );
          // The password is read through the encrypted accessor, the counterpart of the
          // setEncryptedValue call used when saving.
          mailConfiguration.setPassword( globalConfigDao.getEncryptedValue( PASSWORD_CONFIG_KEY ) );

          return mailConfiguration;
     }

     /**
      * Saves a mail configuration into the DB
      *
      * @param mailConfiguration the config to save
      */
     @Override
     public void saveMailConfiguration( MailConfiguration mailConfiguration )
     {
          globalConfigDao.setValue( ENABLED_CONFIG_KEY, mailConfiguration.isEnabled() );
          globalConfigDao.setValue( SERVER_ADDRESS_CONFIG_KEY, mailConfiguration.getServerAddress() );
          globalConfigDao.setSmtpSenderEmail( mailConfiguration.getSenderEmail() );
          globalConfigDao.setValue( USER_NAME_CONFIG_KEY, mailConfiguration.getUserName() );
          globalConfigDao.setEncryptedValue( PASSWORD_CONFIG_KEY, mailConfiguration.getPassword() );
     }
}
