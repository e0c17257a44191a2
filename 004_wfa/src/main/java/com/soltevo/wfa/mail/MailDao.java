/*
 * Local EJB contract for loading and saving the SMTP mail configuration.
 */
package com.soltevo.wfa.mail;

import javax.ejb.Local;

@Local
public interface MailDao
{
     MailConfiguration getMailConfiguration();

     void saveMailConfiguration( MailConfiguration mailConfiguration );
}
