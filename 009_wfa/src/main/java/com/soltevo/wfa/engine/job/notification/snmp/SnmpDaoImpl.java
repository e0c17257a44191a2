/*
 * Persists SNMP notification settings as separate keys in the global configuration through
 * GlobalConfigDao, one key per SnmpConfiguration field. Reading builds a new SnmpConfiguration and
 * fills each field from its key with the matching typed getter. Saving writes each field back
 * under the same key. The key constants are the only link between both directions and the stored
 * data, so renaming one leaves values saved under the old key unread.
 */
package com.soltevo.wfa.engine.job.notification.snmp;

import com.soltevo.wfa.common.persistence.GlobalConfigDao;

import javax.ejb.EJB;
import javax.ejb.Stateless;

/**
 * DAO implementation class to store SNMP configuration.
 *
 */
@Stateless
public class SnmpDaoImpl implements SnmpDao {

    private static final String SNMP_ENABLE = "snmp.enable";
    private static final String SNMP_NOTIFY_ON_START = "snmp.notify.on.start";
    /**
     * The end key holds the completion flag and the paused key holds the pause flag.
     */
    private static final String SNMP_NOTIFY_ON_END = "snmp.notify.on.end";
    private static final String SNMP_NOTIFY_ON_FAILURE = "snmp.notify.on.failure";
    private static final String SNMP_NOTIFY_ON_PAUSED = "snmp.notify.on.paused";
    private static final String SNMP_MANAGEMENT_HOST = "snmp.management.host";
    private static final String SNMP_MANAGEMENT_PORT = "snmp.management.port";

    @EJB
    private GlobalConfigDao globalConfigDao;

    @Override
    public SnmpConfiguration getSnmpConfiguration() {
        SnmpConfiguration snmpConfiguration = new SnmpConfiguration();
        snmpConfiguration.enable = globalConfigDao.getBooleanValue(SNMP_ENABLE);
        snmpConfiguration.notifyOnWorkflowStart = globalConfigDao.getBooleanValue(SNMP_NOTIFY_ON_START);
        snmpConfiguration.notifyOnWorkflowCompletion = globalConfigDao.getBooleanValue(SNMP_NOTIFY_ON_END);
        snmpConfiguration.notifyOnWorkflowFailure = globalConfigDao.getBooleanValue(SNMP_NOTIFY_ON_FAILURE);
        snmpConfiguration.notifyOnWorkflowPause = globalConfigDao.getBooleanValue(SNMP_NOTIFY_ON_PAUSED);
        snmpConfiguration.managementHost = globalConfigDao.getValue(SNMP_MANAGEMENT_HOST);
        snmpConfiguration.managementPort = globalConfigDao.getIntValue(SNMP_MANAGEMENT_PORT);
        return snmpConfiguration;
    }

    @Override
    public void saveSnmpConfiguration(SnmpConfiguration snmpConfiguration) {
        // All seven keys are written from the object, so callers should pass a fully populated
        // configuration, such as one read with getSnmpConfiguration and then modified.
        globalConfigDao.setValue(SNMP_ENABLE, snmpConfiguration.enable);
        globalConfigDao.setValue(SNMP_NOTIFY_ON_START, snmpConfiguration.notifyOnWorkflowStart);
        globalConfigDao.setValue(SNMP_NOTIFY_ON_END, snmpConfiguration.notifyOnWorkflowCompletion);
        globalConfigDao.setValue(SNMP_NOTIFY_ON_FAILURE, snmpConfiguration.notifyOnWorkflowFailure);
        globalConfigDao.setValue(SNMP_NOTIFY_ON_PAUSED, snmpConfiguration.notifyOnWorkflowPause);
        globalConfigDao.setValue(SNMP_MANAGEMENT_HOST, snmpConfiguration.managementHost);
        globalConfigDao.setValue(SNMP_MANAGEMENT_PORT, snmpConfiguration.managementPort);
    }

}
