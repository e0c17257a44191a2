/*
 * Turns workflow lifecycle events into SNMP traps whose whole payload is a single free-text
 * message. Each event method reads the stored SnmpConfiguration afresh and returns silently unless
 * both the global enable flag and that event's own flag are set. It then builds the text with
 * buildMessage and hands it to sendNotification. sendNotification wraps the text in a version-1
 * trap or a scoped PDU and passes it to the injected sender. Nothing is kept between calls except
 * the two injected collaborators, so calls may come in any order.
 */
package com.soltevo.wfa.engine.job.notification.snmp;

import com.soltevo.wfa.common.DateUtils;
import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.common.persistence.SnmpConfiguration;
import com.soltevo.wfa.common.persistence.SnmpDao;
import com.soltevo.wfa.common.snmp.SnmpNotificationSender;
import com.soltevo.wfa.engine.job.WorkflowJob;

import java.lang.management.ManagementFactory;
import java.util.Date;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.VariableBinding;

@Stateless
@SuppressWarnings("rawtypes")
public class WorkflowExecutionNetappGenericMibNotifierImpl implements WorkflowExecutionNetappGenericMibNotifier {
	
	/**
	 * Container-injected transport that every sent PDU goes through; setSnmpSender can assign it
	 * directly.
	 */
	@EJB
	private SnmpNotificationSender snmpSender;
	/**
	 * Source of the SnmpConfiguration read at the start of every event method.
	 */
	@EJB
	private SnmpDao snmpDao;
	
	@Override
	public void sendSnmpNotificationOnExecutionStart(String userName, WorkflowJob workflowJob, int jobExecutionId) {
		// Read on every call, so a changed configuration takes effect from the next event without
		// any restart of this bean.
		SnmpConfiguration snmpConfiguration = snmpDao.getSnmpConfiguration();
		if (snmpConfiguration.enable && snmpConfiguration.notifyOnWorkflowStart) {
			String message = buildMessage(userName, workflowJob, jobExecutionId, "Started", true);
			sendNotification(snmpConfiguration.version, snmpConfiguration.managementHost, snmpConfiguration.managementPort, message);
		}
	}

	@Override
	public void sendSnmpNotificationOnExecutionResume(String userName, WorkflowJob workflowJob, int jobExecutionId) {
		SnmpConfiguration snmpConfiguration = snmpDao.getSnmpConfiguration();
		// Resuming is gated by the start flag rather than a flag of its own, so turning off start
		// notices also silences resumes.
		if (snmpConfiguration.enable && snmpConfiguration.notifyOnWorkflowStart) {
			String message = buildMessage(userName, workflowJob, jobExecutionId, "Resumed", true);
			sendNotification(snmpConfiguration.version, snmpConfiguration.managementHost, snmpConfiguration.managementPort, message);
		}
	}

	@Override
	public void sendSnmpNotificationOnPlanningStart(String userName, WorkflowJob workflowJob, int jobExecutionId) {
		SnmpConfiguration snmpConfiguration = snmpDao.getSnmpConfiguration();
		// Planning start, completion and failure all share the notifyOnPlanning flag.
		if (snmpConfiguration.enable && snmpConfiguration.notifyOnPlanning) {
			String message = buildMessage(userName, workflowJob, jobExecutionId, "Planning Started", true);
			sendNotification(snmpConfiguration.version, snmpConfiguration.managementHost, snmpConfiguration.managementPort, message);
		}
	}

	@Override
	public void sendSnmpNotificationOnPlanningComplete(String userName, WorkflowJob workflowJob, int jobExecutionId) {
		SnmpConfiguration snmpConfiguration = snmpDao.getSnmpConfiguration();
		if (snmpConfiguration.enable && snmpConfiguration.notifyOnPlanning) {
			String message = buildMessage(userName, workflowJob, jobExecutionId, "Planning Completed", true);
			sendNotification(snmpConfiguration.version, snmpConfiguration.managementHost, snmpConfiguration.managementPort, message);
		}
	}

	@Override
	public void sendSnmpNotificationOnPlanningFailure(String userName, WorkflowJob workflowJob, int jobExecutionId, Exception e) {
		SnmpConfiguration snmpConfiguration = snmpDao.getSnmpConfiguration();
		if (snmpConfiguration.enable && snmpConfiguration.notifyOnPlanning) {
			String errorMessage = ExceptionUtils.getRootCauseMessage(e);
			// The root-cause text follows the verbose message, giving for example ...Planning
			// Failed at '<now>' errorMessage='x'.
			String message = buildMessage(userName, workflowJob, jobExecutionId, "Planning Failed", true) + " errorMessage='" + errorMessage + "'";
			sendNotification(snmpConfiguration.version, snmpConfiguration.managementHost, snmpConfiguration.managementPort, message);
		}
	}

	@Override
	public void sendSnmpNotificationOnExecutionPause(String userName, WorkflowJob workflowJob, int jobExecutionId) {
		SnmpConfiguration snmpConfiguration = snmpDao.getSnmpConfiguration();
		if (snmpConfiguration.enable && snmpConfiguration.notifyOnWorkflowPause) {
			// A pause is reported under the action text Waiting For Approval.
			String message = buildMessage(userName, workflowJob, jobExecutionId, "Waiting For Approval", true);
			sendNotification(snmpConfiguration.version, snmpConfiguration.managementHost, snmpConfiguration.managementPort, message);
		}
	}

	@Override
	public void sendSnmpNotificationOnExecutionComplete(String userName, WorkflowJob workflowJob, int jobExecutionId) {
		SnmpConfiguration snmpConfiguration = snmpDao.getSnmpConfiguration();
		if (snmpConfiguration.enable && snmpConfiguration.notifyOnWorkflowCompletion) {
			String message = buildMessage(userName, workflowJob, jobExecutionId, "Completed", true);
            sendNotification(snmpConfiguration.version, snmpConfiguration.managementHost, snmpConfiguration.managementPort, message);
        }
	}

	@Override
	public void sendSnmpNotificationOnExecutionFailure(String userName, WorkflowJob workflowJob, int jobExecutionId, Exception e) {
		SnmpConfiguration snmpConfiguration = snmpDao.getSnmpConfiguration();
		if (snmpConfiguration.enable && snmpConfiguration.notifyOnWorkflowFailure) {
			// Only this event uses the short form, so the text carries no user or times: for
			// workflow W and job 7 it reads Workflow 'W' with jobId '7' Failed errorMessage='...'.
			// The message of e itself is concatenated here, not a root cause, and a null message
			// shows as the word null.
			String message = buildMessage(userName, workflowJob, jobExecutionId, "Failed", false) + " errorMessage='" + e.getMessage() + "'";
			sendNotification(snmpConfiguration.version, snmpConfiguration.managementHost, snmpConfiguration.managementPort, message);
		}
	}

	@Override
	public void sendSnmpNotificationOnExecutionPartiallySuccessful(String userName, WorkflowJob workflowJob, int jobExecutionId) {
		SnmpConfiguration snmpConfiguration = snmpDao.getSnmpConfiguration();
		// Partial success is gated by the failure flag, as is abortion below.
		if (snmpConfiguration.enable && snmpConfiguration.notifyOnWorkflowFailure) {
			String message = buildMessage(userName, workflowJob, jobExecutionId, "Partially Successful", true);
			sendNotification(snmpConfiguration.version, snmpConfiguration.managementHost, snmpConfiguration.managementPort, message);
		}
	}

	@Override
	public void sendSnmpNotificationOnExecutionAbortion(String userName, WorkflowJob workflowJob, int jobExecutionId) {
		SnmpConfiguration snmpConfiguration = snmpDao.getSnmpConfiguration();
		if (snmpConfiguration.enable && snmpConfiguration.notifyOnWorkflowFailure) {
			String message = buildMessage(userName, workflowJob, jobExecutionId, "Aborted", true);
			sendNotification(snmpConfiguration.version, snmpConfiguration.managementHost, snmpConfiguration.managementPort, message);
		}
	}
	
	/**
	 * Each quoted value is closed by the following append, so the action always starts after a
	 * closing quote. Verbose, for workflow W, job 7 and user u, the text reads Workflow 'W' with
	 * jobId '7' submitted by 'u' submitted at '<created>' Started at '<now>'. Not verbose, it
	 * reads Workflow 'W' with jobId '7' Failed. Both dates are formatted by DateUtils.format.
	 */
	private String buildMessage(String userName, WorkflowJob workflowJob, int jobExecutionId, String action, boolean verbose) {
		StringBuilder sb = new StringBuilder("Workflow '").append(workflowJob.getWorkflowName()).append("' with jobId '").append(jobExecutionId);
		if (verbose) {
			sb.append("' submitted by '").append(userName).append("' submitted at '").append(DateUtils.format(workflowJob.getCreated()));
		}
		sb.append("' ").append(action);
		if (verbose) {
			sb.append(" at '").append(DateUtils.format(new Date())).append("'");
		}
		return sb.toString();
	}

	/**
	 * Uses the version, host and port passed in instead of the stored configuration, so the enable
	 * and event flags play no part.
	 */
	@Override
	public void sendTestSnmpMessage(String version, String managementHost, int managementPort, String username, String authenticationProtocol, String authenticationPassword, String privacyProtocol, String privacyPassword) {
		sendNotification(version, managementHost, managementPort, "Test SNMP Notification");
	}
	
	/**
	 * Any version other than V1 in any letter case, null included, takes the scoped branch,
	 * because equalsIgnoreCase returns false for null.
	 */
	private void sendNotification(String version, String managementHost, int managementPort, String message) {
		if ("V1".equalsIgnoreCase(version)) {
			// The version-1 trap has a fixed enterprise OID and carries the message as its only
			// binding.
			PDUv1 notification = new PDUv1();
			notification.setType(-92);
			notification.setEnterprise(new OID(".1.3.6.1.4.1.789.1.1.12.0"));
			notification.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
			notification.add(new VariableBinding(new OID(".1.3.6.1.4.1.789.1.1.12.0.2"), new OctetString(message)));
			snmpSender.sendNotification(managementHost, managementPort, notification);
		} else {
			// The scoped PDU begins with sysUpTime and snmpTrapOID, the two bindings the SNMPv2
			// notification form puts first, followed by the message and an enterprise binding.
			ScopedPDU notification = new ScopedPDU();
			notification.setType(-89);
			// TimeTicks count hundredths of a second and JVM uptime is in milliseconds, hence the
			// division: 123456 ms gives 12345 ticks.
			notification.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(ManagementFactory.getRuntimeMXBean().getUptime() / 10)));
            notification.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(".1.3.6.1.4.1.789.3.1.1")));
			notification.add(new VariableBinding(new OID(".1.3.6.1.4.1.789.1.1.12.0.2"), new OctetString(message)));
			notification.add(new VariableBinding(SnmpConstants.snmpTrapEnterprise, new OID(".1.3.6.1.4.1.789.3")));
            snmpSender.sendNotification(managementHost, managementPort, notification);
		}
	}

	public void setSnmpSender(SnmpNotificationSender snmpSender) {
		this.snmpSender = snmpSender;
	}

	public void setSnmpDao(SnmpDao snmpDao) {
		this.snmpDao = snmpDao;
	}
}
