package com.soltevo.wfa.backupandrestore;

import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;

import javax.ejb.EJB;

import org.apache.log4j.Logger;

/**
 * This class is used to keep the system id, company and site of the WFA instance while an old DB
 * is restored over it, and to write them back if the restored DB has no values for them.
 */
public class SystemIdHandler {

    private static final Logger logger = Logger.getLogger(SystemIdHandler.class);

    @EJB GlobalConfigDao globalConfigDao;

    private String systemId;
    private String company;
    private String site;

    public SystemIdHandler() {
        // This class is not a container bean, so its dependencies, including globalConfigDao, are
        // injected here in the constructor.
        SessionUtil.injectDependencies(this);
    }

    /**
     * Keep the systemId (the id of this WFA instance), company and site before overwriting the DB.
     */
    public void readBeforeRestoringOldDb() {
        // Must run before the old DB is restored. A value that fails to read is kept as null and
        // is therefore never written back.
        systemId = silentGetFromGlobalConfig("wfa.system.id");
        company = silentGetFromGlobalConfig("company");
        site = silentGetFromGlobalConfig("site");

    }

    /**
     * Write the systemId, company and site (from the WFA that you're about to overwrite) if the current DB has no specific value.
     */
    public void writeIfMissingAfterOldDbRestore() {

        String systemIdAfterRestoringOldBackup = silentGetFromGlobalConfig("wfa.system.id");
        String companyAfterRestoringOldBackup = silentGetFromGlobalConfig("company");
        String siteAfterRestoringOldBackup = silentGetFromGlobalConfig("site");

        // A value is written back only if one was read before the restore and the restored DB has
        // null or empty for it. A non-empty restored value is kept.
        if (systemId != null && (systemIdAfterRestoringOldBackup == null || systemIdAfterRestoringOldBackup.length() <= 0)) {
            globalConfigDao.setValue("wfa.system.id", systemId);
        }
        if (company != null && (companyAfterRestoringOldBackup == null || companyAfterRestoringOldBackup.length() <= 0)) {
            globalConfigDao.setValue("company", company);
        }
        if (site != null && (siteAfterRestoringOldBackup == null || siteAfterRestoringOldBackup.length() <= 0)) {
            globalConfigDao.setValue("site", site);
        }
    }

    /**
     * Any exception becomes a logged warning and null, so a read failure never aborts the restore.
     */
    private String silentGetFromGlobalConfig(String key) {
        try {
            return globalConfigDao.getValue(key);

        } catch (Exception e) {
            logger.warn("Failed reading '" + key + "' from global-config - " + ExceptionUtils.getRootCauseMessage(e));
            return null;
        }
    }

}
