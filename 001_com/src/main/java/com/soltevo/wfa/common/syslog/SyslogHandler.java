package com.soltevo.wfa.common.syslog;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;
import org.apache.log4j.net.SyslogAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log handler that will send messages to a syslog server.
 */
public class SyslogHandler extends Handler {

    private SyslogAppender syslogAppender = new SyslogAppender();

    /** A map of java log levels to log4j log levels  */
    private final static Map<Level, org.apache.log4j.Level> levelMap = new HashMap<Level, org.apache.log4j.Level>();
    static {
        levelMap.put(Level.OFF, org.apache.log4j.Level.OFF);
        levelMap.put(Level.SEVERE, org.apache.log4j.Level.ERROR);
        levelMap.put(Level.WARNING, org.apache.log4j.Level.WARN);
        levelMap.put(Level.INFO, org.apache.log4j.Level.INFO);
        // CONFIG and INFO both become INFO, and FINER and FINEST both become TRACE, so those pairs
        // cannot be told apart in syslog.
        levelMap.put(Level.CONFIG, org.apache.log4j.Level.INFO);
        levelMap.put(Level.FINE, org.apache.log4j.Level.DEBUG);
        levelMap.put(Level.FINER, org.apache.log4j.Level.TRACE);
        levelMap.put(Level.FINEST, org.apache.log4j.Level.TRACE);
        levelMap.put(Level.ALL, org.apache.log4j.Level.ALL);
    }

    public SyslogHandler() {
        // Each syslog line is prefixed with "WFA" and the logger category, followed by the message
        // and a newline.
        PatternLayout patternLayout = new PatternLayout("WFA [%c] %m%n");
        syslogAppender.setLayout(patternLayout);
    }

    @Override
    public void publish(LogRecord record) {
        // Each record is passed straight to the appender as it arrives, which is why flush() has
        // nothing to do.
        syslogAppender.append(
            new LoggingEvent(
                record.getSourceClassName(),
                Logger.getLogger(record.getLoggerName()),
                levelMap.get(record.getLevel()),
                record.getMessage(),
                record.getThrown())
        );
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() throws SecurityException {
        syslogAppender.close();
    }

    public void setName(String name) {
        syslogAppender.setName(name);
    }

    public void setSyslogHost(String logHost) {
        syslogAppender.setSyslogHost(logHost);
    }

    public void setThreshold(Priority threshold) {
        syslogAppender.setThreshold(threshold);
    }

    /**
     * Find and return the SyslogHandler for the specified logger.
     * If the logger has no SyslogHandler, null will be returned.
     *
     * @param logger the logger to look for the SyslogHandler on
     * @return the SyslogHandler or null if there is none
     */
    public static SyslogHandler getFromLogger(java.util.logging.Logger logger) {
        // Only handlers attached directly to this logger are searched, and the first SyslogHandler
        // found is returned.
        for (Handler handler : logger.getHandlers()) {
            if ( handler instanceof SyslogHandler) {
                return (SyslogHandler)handler;
            }
        }
        return null;
    }
}
