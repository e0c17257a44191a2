/*
 * Contract shared by both SNMP notifiers, with one method per workflow event: execution start,
 * pause, completion, failure, partial success, abortion and resume, plus planning start,
 * completion and failure. Each event method receives the acting user, the job and its execution
 * id, and the failure methods also receive the exception. The two local sub-interfaces extend this
 * contract, and each implementation decides for itself which events it actually sends.
 */
package com.soltevo.wfa.engine.job.notification.snmp;

import com.soltevo.wfa.engine.job.WorkflowJob;

public interface WorkflowExecutionSnmpNotifier {

	public void sendSnmpNotificationOnExecutionStart(String userName, WorkflowJob workflowJob, int jobExecutionId);
	public void sendSnmpNotificationOnExecutionPause(String userName, WorkflowJob workflowJob, int jobExecutionId);
	public void sendSnmpNotificationOnExecutionComplete(String userName, WorkflowJob workflowJob, int jobExecutionId);
	public void sendSnmpNotificationOnExecutionFailure(String userName, WorkflowJob workflowJob, int jobExecutionId, Exception e);
	public void sendSnmpNotificationOnExecutionPartiallySuccessful(String userName, WorkflowJob workflowJob, int jobExecutionId);
	public void sendSnmpNotificationOnExecutionAbortion(String userName, WorkflowJob workflowJob, int jobExecutionId);
	public void sendSnmpNotificationOnExecutionResume(String userName, WorkflowJob workflowJob, int jobExecutionId);
	
	public void sendSnmpNotificationOnPlanningStart(String userName, WorkflowJob workflowJob, int jobExecutionId);
	public void sendSnmpNotificationOnPlanningComplete(String userName, WorkflowJob workflowJob, int jobExecutionId);
	public void sendSnmpNotificationOnPlanningFailure(String userName, WorkflowJob workflowJob, int jobExecutionId, Exception e);
	
	/**
	 * Unlike the event methods, this one is given the connection settings explicitly instead of
	 * using stored configuration.
	 */
	public void sendTestSnmpMessage(String version, String managementHost, int managementPort, String username,
			String authenticationProtocol, String authenticationPassword, String privacyProtocol, String privacyPassword);
}
