/*
 * Maps SNMP settings to and from individual keys in the global configuration store. Reading builds
 * a fresh SnmpConfiguration field by field through the injected GlobalConfigDao, and saving writes
 * each field back under the same key. Booleans and the port go through typed getters, and the
 * other settings are read as strings. The two passwords pass through encryptPassword before they
 * are stored, so the stored password values are the output of EncryptedStringType.encrypt rather
 * than the plain text.
 */
package com.soltevo.wfa.common.persistence;

import javax.ejb.EJB;
import javax.ejb.Stateless;

/**
 * Implementation of the <code>SnmpDao</code>.
 */
@Stateless
public class SnmpDaoImpl implements SnmpDao 
{
    /**
     * Keys in the global configuration store. The getter and saveSnmpConfiguration must use the
     * same constant for each field, so renaming one would leave values already stored under the
     * old key unread.
     */
    private static final String SNMP_ENABLE = "snmp.enable";
    private static final String SNMP_VERSION = "snmp.version";
    private static final String SNMP_NOTIFY_ON_PLANNING = "snmp.notify.on.planning";
    private static final String SNMP_NOTIFY_ON_START = "snmp.notify.on.start";
    private static final String SNMP_NOTIFY_ON_END = "snmp.notify.on.end";
    private static final String SNMP_NOTIFY_ON_FAILURE = "snmp.notify.on.failure";
    private static final String SNMP_NOTIFY_ON_PAUSED = "snmp.notify.on.paused";
    private static final String SNMP_NOTIFY_ON_ACQUISITION_FAILURE = "snmp.notify.on.acquisition.failure";
    private static final String SNMP_MANAGEMENT_HOST = "snmp.management.host";
    private static final String SNMP_MANAGEMENT_PORT = "snmp.management.port";
    private static final String SNMP_AUTHENTICATION_PROTOCOL = "snmp.authentication.protocol";
    private static final String SNMP_PRIVACY_PROTOCOL = "snmp.privacy.protocol";
    private static final String SNMP_USERNAME = "snmp.username";
    private static final String SNMP_AUTHENTICATION_PASSWORD = "snmp.authentication.password";
    private static final String SNMP_PRIVACY_PASSWORD = "snmp.privacy.password";
    /**
     * Injected by the container; it is the only store this class reads from or writes to.
     */
    @EJB
    private GlobalConfigDao globalConfigDao;


    @Override
    public SnmpConfiguration getSnmpConfiguration() 
    {
        // A new object is built on each call, so callers can change it without touching the store
        // until they pass it to saveSnmpConfiguration.
        SnmpConfiguration snmpConfiguration = new SnmpConfiguration();
        snmpConfiguration.enable = globalConfigDao.getBooleanValue(SNMP_ENABLE);
        snmpConfiguration.version = globalConfigDao.getValue(SNMP_VERSION);
        snmpConfiguration.notifyOnWorkflowStart = globalConfigDao.getBooleanValue(SNMP_NOTIFY_ON_START);
        snmpConfiguration.notifyOnWorkflowCompletion = globalConfigDao.getBooleanValue(SNMP_NOTIFY_ON_END);
        snmpConfiguration.notifyOnWorkflowFailure = globalConfigDao.getBooleanValue(SNMP_NOTIFY_ON_FAILURE);
        snmpConfiguration.notifyOnWorkflowPause = globalConfigDao.getBooleanValue(SNMP_NOTIFY_ON_PAUSED);
        snmpConfiguration.notifyOnAcquisitionFailure = globalConfigDao.getBooleanValue(SNMP_NOTIFY_ON_ACQUISITION_FAILURE);
        snmpConfiguration.notifyOnPlanning = globalConfigDao.getBooleanValue(SNMP_NOTIFY_ON_PLANNING);
        snmpConfiguration.managementHost = globalConfigDao.getValue(SNMP_MANAGEMENT_HOST);
        // The port is the only setting read through getIntValue; every other non-boolean setting
        // is read with getValue.
        snmpConfiguration.managementPort = globalConfigDao.getIntValue(SNMP_MANAGEMENT_PORT);
        snmpConfiguration.authenticationProtocol = globalConfigDao.getValue(SNMP_AUTHENTICATION_PROTOCOL);
        snmpConfiguration.privacyProtocol = globalConfigDao.getValue(SNMP_PRIVACY_PROTOCOL);
        snmpConfiguration.username = globalConfigDao.getValue(SNMP_USERNAME);
        snmpConfiguration.authenticationPassword = globalConfigDao.getValue(SNMP_AUTHENTICATION_PASSWORD);
        snmpConfiguration.privacyPassword = globalConfigDao.getValue(SNMP_PRIVACY_PASSWORD);

        return snmpConfiguration;
    }

    /**
     * Every key is written on each call, so to change one setting, load the configuration with
     * getSnmpConfiguration, edit it, then save it. A null argument throws NullPointerException on
     * the first field read.
     */
    @Override
    public void saveSnmpConfiguration(SnmpConfiguration snmpConfiguration) 
    {
        globalConfigDao.setValue(SNMP_ENABLE, snmpConfiguration.enable);
        globalConfigDao.setValue(SNMP_VERSION, snmpConfiguration.version);
        globalConfigDao.setValue(SNMP_NOTIFY_ON_PLANNING, snmpConfiguration.notifyOnPlanning);
        globalConfigDao.setValue(SNMP_NOTIFY_ON_START, snmpConfiguration.notifyOnWorkflowStart);
        globalConfigDao.setValue(SNMP_NOTIFY_ON_END, snmpConfiguration.notifyOnWorkflowCompletion);
        globalConfigDao.setValue(SNMP_NOTIFY_ON_FAILURE, snmpConfiguration.notifyOnWorkflowFailure);
        globalConfigDao.setValue(SNMP_NOTIFY_ON_PAUSED, snmpConfiguration.notifyOnWorkflowPause);
        globalConfigDao.setValue(SNMP_NOTIFY_ON_ACQUISITION_FAILURE, snmpConfiguration.notifyOnAcquisitionFailure);
        globalConfigDao.setValue(SNMP_NOTIFY_ON_PLANNING, snmpConfiguration.notifyOnPlanning);
        globalConfigDao.setValue(SNMP_MANAGEMENT_HOST, snmpConfiguration.managementHost);
        globalConfigDao.setValue(SNMP_MANAGEMENT_PORT, snmpConfiguration.managementPort);
        globalConfigDao.setValue(SNMP_AUTHENTICATION_PROTOCOL, snmpConfiguration.authenticationProtocol);
        globalConfigDao.setValue(SNMP_PRIVACY_PROTOCOL, snmpConfiguration.privacyProtocol);
        globalConfigDao.setValue(SNMP_USERNAME, snmpConfiguration.username);
        // Only the two passwords are encrypted before storage; every other value is passed to
        // setValue as given.
        globalConfigDao.setValue(SNMP_AUTHENTICATION_PASSWORD, encryptPassword(snmpConfiguration.authenticationPassword));
        globalConfigDao.setValue(SNMP_PRIVACY_PASSWORD, encryptPassword(snmpConfiguration.privacyPassword));
    }

    /**
     * Creates a new EncryptedStringType on each call and returns whatever its encrypt method
     * produces for the given password.
     */
    public String encryptPassword(String password)
    {
        return new EncryptedStringType().encrypt(password);
    }
}
