/*
 * Keeps the syslog settings as three keyed values in the global configuration store, reached
 * through the injected GlobalConfigDao. Writes go field by field, and reads gather all three back
 * into one SyslogConfiguration.
 */
package com.soltevo.wfa.common.syslog;

import com.soltevo.wfa.common.persistence.GlobalConfigDao;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class SyslogDaoImpl implements SyslogDao {

    protected static final String SYSLOG_APPENDER_HOST = "syslog.appender.host";
    protected static final String SYSLOG_ENABLE = "syslog.enable";
    protected static final String SYSLOG_LEVEL = "syslog.level";

    @EJB
    private GlobalConfigDao globalConfigDao;

    @Override
    public void setSyslogConfiguration(SyslogConfiguration syslogConfiguration) {
        globalConfigDao.setValue(SYSLOG_ENABLE, syslogConfiguration.isEnable());
        // A null host or level is skipped rather than written, so the value saved earlier stays in
        // place.
        if (syslogConfiguration.getHost() != null) {
            globalConfigDao.setValue(SYSLOG_APPENDER_HOST, syslogConfiguration.getHost());
        }
        if (syslogConfiguration.getLevel() != null) {
            globalConfigDao.setValue(SYSLOG_LEVEL, syslogConfiguration.getLevel());
        }
    }

    @Override
    public SyslogConfiguration getSyslogConfiguration() {
        // The enable flag is read as a boolean, while host and level come back as plain strings.
        return new SyslogConfiguration(
            globalConfigDao.getBooleanValue(SYSLOG_ENABLE),
            globalConfigDao.getValue(SYSLOG_APPENDER_HOST),
            globalConfigDao.getValue(SYSLOG_LEVEL)
        );
    }

}
