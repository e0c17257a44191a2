package com.soltevo.wfa.common.snmp;

import com.soltevo.wfa.common.WfaException;

import javax.ejb.ApplicationException;

/**
 * Exception thrown in case of issue with sending SNMP Notification.
 */
@ApplicationException
public class WfaSnmpException extends WfaException {
    public WfaSnmpException(String s, Exception e) {
        super(s, e);
    }
}
