/*
 * Applies the stored syslog settings to the java.util.logging logger named by the syslog.package
 * config value each time start() runs. If syslog is enabled and both host and level are set, it
 * reuses or attaches a SyslogHandler and sets its host and threshold. Otherwise any SyslogHandler
 * on that logger is detached and closed.
 */
package com.soltevo.wfa.common.syslog;

import com.soltevo.wfa.common.persistence.GlobalConfigDao;

import java.util.logging.Logger;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.log4j.Level;

/**
 * The WFA syslog service.
 *
 */
@Stateless
public class SyslogServiceImpl implements SyslogService {

    protected static final String SYSLOG_APPENDER_NAME = "wfa_syslog_appender_name";
    protected static final String SYSLOG_PACKAGE = "syslog.package";

    @EJB
    private SyslogDao syslogDao;

    @EJB
    private GlobalConfigDao globalConfigDao;

    private Logger sysLogger;

    @Override
    public void start() {
        SyslogConfiguration syslogConfiguration = syslogDao.getSyslogConfiguration();

        this.sysLogger = Logger.getLogger(globalConfigDao.getValue(SYSLOG_PACKAGE));

        if( syslogConfiguration.isEnable() &&
            syslogConfiguration.getHost() != null &&
            syslogConfiguration.getLevel() != null) {

            SyslogHandler syslogHandler = getSyslogHandler(sysLogger);
            syslogHandler.setSyslogHost(syslogConfiguration.getHost());
            // Level.toLevel turns the stored level string into a log4j level, and log4j falls back
            // to DEBUG for a name it does not know.
            syslogHandler.setThreshold(Level.toLevel(syslogConfiguration.getLevel()));
        } else {
            SyslogHandler syslogHandler = SyslogHandler.getFromLogger(sysLogger);
            if (syslogHandler != null) {
                // The handler is removed before it is closed, so the logger stops publishing to it
                // first.
                sysLogger.removeHandler(syslogHandler);
                syslogHandler.close();
            }
        }
    }

    private SyslogHandler getSyslogHandler(Logger logger) {
        // Get a SyslogHandler. If one doesn't exist we will create and return one.
        SyslogHandler syslogHandler = SyslogHandler.getFromLogger(logger);
        // An existing handler is reused, so repeated start() calls keep a single SyslogHandler on
        // the logger.
        if (syslogHandler == null) {
            syslogHandler = new SyslogHandler();
            syslogHandler.setName(SYSLOG_APPENDER_NAME);
            logger.addHandler(syslogHandler);
        }
        return syslogHandler;
    }

    @Override
    public void stop() {

    }

}
