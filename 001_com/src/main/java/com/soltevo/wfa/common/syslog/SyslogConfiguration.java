package com.soltevo.wfa.common.syslog;

/**
 * Holder of the syslog configuration parameters.
 */
public class SyslogConfiguration {
    public boolean enable;
    public String host;
    public String level;

    /**
     * Leaves enable false and host and level null.
     */
    public SyslogConfiguration() {
    }

    public SyslogConfiguration(boolean enable, String host, String level) {
        this.enable = enable;
        this.host = host;
        this.level = level;
    }

    public boolean isEnable() {
        return enable;
    }

    public String getHost() {
        return host;
    }

    public String getLevel() {
        return level;
    }
}
