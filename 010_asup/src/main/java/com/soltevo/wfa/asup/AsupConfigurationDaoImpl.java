/*
 * Maps AutoSupport settings between an AsupConfigurationDto and flat key/value entries in the
 * global configuration store, reached through the injected GlobalConfigDao. A read builds a fresh
 * DTO from the stored keys, host facts resolved once at class load, and a JVM system property. A
 * write pushes the editable fields back under the same keys. A stored counter is read, incremented
 * and written back to number each message. Keys backed by enums must hold exact constant names,
 * because reads pass them through Enum.valueOf.
 */
package com.soltevo.wfa.asup;

import com.soltevo.wfa.asup.dto.AsupConfigurationDto;
import com.soltevo.wfa.asup.dto.AsupContent;
import com.soltevo.wfa.asup.dto.AsupProtocol;
import com.soltevo.wfa.common.InetAddressUtils;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.job.model.WeekDay;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.log4j.Logger;

/**
 * Session Bean implementing {@link AsupConfigurationDao}.<br>
 * ejb-lite.
 */
@Stateless
public class AsupConfigurationDaoImpl implements AsupConfigurationDao {

    private static final Logger logger = Logger.getLogger(AsupConfigurationDaoImpl.class);

    /**
     * Keys under which each setting is stored; reads and writes use the same key, so a value
     * written by setAsupConfiguration is found again by getAsupConfiguration.
     */
    protected static final String ASUP_ENABLED = "asup.enabled";
    protected static final String ASUP_PROTOCOL = "asup.protocol";
    protected static final String ASUP_DESTINATION = "asup.destination";
    protected static final String ASUP_SCHEDULE_WEEK_DAY = "asup.schedule.week.day";
    protected static final String ASUP_SCHEDULE_HOUR = "asup.schedule.hour";
    protected static final String ASUP_CONTENT = "asup.content";
    protected static final String ASUP_SENDERS_MAIL = "asup.senders.mail";
    /**
     * Holds the last sequence number handed out, not the next one; getNextMessageSequenceNumber
     * adds one before storing and returning it.
     */
    protected static final String ASUP_SEQUENCE = "asup.sequence.number";

    protected static final String ASUP_SCHEDULE_WEEKLY_ENABLED = "asup.schedule.weekly.enabled";

    /**
     * System property name that getAsupConfiguration also passes as the default, so when the
     * property is unset the OS value is this literal key string.
     */
    protected static final String PROPERTY_SYSTEM_OS = "wfa.system.os";

    protected static final String WFA_SYSTEM_ID = "wfa.system.id";

    protected static final String WFA_INSTALLATION_TYPE_CONFIG_KEY = "wfa.system.installation.type";

    protected static final String ASUP_PROXY_HOST = "proxy.host";

    protected static final String ASUP_PROXY_PORT = "proxy.port";

    /**
     * Only an exact, case-sensitive match with this stored installation type marks the
     * configuration as high-availability; a missing value or any other value leaves the flag
     * false.
     */
    protected static final String WFA_INSTALLATION_TYPE_CONFIG_VALUE = "High-Availability";

    @EJB
    private GlobalConfigDao globalConfigDao;

    /**
     * Resolved once when the class loads and shared by every bean instance, so a host or domain
     * change after startup is not reflected here.
     */
    private static final String hostName = InetAddressUtils.getHostName();
    private static final String domainName = InetAddressUtils.getDomainName();
    private static final String canonicalHostName = InetAddressUtils.getCanonicalHostName();

    /** {@inheritDoc} */
    @Override
    public AsupConfigurationDto getAsupConfiguration() {
        GlobalConfigDao configDao = getGlobalConfigDao();

        AsupConfigurationDto configDto = new AsupConfigurationDto();
        configDto.setEnabled(configDao.getBooleanValue(ASUP_ENABLED));
        // Enum.valueOf throws if the stored name is null or matches no constant, so the protocol,
        // content and week-day keys must hold names exactly as setAsupConfiguration writes them
        // with name().
        configDto.setProtocol(AsupProtocol.valueOf(configDao.getValue(ASUP_PROTOCOL)));
        configDto.setDestination(configDao.getValue(ASUP_DESTINATION));

        configDto.setSendersMail(configDao.getValue(ASUP_SENDERS_MAIL));

        configDto.setContent(AsupContent.valueOf(configDao.getValue(ASUP_CONTENT)));
        configDto.setWeekDay(WeekDay.valueOf(configDao.getValue(ASUP_SCHEDULE_WEEK_DAY)));
        configDto.setHour(configDao.getIntValue(ASUP_SCHEDULE_HOUR));
        configDto.setSite(configDao.getSite());
        configDto.setCompany(configDao.getCompany());
        configDto.setSystemId(configDao.getValue(WFA_SYSTEM_ID));

        configDto.setOs(System.getProperty(PROPERTY_SYSTEM_OS, PROPERTY_SYSTEM_OS));
        configDto.setHostName(hostName);
        configDto.setDomainName(domainName);
        String installationType = configDao.getValue(WFA_INSTALLATION_TYPE_CONFIG_KEY);

        boolean isHaConfigured = false;
        if (installationType != null && installationType.equals(WFA_INSTALLATION_TYPE_CONFIG_VALUE)) {
            isHaConfigured = true;
        }

        String url = null;
        if (canonicalHostName != null) {
            url = "https://" + canonicalHostName + ":" + configDao.getHTTPSPort();
        }

        configDto.setHaConfigured(isHaConfigured);
        configDto.setUrl(url);
        configDto.setProxyHost(configDao.getValue(ASUP_PROXY_HOST));
        configDto.setProxyPort(configDao.getValue(ASUP_PROXY_PORT));

        configDto.setWeeklyScheduleEnabled(configDao.getBooleanValue(ASUP_SCHEDULE_WEEKLY_ENABLED));

        return configDto;
    }

    /** {@inheritDoc} */
    @Override
    public void setAsupConfiguration(AsupConfigurationDto configDto) {
        // Writes back the stored fields that getAsupConfiguration reads, except the sequence
        // counter, the installation type and the derived values (OS, host and domain names, URL,
        // HA flag).
        GlobalConfigDao config = getGlobalConfigDao();

        config.setValue(ASUP_ENABLED, configDto.isEnabled());
        // Protocol, week day and content must be non-null, since name() is called on each of them.
        config.setValue(ASUP_PROTOCOL, configDto.getProtocol().name());
        config.setValue(ASUP_DESTINATION, configDto.getDestination());
        config.setValue(ASUP_SCHEDULE_WEEK_DAY, configDto.getWeekDay().name());
        config.setValue(ASUP_SCHEDULE_HOUR, configDto.getHour());
        config.setSite(configDto.getSite());
        config.setCompany(configDto.getCompany());
        config.setValue(WFA_SYSTEM_ID, configDto.getSystemId());
        config.setValue(ASUP_CONTENT, configDto.getContent().name());
        config.setValue(ASUP_SENDERS_MAIL, configDto.getSendersMail());
        config.setValue(ASUP_PROXY_HOST, configDto.getProxyHost());
        config.setValue(ASUP_PROXY_PORT, configDto.getProxyPort());

        config.setValue(ASUP_SCHEDULE_WEEKLY_ENABLED, configDto.isWeeklyScheduleEnabled());
    }

    /** {@inheritDoc} */
    @Override
    public int getNextMessageSequenceNumber() {
        GlobalConfigDao configDao = getGlobalConfigDao();

        // With a stored 41, the method writes 42 and returns it; int addition wraps to a negative
        // number past Integer.MAX_VALUE.
        int currentSequence = configDao.getIntValue(ASUP_SEQUENCE);
        int nextMessageSequence = currentSequence + 1;
        configDao.setValue(ASUP_SEQUENCE, nextMessageSequence);

        return nextMessageSequence;
    }

    /**
     * Every method reads the DAO through this protected accessor instead of the field, so a
     * subclass override of it takes effect everywhere.
     */
    protected GlobalConfigDao getGlobalConfigDao() {
        return globalConfigDao;
    }
}
