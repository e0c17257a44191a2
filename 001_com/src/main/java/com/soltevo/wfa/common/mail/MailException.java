/*
 * Wraps mail building and sending failures with a message and a cause.
 */
package com.soltevo.wfa.common.mail;

import com.soltevo.wfa.common.WfaException;

public class MailException extends WfaException {

  public MailException( String message, Throwable cause ) {
    super(message, cause);
  }
}
