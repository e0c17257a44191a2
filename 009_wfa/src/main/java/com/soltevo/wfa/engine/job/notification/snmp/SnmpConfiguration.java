/*
 * Carries SNMP notification settings as public fields: an enable switch, the management host and
 * port, and one flag per workflow event (start, completion, pause, failure).
 */
package com.soltevo.wfa.engine.job.notification.snmp;

public class SnmpConfiguration {

    public boolean enable;
    public String managementHost;
    public int managementPort;
    public boolean notifyOnWorkflowStart;
    public boolean notifyOnWorkflowCompletion;
    public boolean notifyOnWorkflowPause;
    public boolean notifyOnWorkflowFailure;

    public SnmpConfiguration() {}

    /**
     * Failure precedes pause in the parameters, unlike the fields, so positional callers must pass
     * them in that order.
     */
    public SnmpConfiguration(
            boolean enable, String managementHost, int managementPort,
            boolean notifyOnWorkflowStart, boolean notifyOnWorkflowCompletion,
            boolean notifyOnWorkflowFailure, boolean notifyOnWorkflowPause) {
        this.enable = enable;
        this.managementHost = managementHost;
        this.managementPort = managementPort;
        this.notifyOnWorkflowStart = notifyOnWorkflowStart;
        this.notifyOnWorkflowCompletion = notifyOnWorkflowCompletion;
        this.notifyOnWorkflowFailure = notifyOnWorkflowFailure;
        this.notifyOnWorkflowPause = notifyOnWorkflowPause;
    }

}
