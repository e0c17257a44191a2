/*
 * Reads and writes the key-value rows of the wfa.global_config table through a container-injected
 * DataSource, and maps named settings onto typed getters and setters. Every table read goes
 * through getValue or the prefix query getValues. Every table write except removeConfigKey goes
 * through the string setValue upsert, so the typed, encrypted and comma-separated accessors only
 * convert values around those calls. Several numeric getters raise a stored value below a floor
 * and log a warning, and set-valued keys are rewritten whole on each change. The HTTP and HTTPS
 * ports come from system properties, not from the table.
 */
package com.soltevo.wfa.common.persistence;

import com.soltevo.wfa.common.CollectionPrinter;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.OntapProtocol;
import com.soltevo.wfa.common.entity.ScriptLanguage;
import com.soltevo.wfa.util.SqlShell;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Implementation of global configuration data access object.
 */
@Stateless
public class GlobalConfigDaoImpl implements GlobalConfigDao {

    private static final Logger logger = Logger.getLogger(GlobalConfigDaoImpl.class);

    /**
     * Exact-key lookup; getValue treats zero rows as an undefined key.
     */
    private static final String GET_CONFIG_VALUE = "SELECT config_value FROM wfa.global_config WHERE config_key=?";
    /**
     * LIKE pattern: getValues appends the % wildcard, so any % or _ inside the prefix also acts as
     * a wildcard.
     */
    private static final String GET_CONFIG_VALUES = "SELECT config_key, config_value FROM wfa.global_config WHERE config_key like ?";

    /**
     * ON DUPLICATE KEY turns a colliding insert into an update of config_value, so setValue both
     * creates new keys and overwrites existing ones.
     */
    private static final String UPDATE_CONFIG_VALUE =
        "INSERT INTO wfa.global_config (config_key, config_value) VALUES(?, ?) "
        + "ON DUPLICATE KEY UPDATE config_value=VALUES(config_value)";

    private static final String DELETE_CONFIG_KEY =
        "DELETE FROM wfa.global_config WHERE config_key = ?";

    /**
     * Also the prefix for getBranchSoftwareVersions, which therefore returns this key plus any
     * other key starting with "version".
     */
    private static final String SOFTWARE_VERSION = "version";
    private static final String SITE = "site";
    private static final String COMPANY_NAME = "company";

    private static final String WFA_INSTALLATION_TYPE = "wfa.system.installation.type";

    private static final String EXECUTION_INSTANCE_TIMEOUT = "execution.instance.timeout";
    private static final String EXECUTION_INSTANCE_MAX_TIMEOUT = "execution.instance.max.timeout";
    /**
     * Floor applied on read by both session-timeout getters; their setters store whatever they are
     * given.
     */
    private static final int MINIMUM_EXECUTION_SESSION_TIMEOUT = 2;

    private static final String CACHE_JOB_EXECUTION_MAX_RECORDS = "cache.job.execution.max.records";
    private static final String WORKFLOW_JOB_EXECUTION_MAX_RECORDS = "workflow.job.execution.max.records";
    /**
     * Floor applied by both the getter and the setter of the cache record limit.
     */
    private static final int CACHE_JOB_EXECUTION_MIN_RECORDS = 200;
    private static final int WORKFLOW_JOB_EXECUTION_MIN_RECORDS = 200;

    // Scheme configuration keys
    private static final String SCHEME_ENABLED = "scheme.enabled";

    // The time interval that defines the maximum look-back for which a data item
    // is considered valid. Any data that is older than this is an "obsolete" data.
    private static final String OBSOLETE_INTERVAL = "job.execution.obsolete.factor.minutes";

    // Maximum number of loop finder results
    private static final String FINDER_MAX_RESULTS = "loops.max.finder.results";

    // Protocol of the connections to ONTAP systems, an OntapProtocol name
    private static final String ONTAP_CONNECTION_PROTOCOL = "ontap.connection.protocol";

    //Acquisitions threshold of notifications after acquisitions have failed.
    private static final String ACQUISITION_NOTIFICATION_THRESHOLD = "acquisition.notification.threshold";

    //Factor*interval(minutes) of notifications after acquisitions have failed.
    private static final String ACQUISITION_NOTIFICATION_INTERVAL_FACTOR = "acquisition.notification.interval.factor";

    //SMTP sender email
    private static final String SMTP_SENDER_EMAIL = "smtp.sender.email";
    private static final String ASUP_DESTINATION = "asup.destination";
    /**
     * Prepended to the local canonical host name when no sender address is stored.
     */
    private static final String SMTP_SENDER_EMAIL_PREFIX = "wfa@";

    //ASUP enabled
    private static final String ASUP_ENABLED = "asup.enabled";

    // Proxy configuration keys
    protected static final String PROXY_HOST = "proxy.host";
    protected static final String PROXY_PORT = "proxy.port";

    //WFA SQL Formatting enabled/disabled
    private static final String SQL_FORMATTING_ENABLED = "sql.formatting.enabled";

    //Version Update prompt for the next login
    private static final String VERSION_UPDATE_PROMPT = "update.version.prompt.enabled";

    //Default language to use when running scripts.
    private static final String WFA_DEFAULT_LANGUAGE = "wfa.execution.lang";

    //Purge reservations immediately for failed workflows
    private static final String WFA_IMMEDIATE_RES_PURGE = "reservation.purge.for.failed.workflows";

    /**
     * Injected by the container; each method opens its own SqlShell on it for the length of one
     * call.
     */
    @Resource(mappedName = "java:/jboss-mysql-ds")
    private DataSource dataSource;

    /**
     * Returns the column as stored, so a row holding SQL NULL yields null, while a missing row
     * throws GlobalConfigException; an SQLException is wrapped in the same exception type.
     */
    @Override
    public String getValue(String configKey) {
        // The try-with-resources closes the statement before the SqlShell it was prepared on.
        try (SqlShell sqlShell = new SqlShell(dataSource, true);
                PreparedStatement ps = sqlShell.getConnection().prepareStatement(GET_CONFIG_VALUE);) {
            ps.setString(1, configKey);
            try (ResultSet rs = ps.executeQuery();) {
                if (!rs.next()) {
                    throw new GlobalConfigException("Undefined global config variable: " + configKey);
                }
                return rs.getString(1);
            }
        } catch (SQLException e) {
            throw new GlobalConfigException("Failed to get config value for config key: " + configKey, e);
        }
    }

    /**
     * Retrieve all config_key-value pairs where config_key starts with the given prefix
     */
     private Map<String, String> getValues(String prefix) {
        // Keys come back as map keys, so a repeated key keeps only its last row; an empty map is
        // returned when nothing matches.
        Map<String, String> values = new HashMap<>();
        try (SqlShell sqlShell = new SqlShell(dataSource, true);
                PreparedStatement ps = sqlShell.getConnection().prepareStatement(GET_CONFIG_VALUES);) {
            // For the prefix "version" the pattern is "version%", which also matches the bare
            // "version" key itself.
            ps.setString(1, prefix + "%"); // add the wild card to match any prefix
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    values.put(rs.getString(1), rs.getString(2)); // (key, value)
                }
            }
            return values;
        } catch (SQLException e) {
            throw new GlobalConfigException("Failed to get config value for prefix: " + prefix, e);
        }
    }

    /**
     * Deleting an absent key counts as failure: zero affected rows throws GlobalConfigException,
     * which is not an SQLException and so passes the catch below unchanged.
     */
    @Override
    public void removeConfigKey(String configKey) {
        try (SqlShell sqlShell = new SqlShell(dataSource, true);
                PreparedStatement ps = sqlShell.getConnection().prepareStatement(DELETE_CONFIG_KEY);) {
            ps.setString(1, configKey);
            int rowsAffected = ps.executeUpdate();
            if (rowsAffected == 0) {
                throw new GlobalConfigException("Failed to remove config key: " + configKey);
            }
        } catch (SQLException e) {
            throw new GlobalConfigException("Failed to remove config key: " + configKey, e);
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for a null or non-numeric stored value;
     * nothing is trimmed, so " 5" fails too.
     */
    @Override
    public int getIntValue(String configKey) {
        String value = getValue(configKey);
        return Integer.parseInt(value);
    }

    @Override
    public long getLongValue(String configKey) {
        String value = getValue(configKey);
        return Long.parseLong(value);
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case; null, "yes" or "1" all
     * read as false.
     */
    @Override
    public boolean getBooleanValue(String configKey) {
        String value = getValue(configKey);
        return Boolean.parseBoolean(value);
    }

    /**
     * Splits on bare commas without trimming, so "a, b" gives {"a", " b"}. A blank value gives an
     * immutable empty set; otherwise a mutable HashSet with duplicates collapsed.
     */
    @Override
    public Set<String> getCommaSeparatedValues(String configKey) {
        String value = getValue(configKey);
        if (!value.trim().isEmpty()) {
            return new HashSet<>(Arrays.asList(value.split(",")));
        }
        return Collections.emptySet();
    }

    /**
     * Read-modify-write of the whole list. The immutable empty set is swapped for a HashSet
     * because adding to it would throw UnsupportedOperationException.
     */
    @Override
    public void addToCommaSeparatedValues(String configKey, String configValue) {
        Set<String> values = getCommaSeparatedValues(configKey);
        if (values.equals(Collections.EMPTY_SET)) {
            values = new HashSet<>();
        }
        values.add(configValue);
        setValue(configKey, CollectionPrinter.STRING.toString(values));
    }

    @Override
    public void removeFromCommaSeparatedValues(String configKey, String configValue) {
        // The whole list is rewritten even when configValue was not present.
        Set<String> values = getCommaSeparatedValues(configKey);
        values.remove(configValue);
        setValue(configKey, CollectionPrinter.STRING.toString(values));
    }

    /**
     * An empty stored string is returned as it is, without decryption; any other value goes
     * through EncryptedStringType, the same type setEncryptedValue uses to encrypt.
     */
    @Override
    public String getEncryptedValue(String configKey) {
        String value = getValue(configKey);
        return value.isEmpty() ? value : new EncryptedStringType().decrypt(value);
    }

    /**
     * Failures are wrapped in WfaException, the parent type of GlobalConfigException, not in
     * GlobalConfigException itself.
     */
    @Override
    public void setValue(String configKey, String configValue) {
        try (SqlShell sqlShell = new SqlShell(dataSource, true);
                PreparedStatement ps = sqlShell.getConnection().prepareStatement(UPDATE_CONFIG_VALUE);) {
            ps.setString(1, configKey);
            ps.setString(2, configValue);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new WfaException("Failed to set config value: " + configValue + " for config key: " + configKey, e);
        }
    }

    /**
     * Stored as decimal text so getIntValue can parse it back.
     */
    @Override
    public void setValue(String configKey, int configValue) {
        setValue(configKey, String.valueOf(configValue));
    }

    @Override
    public void setValue(String configKey, long configValue) {
        setValue(configKey, String.valueOf(configValue));
    }

    @Override
    public void setValue(String configKey, boolean configValue) {
        setValue(configKey, String.valueOf(configValue));
    }

    @Override
    public void setEncryptedValue(String configKey, String configValue) {
        setValue(configKey, new EncryptedStringType().encrypt(configValue));
    }

    @Override
    public void setSoftwareVersion(String version) {
        setValue(SOFTWARE_VERSION, version);
    }

    @Override
    public String getSoftwareVersion() {
        return getValue(SOFTWARE_VERSION);
    }

    @Override
    public Map<String, String> getBranchSoftwareVersions(){
        return getValues(SOFTWARE_VERSION);
    }

    /**
     * Exposes the key name statically, without needing a bean instance.
     */
    public static String getSoftwareVersionKey() {
        return SOFTWARE_VERSION;
    }

    @Override
    public void setSite(String site) {
        setValue(SITE, site);
    }

    @Override
    public String getSite() {
        return getValue(SITE);
    }

    @Override
    public void setCompany(String company) {
        setValue(COMPANY_NAME, company);
    }

    @Override
    public String getCompany() {
        return getValue(COMPANY_NAME);
    }

    @Override
    public String getWFAInstallationType() {
        return getValue(WFA_INSTALLATION_TYPE);
    }

    /**
     * A stored value below 2, e.g. 0, is logged and returned as 2; the stored row itself is left
     * unchanged.
     */
    @Override
    public int getExecutionMaxSessionTimeOut() {
        int timeOutValue = getIntValue(EXECUTION_INSTANCE_MAX_TIMEOUT);
        if (timeOutValue < MINIMUM_EXECUTION_SESSION_TIMEOUT) {
            logger.warn("Value of " + EXECUTION_INSTANCE_MAX_TIMEOUT + " is too small, using a minimal value of " + MINIMUM_EXECUTION_SESSION_TIMEOUT);
            timeOutValue = MINIMUM_EXECUTION_SESSION_TIMEOUT;
        }
        return timeOutValue;
    }

    @Override
    public void setExecutionMaxSessionTimeOut(int maxSessionTimeOut) {
        setValue(EXECUTION_INSTANCE_MAX_TIMEOUT, maxSessionTimeOut);
    }

    @Override
    public int getExecutionDefaultSessionTimeOut() {
        int timeOutValue = getIntValue(EXECUTION_INSTANCE_TIMEOUT);
        if (timeOutValue < MINIMUM_EXECUTION_SESSION_TIMEOUT) {
            logger.warn("Value of " + EXECUTION_INSTANCE_TIMEOUT + " is too small, using a minimal value of " + MINIMUM_EXECUTION_SESSION_TIMEOUT);
            timeOutValue = MINIMUM_EXECUTION_SESSION_TIMEOUT;
        }

        return timeOutValue;
    }

    @Override
    public void setExecutionDefaultSessionTimeOut(int defaultSessionTimeOut) {
        setValue(EXECUTION_INSTANCE_TIMEOUT, defaultSessionTimeOut);
    }

    /**
     * Same floor rule with 200: a stored 50 reads back as 200.
     */
    @Override
    public int getCacheJobExecutionMaxRecords() {
        int maxRecords = getIntValue(CACHE_JOB_EXECUTION_MAX_RECORDS);
        if (maxRecords < CACHE_JOB_EXECUTION_MIN_RECORDS) {
            logger.warn("Value of " + CACHE_JOB_EXECUTION_MAX_RECORDS + " is too small, using a minimal value of " + CACHE_JOB_EXECUTION_MIN_RECORDS);
            maxRecords = CACHE_JOB_EXECUTION_MIN_RECORDS;
        }
        return maxRecords;
    }

    @Override
    public int getWorkflowJobExecutionMaxRecords() {
        int maxRecords = getIntValue(WORKFLOW_JOB_EXECUTION_MAX_RECORDS);
        if (maxRecords < WORKFLOW_JOB_EXECUTION_MIN_RECORDS) {
            logger.warn("Value of " + WORKFLOW_JOB_EXECUTION_MAX_RECORDS + " is too small, using a minimal value of " + WORKFLOW_JOB_EXECUTION_MIN_RECORDS);
            maxRecords = WORKFLOW_JOB_EXECUTION_MIN_RECORDS;
        }
        return maxRecords;
    }

    /**
     * Clamps before writing, so a request for 150 stores 200 and a later read returns it without a
     * warning.
     */
    @Override
    public void setCacheJobExecutionMaxRecords(int cacheJobExecutionMaxRecords) {
        if (cacheJobExecutionMaxRecords < CACHE_JOB_EXECUTION_MIN_RECORDS) {
            cacheJobExecutionMaxRecords = CACHE_JOB_EXECUTION_MIN_RECORDS;
        }
        setValue(CACHE_JOB_EXECUTION_MAX_RECORDS, cacheJobExecutionMaxRecords);
    }

    @Override
    public void setWorkflowJobExecutionMaxRecords(int workflowJobExecutionMaxRecords) {
        if (workflowJobExecutionMaxRecords < WORKFLOW_JOB_EXECUTION_MIN_RECORDS) {
            workflowJobExecutionMaxRecords = WORKFLOW_JOB_EXECUTION_MIN_RECORDS;
        }
        setValue(WORKFLOW_JOB_EXECUTION_MAX_RECORDS, workflowJobExecutionMaxRecords);
    }

    /**
     * Read from a JVM system property, not the table, defaulting to 80; a non-numeric property
     * throws NumberFormatException.
     */
    @Override
    public int getHTTPPort() {
        return Integer.parseInt(System.getProperty("http.port", "80"));
    }

    @Override
    public int getHTTPSPort() {
        return Integer.parseInt(System.getProperty("https.port", "443"));
    }

    /**
     * Clears the key to "" and then appends one scheme at a time, each append being a full read
     * and rewrite; an empty set leaves "", which reads back as no schemes.
     */
    @Override
    public void setEnabledSchemes(Set<String> enabledSchemes) {
        setValue(SCHEME_ENABLED, "");
        for (String enabledScheme : enabledSchemes) {
            addToCommaSeparatedValues(SCHEME_ENABLED, enabledScheme);
        }
    }

    @Override
    public Set<String> getEnabledSchemes() {
        return getCommaSeparatedValues(SCHEME_ENABLED);
    }

    @Override
    public void disableScheme(String schemeName) {
        removeFromCommaSeparatedValues(SCHEME_ENABLED, schemeName);
    }

    @Override
    public void enableScheme(String schemeName) {
        addToCommaSeparatedValues(SCHEME_ENABLED, schemeName);
    }

    /**
     * Exact, case-sensitive membership test on the split values.
     */
    @Override
    public boolean isSchemeEnabled(String schemeName) {
        Set<String> enabledSchemes = getEnabledSchemes();
        return enabledSchemes.contains(schemeName);
    }

    @Override
    public int getObsoleteInterval() {
        return getIntValue(OBSOLETE_INTERVAL);
    }

    @Override
    public void setObsoleteInterval(int obsoleteInterval) {
        setValue(OBSOLETE_INTERVAL, obsoleteInterval);
    }

    @Override
    public int getFinderMaxResults() {
        return getIntValue(FINDER_MAX_RESULTS);
    }

    @Override
    public void setFinderMaxResults(int finderMaxResults) {
        setValue(FINDER_MAX_RESULTS, finderMaxResults);
    }

    /**
     * Null when the stored value is NULL; like every key, an absent key throws GlobalConfigException.
     */
    @Override
    public OntapProtocol getOntapConnectionProtocol() {
        // OntapProtocol.valueOf needs the exact constant name and throws IllegalArgumentException
        // for anything else, including an empty string.
        String protocol = getValue(ONTAP_CONNECTION_PROTOCOL);
        return protocol == null ? null : OntapProtocol.valueOf(protocol);
    }

    /**
     * Stores the enum name, the form valueOf expects on read.
     */
    @Override
    public void setOntapConnectionProtocol(OntapProtocol protocol) {
        setValue(ONTAP_CONNECTION_PROTOCOL, protocol.name());
    }

    @Override
    public int getAcquisitionNotificationThreshold() {
        return getIntValue(ACQUISITION_NOTIFICATION_THRESHOLD);
    }

    @Override
    public void setAcquisitionNotificationThreshold(int acquisitionNotificationThreshold) {
        setValue(ACQUISITION_NOTIFICATION_THRESHOLD, acquisitionNotificationThreshold);
    }

    @Override
    public int getAcquisitionNotificationIntervalFactor() {
        return getIntValue(ACQUISITION_NOTIFICATION_INTERVAL_FACTOR);
    }

    @Override
    public void setAsupDestination(String destination) {
        setValue(ASUP_DESTINATION, destination);
    }

    @Override
    public void setSmtpSenderEmail(String email) {
        setValue(SMTP_SENDER_EMAIL, email);
    }

    @Override
    public void setAsupEnabled(String AsupStatus) {
        setValue(ASUP_ENABLED, AsupStatus);
    }

    /**
     * A null or empty stored address falls back to "wfa@" plus the host name; this fallback is
     * computed on each call and never saved.
     */
    @Override
    public String getSmtpSenderEmail() {
        String email = getValue(SMTP_SENDER_EMAIL);
        if (email == null || email.isEmpty()) {
            email = SMTP_SENDER_EMAIL_PREFIX + getHostName();
        }

        return email;
    }

    /**
     * Uses the canonical name of the local host, falling back to "localhost" with a warning when
     * it cannot be resolved, giving "wfa@localhost".
     */
    private String getHostName() {
        String hostName = "localhost";
        try {
            hostName = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            logger.warn("Failed to determine the name of the WFA server.", e);
        }

        return hostName;
    }

    @Override
    public void setAcquisitionNotificationIntervalFactor(int acquisitionNotificationIntervalFactor) {
        setValue(ACQUISITION_NOTIFICATION_INTERVAL_FACTOR, acquisitionNotificationIntervalFactor);
    }

    @Override
    public boolean isUpdateVersionPromptEnabled() {
        return getBooleanValue(VERSION_UPDATE_PROMPT);
    }

    @Override
    public void enableUpdateVersionPrompt(boolean state) {
        setValue(VERSION_UPDATE_PROMPT, state);
    }

    @Override
    public String getProxyHost() {
        return getValue(PROXY_HOST);
    }

    @Override
    public String getProxyPort() {
        return getValue(PROXY_PORT);
    }

    @Override
    public boolean isSqlFormattingEnabled() {
        return getBooleanValue(SQL_FORMATTING_ENABLED);
    }

    @Override
    public void enableSqlFormatting(boolean state) {
        setValue(SQL_FORMATTING_ENABLED, state);
    }

    /**
     * Same split as getCommaSeparatedValues, but into a LinkedHashSet, so the stored order
     * survives for getDefaultLanguageList.
     */
    public Set<String> getDefaultLanguageValues(String configKey) {
        String value = getValue(configKey);
        if (!value.trim().isEmpty()) {
            return new LinkedHashSet<>(Arrays.asList(value.split(",")));
        }
        return Collections.emptySet();
    }

    /**
     * Keeps the caller's iteration order, so the written list follows the given order.
     */
    private Set<String> convertEnumArrayToStrings(Set<ScriptLanguage> languages) {
        Set<String> languagesSet = new LinkedHashSet<>();
        for(ScriptLanguage language : languages) {
            languagesSet.add(ScriptLanguage.getStringFromScriptLanguage(language));
        }
        return languagesSet;
    }

    /**
     * Results go into a LinkedHashSet, so two strings that map to the same language collapse into
     * one entry at the first position.
     */
    private Set<ScriptLanguage> convertStringArrayToEnums(Set<String> languages) {
        Set<ScriptLanguage> languagesSet = new LinkedHashSet<>();
        for(String language : languages) {
            languagesSet.add(ScriptLanguage.getScriptLanguageFromString(language));
        }
        return languagesSet;
    }

    @Override
    public Set<ScriptLanguage> getDefaultLanguageList() {
        Set<String> list = getDefaultLanguageValues(WFA_DEFAULT_LANGUAGE);
        return convertStringArrayToEnums(list);
    }

    /**
     * Writes through toStringNoSort instead of the toString used for the scheme lists; the
     * converted set keeps languageList's iteration order.
     */
    @Override
    public void setDefaultLanguageList(Set<ScriptLanguage> languageList) {
        setValue(WFA_DEFAULT_LANGUAGE, CollectionPrinter.STRING.toStringNoSort(convertEnumArrayToStrings(languageList)));
    }

    @Override
    public boolean isImmediateReservationPurgeEnabled() {
        return getBooleanValue(WFA_IMMEDIATE_RES_PURGE);
    }

    @Override
    public void setImmediateReservationPurge(boolean purge) {
        setValue(WFA_IMMEDIATE_RES_PURGE, purge);
    }
}
