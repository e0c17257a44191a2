/*
 * Local EJB contract for sending an SNMP notification PDU, with or without an explicit port.
 */
package com.soltevo.wfa.common.snmp;

import javax.ejb.Local;

import org.snmp4j.PDU;

/**
 * Defines SNMP Service methods contract.
 */
@Local
public interface SnmpNotificationSender {

    void sendNotification(String host, int port, PDU notification);
    void sendNotification(String host, PDU notification);

}
