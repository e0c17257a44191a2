/*
 * Local EJB view of the notifier that sends events as structured bindings.
 */
package com.soltevo.wfa.engine.job.notification.snmp;

import javax.ejb.Local;

@Local
public interface WorkflowExecutionSnmpWfaMibNotifier extends WorkflowExecutionSnmpNotifier {
	
}
