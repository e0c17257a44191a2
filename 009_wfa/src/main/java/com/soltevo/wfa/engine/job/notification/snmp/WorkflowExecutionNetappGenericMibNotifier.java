/*
 * Local EJB view of the notifier that sends each event as one text message.
 */
package com.soltevo.wfa.engine.job.notification.snmp;

import javax.ejb.Local;

@Local
public interface WorkflowExecutionNetappGenericMibNotifier extends WorkflowExecutionSnmpNotifier {
	
}
