package com.soltevo.wfa.common.syslog;

import javax.ejb.Local;

/**
 * Data access object for syslog settings
 */
@Local
public interface SyslogDao {

    /**
     * Set the syslog configuration.
     *
     * @param syslogConfiguration the new syslog configuration data to save
     */
    void setSyslogConfiguration(SyslogConfiguration syslogConfiguration);

    /**
     * Get the current syslog configuration.
     *
     * @return the current syslog configuration object.
     */
    SyslogConfiguration getSyslogConfiguration();
}
