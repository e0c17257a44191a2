/*
 * Pairs each execution log level with the log4j level of the same name, which getLog4jLevel
 * returns. The constants run from least to most severe.
 */
package com.soltevo.wfa.command.log;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Level of an execution log message, stored by name.
 */
@XmlEnum
public enum Level {
    DEBUG(org.apache.log4j.Level.DEBUG),
    INFO(org.apache.log4j.Level.INFO),
    WARN(org.apache.log4j.Level.WARN),
    ERROR(org.apache.log4j.Level.ERROR);

    private final org.apache.log4j.Level log4jLevel;

    Level(org.apache.log4j.Level log4jLevel) {
        this.log4jLevel = log4jLevel;
    }

    public org.apache.log4j.Level getLog4jLevel() {
        return log4jLevel;
    }
}
