/*
 * Holds SNMP settings as one mutable object for SnmpDao to load and save. All fields are public,
 * and nothing validates them. The no-arg constructor leaves every field at its Java default
 * (false, 0 or null), for callers that fill fields one by one.
 */
package com.soltevo.wfa.common.persistence;

/**
 * Holder of all the SNMP configuration parameters.
 */
public class SnmpConfiguration {
    public boolean enable;
    public String version;
    public String managementHost;
    public int managementPort;
    public boolean notifyOnWorkflowStart;
    public boolean notifyOnWorkflowCompletion;
    public boolean notifyOnWorkflowPause;
    public boolean notifyOnWorkflowFailure;
    public boolean notifyOnAcquisitionFailure;
    public boolean notifyOnPlanning;
    /**
     * The user name, protocols, passwords and engine id are plain strings, with no check of which
     * SNMP version uses them.
     */
    public String username;
    public String authenticationProtocol;
    public String authenticationPassword;
    public String privacyProtocol;
    public String privacyPassword;
    public String engineId;

    public SnmpConfiguration() {
    }

    /**
     * Argument order differs from field order: workflow failure comes before workflow pause here,
     * so callers must follow this parameter list, not the declaration order.
     */
    public SnmpConfiguration(boolean enable, String version, String managementHost, int managementPort, boolean notifyOnWorkflowStart,
            boolean notifyOnWorkflowCompletion, boolean notifyOnWorkflowFailure, boolean notifyOnWorkflowPause,
            boolean notifyOnAcquisitionFailure, boolean notifyOnPlanning,
            String username, String authenticationProtocol, String authenticationPassword, String privacyProtocol, String privacyPassword, String engineId) {
        this.enable = enable;
        this.version = version;
        this.managementHost = managementHost;
        this.managementPort = managementPort;
        this.notifyOnWorkflowStart = notifyOnWorkflowStart;
        this.notifyOnWorkflowCompletion = notifyOnWorkflowCompletion;
        this.notifyOnWorkflowFailure = notifyOnWorkflowFailure;
        this.notifyOnWorkflowPause = notifyOnWorkflowPause;
        this.notifyOnAcquisitionFailure = notifyOnAcquisitionFailure;
        this.notifyOnPlanning = notifyOnPlanning;
        this.username = username;
        this.authenticationProtocol = authenticationProtocol;
        this.authenticationPassword = authenticationPassword;
        this.privacyProtocol = privacyProtocol;
        this.privacyPassword = privacyPassword;
        this.engineId = engineId;

    }
}
