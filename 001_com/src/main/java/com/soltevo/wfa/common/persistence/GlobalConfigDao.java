/*
 * Declares the local EJB business interface through which global configuration is read and
 * written. Generic accessors take a String key, and a set of named getter and setter pairs covers
 * specific settings.
 */
package com.soltevo.wfa.common.persistence;

import com.soltevo.wfa.common.entity.OntapProtocol;
import com.soltevo.wfa.common.entity.ScriptLanguage;

import java.util.Map;
import java.util.Set;

import javax.ejb.Local;

@Local
public interface GlobalConfigDao {

    public String getValue(String key);

    public void removeConfigKey(String configKey);

    public int getIntValue(String key);

    public long getLongValue(String key);

    public boolean getBooleanValue(String key);

    public String getEncryptedValue(String key);

    /**
     * Returns a Set, so duplicate entries collapse and callers cannot rely on their order.
     */
    public Set<String> getCommaSeparatedValues(String configKey);

    public void addToCommaSeparatedValues(String configKey , String value);

    public void removeFromCommaSeparatedValues(String configKey , String value);

    public void setValue(String key, String value);

    /**
     * setValue has int, long and boolean overloads besides String, alongside the typed getters
     * declared above.
     */
    public void setValue(String key, int value);

    public void setValue(String key, long value);

    public void setValue(String key, boolean value);

    public void setEncryptedValue(String key, String value) ;

    public void setSoftwareVersion( String version);
    public String getSoftwareVersion();
    /**
     * Returns a String-to-String map, unlike the single String from getSoftwareVersion.
     */
    public Map<String, String> getBranchSoftwareVersions();

    public void setSite( String site);
    public String getSite();

    public void setCompany(String company);
    public String getCompany();


    public String getWFAInstallationType();

    public int getExecutionDefaultSessionTimeOut();

    public int getExecutionMaxSessionTimeOut();

    public void setExecutionDefaultSessionTimeOut(int value);

    public void setExecutionMaxSessionTimeOut(int value);

    public void setCacheJobExecutionMaxRecords( int cacheJobExecutionMaxRecords );

    public int getCacheJobExecutionMaxRecords();

    public void setWorkflowJobExecutionMaxRecords(int workflowJobExecutionMaxRecords);

    public int getWorkflowJobExecutionMaxRecords();

    public int getHTTPPort();

    public int getHTTPSPort();

    /**
     * Schemes are handled both as a whole Set and one at a time through disableScheme,
     * enableScheme and isSchemeEnabled.
     */
    public void setEnabledSchemes( Set<String> schemes);
    public Set<String> getEnabledSchemes();
    public void disableScheme(String scheme);
    public void enableScheme(String scheme);
    public boolean isSchemeEnabled(String scheme);

    public void setObsoleteInterval(int obsoleteInterval);

    public int getObsoleteInterval();

    public void setFinderMaxResults(int maxResults);
    public int getFinderMaxResults();

    public void setOntapConnectionProtocol(OntapProtocol protocol);
    public OntapProtocol getOntapConnectionProtocol();

    public void setAcquisitionNotificationThreshold(int threshold);
    public int getAcquisitionNotificationThreshold();

    public void setAcquisitionNotificationIntervalFactor(int factor);
    public int getAcquisitionNotificationIntervalFactor();

    public void setAsupDestination(String destination);

    public void setSmtpSenderEmail(String senderEmail);

    /**
     * Takes a String rather than a boolean, and no matching getter is declared.
     */
    public void setAsupEnabled(String value);

    public String getSmtpSenderEmail();

    public boolean isUpdateVersionPromptEnabled();

    public void enableUpdateVersionPrompt(boolean enabled);

    public String getProxyHost();

    public String getProxyPort();

    public boolean isSqlFormattingEnabled();
    public void enableSqlFormatting(boolean value);

    /**
     * Default script languages are a Set of ScriptLanguage that is read and replaced as a whole.
     */
    public Set<ScriptLanguage> getDefaultLanguageList();
    public void setDefaultLanguageList(Set<ScriptLanguage> langList);

    public boolean isImmediateReservationPurgeEnabled();
    public void setImmediateReservationPurge(boolean isImmediateReservationPurge);
}
