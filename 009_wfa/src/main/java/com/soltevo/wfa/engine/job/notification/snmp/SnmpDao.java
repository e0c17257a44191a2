/*
 * Local EJB contract for reading and saving the SNMP notification settings as one
 * SnmpConfiguration.
 */
package com.soltevo.wfa.engine.job.notification.snmp;

import javax.ejb.Local;

@Local
public interface SnmpDao {

    SnmpConfiguration getSnmpConfiguration();

    void saveSnmpConfiguration(SnmpConfiguration snmpConfiguration);

}
