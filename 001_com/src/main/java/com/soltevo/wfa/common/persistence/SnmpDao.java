package com.soltevo.wfa.common.persistence;

import javax.ejb.Local;

/**
 * Interface for SNMP configuration
 */
@Local
public interface SnmpDao {

    /**
     * Retrieve the SNMP configurations
     */
    public SnmpConfiguration getSnmpConfiguration();

    /**
     * Save the SNMP configurations
     * @param config The configurations
     */
    public void saveSnmpConfiguration(SnmpConfiguration config);
}
