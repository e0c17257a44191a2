package com.soltevo.wfa.common.mail;

import java.io.File;
import java.util.Collection;
import java.util.Map;

public interface MailService {

  /*
   * Send mail.
   * sendAddr - email addresses to send to
   * subject - subject of the message
   * msg - the message content as string.
   */
  public void send(Collection<String> sendAddr, String subject, String msg);

  /*
   * Send mail with atachement.
   * sendAddr - email addresses to send to
   * subject - subject of the message
   * msg - the message content as string.
   * attach - a file to add as attachment
   * attachName - the name of the attachment
   * headers - a map of headers to add
   */
  public void send(Collection<String> sendAddr, String subject, String msg, File attach, String attachName, Map<String,String> headers);
}
