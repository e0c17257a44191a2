/*
 * Reports workflow events to an SNMP manager as structured traps, with one binding per field
 * instead of a text line. Each sending method reads the stored SnmpConfiguration, checks the
 * enable flag and its event flag, and picks the version-1 or scoped form from the configured
 * version. The matching helper supplies the shared job, workflow, user and submission-time
 * bindings. The method then appends an event-specific current-time binding, plus the error text
 * for failures, and hands the PDU to the injected sender. Only start, pause, completion and
 * failure are sent; the other event methods are empty.
 */
package com.soltevo.wfa.engine.job.notification.snmp;

import com.soltevo.wfa.common.persistence.SnmpConfiguration;
import com.soltevo.wfa.common.persistence.SnmpDao;
import com.soltevo.wfa.common.snmp.SnmpNotificationSender;
import com.soltevo.wfa.engine.job.WorkflowJob;

import java.lang.management.ManagementFactory;
import java.util.GregorianCalendar;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.agent.mo.snmp.DateAndTime;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.VariableBinding;

@Stateless
public class WorkflowExecutionSnmpWfaMibNotifierImpl implements WorkflowExecutionSnmpWfaMibNotifier {
	
	/**
	 * Container-injected transport for every PDU; setSnmpSender can assign it directly.
	 */
	@EJB
	private SnmpNotificationSender snmpSender;
	/**
	 * Supplies the configuration read at the start of each sending method.
	 */
	@EJB
	private SnmpDao snmpDao;

	/**
	 * Event type .10 becomes specific trap 10 in the version-1 form and the snmpTrapOID value in
	 * the scoped form; the send time goes under .6 and the error text under .7.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void sendSnmpNotificationOnExecutionFailure(String userName, WorkflowJob workflowJob, int jobExecutionId, Exception e) {
		SnmpConfiguration snmpConfiguration = snmpDao.getSnmpConfiguration();
		if (snmpConfiguration.enable && snmpConfiguration.notifyOnWorkflowFailure) {
			// Any version other than "V1" in any letter case, including null, takes the scoped-PDU
			// branch. Apart from the event type in the scoped PDU, both branches add the same bindings
			// in the same order.
			if ("V1".equalsIgnoreCase(snmpConfiguration.version)) {
				PDUv1 notification = createPduWithCommonFields(userName, workflowJob, jobExecutionId, ".1.3.6.1.4.1.789.3.1.10");
				// new GregorianCalendar() starts at the current instant in the default time zone,
				// so this binding holds the send time, not the submission time the helper adds.
				notification.add(new VariableBinding(new OID(".1.3.6.1.4.1.789.3.1.6"), DateAndTime.makeDateAndTime(new GregorianCalendar())));
				// Falls back to e.toString() when the message is null, so the binding always
				// carries some text; e itself must not be null.
				notification.add(new VariableBinding(new OID(".1.3.6.1.4.1.789.3.1.7"), new OctetString(e.getMessage() != null ? e.getMessage() : e.toString())));
				snmpSender.sendNotification(snmpConfiguration.managementHost, snmpConfiguration.managementPort, notification);
			} else {
				ScopedPDU notification = createScopedPduWithCommonFields(userName, workflowJob, jobExecutionId, ".1.3.6.1.4.1.789.3.1.10");
				notification.add(new VariableBinding(new OID(".1.3.6.1.4.1.789.3.1.6"), DateAndTime.makeDateAndTime(new GregorianCalendar())));
				notification.add(new VariableBinding(new OID(".1.3.6.1.4.1.789.3.1.7"), new OctetString(e.getMessage() != null ? e.getMessage() : e.toString())));
				snmpSender.sendNotification(snmpConfiguration.managementHost, snmpConfiguration.managementPort, notification);
			}
		}
	}

	/**
	 * Partial success is dropped here even when the failure flag is set, whereas the text-message
	 * notifier reports it.
	 */
	@Override
	public void sendSnmpNotificationOnExecutionPartiallySuccessful(String userName, WorkflowJob workflowJob, int jobExecutionId) {
		// This notification is not sent.
	}

	/**
	 * Completion uses event type .9 and stamps the send time under .6, the same binding the
	 * failure event uses.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void sendSnmpNotificationOnExecutionComplete(String userName, WorkflowJob workflowJob, int jobExecutionId) {
		SnmpConfiguration snmpConfiguration = snmpDao.getSnmpConfiguration();
		if (snmpConfiguration.enable && snmpConfiguration.notifyOnWorkflowCompletion) {
			if ("V1".equalsIgnoreCase(snmpConfiguration.version)) {
				PDUv1 notification = createPduWithCommonFields(userName, workflowJob, jobExecutionId, ".1.3.6.1.4.1.789.3.1.9");
				notification.add(new VariableBinding(new OID(".1.3.6.1.4.1.789.3.1.6"), DateAndTime.makeDateAndTime(new GregorianCalendar())));
				snmpSender.sendNotification(snmpConfiguration.managementHost, snmpConfiguration.managementPort, notification);
			} else {
				ScopedPDU notification = createScopedPduWithCommonFields(userName, workflowJob, jobExecutionId, ".1.3.6.1.4.1.789.3.1.9");
				notification.add(new VariableBinding(new OID(".1.3.6.1.4.1.789.3.1.6"), DateAndTime.makeDateAndTime(new GregorianCalendar())));
				snmpSender.sendNotification(snmpConfiguration.managementHost, snmpConfiguration.managementPort, notification);
			}
		}
	}

	/**
	 * Start uses event type .8 and puts the send time under .5.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void sendSnmpNotificationOnExecutionStart(String userName, WorkflowJob workflowJob, int jobExecutionId) {
		SnmpConfiguration snmpConfiguration = snmpDao.getSnmpConfiguration();
		if (snmpConfiguration.enable && snmpConfiguration.notifyOnWorkflowStart) {
			if ("V1".equalsIgnoreCase(snmpConfiguration.version)) {
				PDUv1 notification = createPduWithCommonFields(userName, workflowJob, jobExecutionId, ".1.3.6.1.4.1.789.3.1.8");
				notification.add(new VariableBinding(new OID(".1.3.6.1.4.1.789.3.1.5"), DateAndTime.makeDateAndTime(new GregorianCalendar())));
				snmpSender.sendNotification(snmpConfiguration.managementHost, snmpConfiguration.managementPort, notification);
			} else {
				ScopedPDU notification = createScopedPduWithCommonFields(userName, workflowJob, jobExecutionId, ".1.3.6.1.4.1.789.3.1.8");
				notification.add(new VariableBinding(new OID(".1.3.6.1.4.1.789.3.1.5"), DateAndTime.makeDateAndTime(new GregorianCalendar())));
				snmpSender.sendNotification(snmpConfiguration.managementHost, snmpConfiguration.managementPort, notification);
			}
		}
	}
	
	/**
	 * Pause uses event type .11 and its own send-time binding, .12.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void sendSnmpNotificationOnExecutionPause(String userName, WorkflowJob workflowExecutionJob, int jobExecutionId) {
		SnmpConfiguration snmpConfiguration = snmpDao.getSnmpConfiguration();
		if (snmpConfiguration.enable && snmpConfiguration.notifyOnWorkflowPause) {
			if ("V1".equalsIgnoreCase(snmpConfiguration.version)) {
				PDUv1 notification = createPduWithCommonFields(userName, workflowExecutionJob, jobExecutionId, ".1.3.6.1.4.1.789.3.1.11");
				notification.add(new VariableBinding(new OID(".1.3.6.1.4.1.789.3.1.12"), DateAndTime.makeDateAndTime(new GregorianCalendar())));
				snmpSender.sendNotification(snmpConfiguration.managementHost, snmpConfiguration.managementPort, notification);
			} else {
				ScopedPDU notification = createScopedPduWithCommonFields(userName, workflowExecutionJob, jobExecutionId, ".1.3.6.1.4.1.789.3.1.11");
				notification.add(new VariableBinding(new OID(".1.3.6.1.4.1.789.3.1.12"), DateAndTime.makeDateAndTime(new GregorianCalendar())));
				snmpSender.sendNotification(snmpConfiguration.managementHost, snmpConfiguration.managementPort, notification);
			}
		}
	}

	/**
	 * Builds its PDUs directly, without the helpers or stored configuration. The id binding holds
	 * 0 and the fixed text goes in the binding the helpers use for the workflow name.
	 */
	@Override
	public void sendTestSnmpMessage(String version, String managementHost, int managementPort, String username, String authenticationProtocol, String authenticationPassword, String privacyProtocol, String privacyPassword) {
		if ("V1".equalsIgnoreCase(version)) {
			PDUv1 notification = new PDUv1();
			notification.setType(-92);
			notification.add(new VariableBinding(new OID(".1.3.6.1.4.1.789.3.1.1"), new UnsignedInteger32(0)));
			notification.add(new VariableBinding(new OID(".1.3.6.1.4.1.789.3.1.2"), new OctetString("Test SNMP Notification")));
			snmpSender.sendNotification(managementHost, managementPort, notification);
		} else {
			ScopedPDU notification = new ScopedPDU();
			notification.setType(-89);
			notification.add(new VariableBinding(new OID(".1.3.6.1.4.1.789.3.1.1"), new UnsignedInteger32(0)));
			notification.add(new VariableBinding(new OID(".1.3.6.1.4.1.789.3.1.2"), new OctetString("Test SNMP Notification")));
			snmpSender.sendNotification(managementHost, managementPort, notification);	
		}
	}

	@Override
	public void sendSnmpNotificationOnExecutionAbortion(String userName, WorkflowJob workflowJob, int jobExecutionId) {
		// This notification is not sent.
	}

	@Override
	public void sendSnmpNotificationOnExecutionResume(String userName, WorkflowJob workflowJob, int jobExecutionId) {
		// This notification is not sent.
	}

	/**
	 * Planning events are never reported in this format; the text-message notifier sends them
	 * under notifyOnPlanning.
	 */
	@Override
	public void sendSnmpNotificationOnPlanningStart(String userName, WorkflowJob workflowJob, int jobExecutionId) {
		// This notification is not sent.
	}

	@Override
	public void sendSnmpNotificationOnPlanningComplete(String userName, WorkflowJob workflowJob, int jobExecutionId) {
		// This notification is not sent.
	}

	@Override
	public void sendSnmpNotificationOnPlanningFailure(String userName, WorkflowJob workflowJob, int jobExecutionId, Exception e) {
		// This notification is not sent.
	}
	
	/**
	 * Adds the bindings every sent event shares, in this order: job id, workflow name, user,
	 * submission time. Keep it in step with the scoped version below, which adds the same four
	 * after the event type.
	 */
	private PDUv1 createPduWithCommonFields(String userName, WorkflowJob workflowJob, int jobExecutionId, String notificationType) {
		PDUv1 notification = new PDUv1();
		notification.setType(-92);
		// The event type becomes the enterprise and the specific trap, as a version-1 trap carries it.
		OID eventType = new OID(notificationType);
		// For .1.3.6.1.4.1.789.3.1.10, which has ten sub-identifiers, the enterprise is the first
		// nine: .1.3.6.1.4.1.789.3.1.
		notification.setEnterprise(new OID(eventType.getValue(), 0, eventType.size() - 1));
		notification.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
		// last() yields the final sub-identifier, which is 10 for failure and 8 for start.
		notification.setSpecificTrap(eventType.last());
		notification.add(new VariableBinding(new OID(".1.3.6.1.4.1.789.3.1.1"), new UnsignedInteger32(jobExecutionId)));
		notification.add(new VariableBinding(new OID(".1.3.6.1.4.1.789.3.1.2"), new OctetString(workflowJob.getWorkflowName())));
		notification.add(new VariableBinding(new OID(".1.3.6.1.4.1.789.3.1.3"), new OctetString(userName)));
		// The submission time goes through a calendar because makeDateAndTime takes a
		// GregorianCalendar; a null getCreated() would make setTime throw.
		GregorianCalendar submittedAt = new GregorianCalendar();
		submittedAt.setTime(workflowJob.getCreated());
		notification.add(new VariableBinding(new OID(".1.3.6.1.4.1.789.3.1.4"), DateAndTime.makeDateAndTime(submittedAt)));
		return notification;
	}
	
	/**
	 * Scoped-PDU twin of the method above; after the event type it must add the same bindings in
	 * the same order.
	 */
	private ScopedPDU createScopedPduWithCommonFields(String userName, WorkflowJob workflowJob, int jobExecutionId, String notificationType) {
		ScopedPDU notification = new ScopedPDU();
		notification.setType(-89);
		// sysUpTime and snmpTrapOID come first, as the scoped notification form expects; JVM
		// milliseconds divided by 10 give hundredths of a second.
		notification.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(ManagementFactory.getRuntimeMXBean().getUptime() / 10)));
		// The full event OID goes here unsplit, whereas the version-1 helper divides it into
		// enterprise and specific trap.
		notification.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(notificationType)));
		notification.add(new VariableBinding(new OID(".1.3.6.1.4.1.789.3.1.1"), new UnsignedInteger32(jobExecutionId)));
		notification.add(new VariableBinding(new OID(".1.3.6.1.4.1.789.3.1.2"), new OctetString(workflowJob.getWorkflowName())));
		notification.add(new VariableBinding(new OID(".1.3.6.1.4.1.789.3.1.3"), new OctetString(userName)));
		GregorianCalendar submittedAt = new GregorianCalendar();
		submittedAt.setTime(workflowJob.getCreated());
		notification.add(new VariableBinding(new OID(".1.3.6.1.4.1.789.3.1.4"), DateAndTime.makeDateAndTime(submittedAt)));
		return notification;
	}

	public void setSnmpDao(SnmpDao snmpDao) {
		this.snmpDao = snmpDao;
	}

	public void setSnmpSender(SnmpNotificationSender snmpSender) {
		this.snmpSender = snmpSender;
	}
}
