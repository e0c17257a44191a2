/*
 * Upgrades the database from the per-branch versions stored in global config to the versions
 * bundled in the EAR. upgrade gets a path from UpgradersRegistry and then works in a fixed order.
 * It applies the schema steps (SQL, then Java, then a version write per step) and loads all root
 * entities. It can import the shipped packs. It then runs the content upgraders, applies the
 * cache-data steps and realigns the cache tables. Every applied step is recorded through
 * logUpgrade. upgradeContent and getUpgradePath(File, ...) let callers run the same content
 * upgraders on DAR or backup content they bring in.
 */
package com.soltevo.wfa.upgrade;

import com.soltevo.wfa.backupandrestore.BackupUtil;
import com.soltevo.wfa.cache.execution.SchemeCreator;
import com.soltevo.wfa.common.EarUtils;
import com.soltevo.wfa.common.EntityManagerUtils;
import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.dar.DAR;
import com.soltevo.wfa.dar.DarException;
import com.soltevo.wfa.dar.DarUtil;
import com.soltevo.wfa.dar.SchemeUpdater;
import com.soltevo.wfa.dar.SchemeUpdaterUtils;
import com.soltevo.wfa.dar.impl.EntityImporterImpl;
import com.soltevo.wfa.dar.impl.SchemeUpdateInfo;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.crud.SchemeDao;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.finders.model.scheme.SchemeType;
import com.soltevo.wfa.packs.PackDao;
import com.soltevo.wfa.util.PropertiesBuilder;
import com.soltevo.wfa.util.SqlShell;
import com.soltevo.wfa.util.SqlShellException;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jboss.ejb3.annotation.TransactionTimeout;

@Stateless
@RolesAllowed("architect")
public class DbUpgraderImpl implements DbUpgrader {

    private static final Logger logger = Logger.getLogger(DbUpgraderImpl.class);

    /**
     * Every SqlShell opened here uses this JDBC source, so schema, cache-data, log and grant SQL
     * all bypass the EntityManager.
     */
    @Resource(mappedName = "java:/jboss-mysql-ds")
    private DataSource dataSource;

    /**
     * getAll queries through this persistence unit, and it is also what the Java content upgraders
     * receive.
     */
    @PersistenceContext(unitName = "wfa-upgraders")
    private EntityManager entityManager;

    @EJB private DAR dar;
    @EJB private GlobalConfigDao globalConfigDao;
    @EJB private SchemeDao schemeDao;
    @EJB private PackDao packDao;
    @EJB private DictionaryDao dictionaryDao;
    /**
     * dar imports the shipped packs. schemeDao and dictionaryDao supply the scheme and table names
     * for the object-global and grant SQL. schemeUpdater realigns the cache tables after an
     * upgrade.
     */
    @EJB private SchemeUpdater schemeUpdater;

    public DbUpgraderImpl() {
    }

    @Override
    @TransactionTimeout(value=30, unit=TimeUnit.MINUTES)
    public String upgrade() {
        // The no-argument form always includes the packs shipped in the EAR.
        return upgrade(true);
    }

    @Override
    @TransactionTimeout(value=30, unit=TimeUnit.MINUTES)
    public String upgrade(boolean upgradePreCanned) {
        String warningMessage = null;
        // One shell, closed by try-with-resources, serves the schema, content and cache-data steps
        // and their log rows. The grant step opens its own shell.
        try (SqlShell sqlShell = new SqlShell(dataSource, true)) {
            // Imported content is in the database now, need to update all cache and indexes

            UpgradePath upgradePath = getUpgradePath(readVersions());

            // If there are any paths to upgrade
            if (upgradePath.needsUpgrade()) {

                // Let's update the DB to the target version
                logger.info("About to upgrade the database following this path: " + upgradePath);

                // First we execute the DB schema upgrades
                applyDbSchemaUpgrades(upgradePath, sqlShell);

                // Now we look at the content and apply an upgrade if necessary
                Set<BaseEntity> restoredContent = getAll();
                // getAll has already run, so the set given to the content upgraders comes from the
                // database as it was before any pack import. When upgradePreCanned is false, the
                // cache-table update below receives an empty set instead of the imported pack
                // entities.
                Set<BaseEntity> preCannedContent  = upgradePreCanned ? runPreCannedUpgrade() : new HashSet<BaseEntity>();
                // This runs only after every schema step has been applied and its version written.
                applyContentUpgrades(upgradePath, sqlShell, restoredContent, ContentUpgradeMode.UPGRADE_MODE);

                dictionaryDao.deleteOrphanDictionaryEntryProperties();

                // Only an UpgradeException from the cache-data steps is downgraded to a warning
                // with its root cause. Any other exception ends the upgrade.
                try {
                    applyCacheDataUpgrades(upgradePath, sqlShell);
                } catch (UpgradeException e) {
                    Throwable rootCause = ExceptionUtils.getRootCause(e);
                    logger.warn("Cache upgrade completed with warnings - " + e.getMessage(), rootCause);
                }

                //Fix cache tables to match the target schemes physical tables
                Map<Scheme, SchemeUpdateInfo> schemeUpdateInfoMap = SchemeUpdaterUtils.updateCacheTablesOfSchemes(schemeUpdater, preCannedContent, schemeDao);
                // defaultIfEmpty turns an empty message into null. So when no scheme needs a
                // reset, the method returns null, as the interface promises.
                warningMessage = StringUtils.defaultIfEmpty(getCacheTableUpdateMessage(schemeUpdateInfoMap), null);
            }
            else {
                // Even with an empty path the method goes on to grant privileges before returning
                // null.
                logger.warn("Empty upgrade path from version " + upgradePath.getFromVersion() + ". No upgrade was applied."); }

            // Grant privileges to WFA and restricted WFA users (especially important when we add new schemes)
            grantPrivilegesToWfaAndRestrictedUser();
        }

        return warningMessage;
    }

    @Override
    public void upgradeContent(Set<BaseEntity> content, UpgradePath upgradePath, ContentUpgradeMode contentUpgradeMode) {
        // An empty path opens no shell and leaves the content untouched.
        if (upgradePath.needsUpgrade()) {
            try (SqlShell sqlShell = new SqlShell(dataSource, true)) {
                applyContentUpgrades(upgradePath, sqlShell, content, contentUpgradeMode);
            }
        }
    }

    @Override
    public void writeVersion(String version) {
        globalConfigDao.setSoftwareVersion(version);
    }


    /**
     * This overload is used for non-main branches. Their version is stored under the key from
     * UpgradersRegistry.getSoftwareVersionKey rather than as the main software version.
     */
    public void writeVersion(String version, String versionKey) {
        globalConfigDao.setValue(versionKey, version);
    }

    @Override
    public Map<String, String> readVersions() {
        // The map is keyed by branch and is the from-side of the path computed in upgrade.
        return globalConfigDao.getBranchSoftwareVersions();
    }

    @Override
    public void logUpgrade(SqlShell sqlShell, String originalFrom,  RegisteredUpgrade registeredUpgrade, SingleUpgradeType logUpgradeType) {
        // The flag for the logged type is the literal TRUE, and the other two flags get their
        // column names. Example: a CONTENT step passes upgradedContent=TRUE,
        // upgradedDbSchema=upgraded_db_schema and upgradedCacheData=upgraded_cache_data. Both
        // DB_SCHEMA and JAVA_DB_SCHEMA set upgradedDbSchema to TRUE.
        sqlShell.execFromFile("com/soltevo/wfa/upgrade/logUpgrade.sql",
                              new PropertiesBuilder("originalFrom", originalFrom)
                              //must put here the sub-branch
                              .add("fromVersion", registeredUpgrade.getFromVersion())
                              .add("toVersion", registeredUpgrade.getToVersion())
                              .add("upgradeDescription", registeredUpgrade.getDescription())
                              .add("upgradedDbSchema",
                                   logUpgradeType == SingleUpgradeType.DB_SCHEMA || logUpgradeType == SingleUpgradeType.JAVA_DB_SCHEMA
                                   ? "TRUE"
                                   : "upgraded_db_schema")
                              .add("upgradedContent", logUpgradeType == SingleUpgradeType.CONTENT
                                                      ? "TRUE"
                                                      : "upgraded_content")
                              .add("upgradedCacheData", logUpgradeType == SingleUpgradeType.CACHE_DATA
                                                        ? "TRUE"
                                                        : "upgraded_cache_data"));

    }

    @Override
    public UpgradePath getUpgradePath(File importedFile, UpgradersRegistry.ArtifactType artifactType) {
        Map<String, String> fromVersions;
        // Only DAR is special-cased; any other artifact type has its versions read as a backup.
        if (artifactType == UpgradersRegistry.ArtifactType.DAR) {
            fromVersions = DarUtil.getDarVersions(importedFile);
        } else {
            fromVersions = BackupUtil.getBackupVersions(importedFile);
        }

        try {
            Map<String, String> toVersions = EarUtils.getBranchVersions();
            return new UpgradersRegistry().getUpgradePath(fromVersions, toVersions, artifactType);

        } catch (UpgradeException e) {
            // For a DAR, the registry failure is rethrown as a DarException with the same message;
            // other types rethrow the UpgradeException unchanged. Errors from reading the versions
            // happen before this try and are not converted.
            if (artifactType == UpgradersRegistry.ArtifactType.DAR) {
                throw new DarException(e.getMessage());
            } else {
                throw e;
            }
        }
    }

    /**
     * The database's own stored versions are matched against the EAR versions as if they came from
     * a BACKUP artifact.
     */
    protected UpgradePath getUpgradePath(Map<String, String> fromVersions) {
        Map<String, String> toVersions = EarUtils.getBranchVersions();

        // Find out the list of registered upgraders that are relevant to this case in terms of from/to versions
        UpgradersRegistry upgradersRegistry = new UpgradersRegistry();
        return upgradersRegistry.getUpgradePath(fromVersions, toVersions, UpgradersRegistry.ArtifactType.BACKUP);
    }

    /**
     * Imports the DAR files of the packs shipped in the EAR
     */
    private Set<BaseEntity> runPreCannedUpgrade() {
        logger.info("Starting to upgrade pre-canned definitions");

        try {
            Set<BaseEntity> importedEntities = new HashSet<BaseEntity>();
            // The packs are imported one after another in list order, and their returned entities
            // are merged into one set. Any exception from any pack ends the loop and is wrapped in
            // an UpgradeException.
            for (String packName : EarUtils.getShippedPacksList()) {
                // Get the pre-canned pack from the ear
                File darFile = EarUtils.getResourceAsRealFile(getClass(), "/" + packName);

                logger.info("Importing WFA pack : " + packName);

                importedEntities.addAll(dar.importDar(darFile,
                                                      true,  // Updates are implicitly accepted
                                                      false, // No need to update cache tables by scheme (will be done differently in an upgrade)
                                                      true));  // This is a pack

            }

            return importedEntities;
        } catch (Exception e) {
            throw new UpgradeException("Failed to import DAR file", e);
        }
    }

    /**
     * Applies the DB schema upgrades from the given registered upgrades (it iterates from version to
     * version)
     *
     * @param upgradePath upgrade path to follow.
     * @param sqlShell the SQL shell to use.
     */
    private void applyDbSchemaUpgrades(UpgradePath upgradePath, SqlShell sqlShell) {
        // Each step runs its SQL schema file if one exists, then its Java schema upgrader if one
        // exists, and then writes its to-version. The version is written even when neither
        // upgrader is found, so the stored version moves forward step by step.
        for (RegisteredUpgrade registeredUpgrade : upgradePath.getUpgraders()) {
            // First let's apply upgrade files
            SqlUpgrader sqlUpgrader = new SqlUpgrader(registeredUpgrade, SingleUpgradeType.DB_SCHEMA);
            if (sqlUpgrader.isSqlFileFound()) {// Checks if there are db upgrade files to be applied
                logger.info("About to upgrade DB schema from '" + registeredUpgrade.getFromVersion() + "' to '" + registeredUpgrade.getToVersion() + "': " +
                            registeredUpgrade.getDescription());

                sqlUpgrader.upgrade(sqlShell);

                // originalFrom is where the whole path started for this branch, not the step's own
                // from-version. Example: a path 3.0→3.1→3.2 logs 3.0 as originalFrom for both
                // steps.
                logUpgrade(sqlShell, upgradePath.getFromVersion(UpgradersRegistry.getSoftwareVersionKey(registeredUpgrade)), registeredUpgrade, SingleUpgradeType.DB_SCHEMA);

                logger.info("Finished upgrading DB schema from '" + registeredUpgrade.getFromVersion() + "' to '" + registeredUpgrade.getToVersion() + "'");
            }

            // Now let's  apply java upgrade files
            JavaUpgraderWrapper javaUpgraderWrapper = new JavaUpgraderWrapper(registeredUpgrade, null, SingleUpgradeType.JAVA_DB_SCHEMA);
            if (javaUpgraderWrapper.isJavaUpgradeFound()) {// Checks if there is a Java db upgrader to be applied
                logger.info("About to upgrade DB schema using Java upgrader from '" + registeredUpgrade.getFromVersion() + "' to '" + registeredUpgrade.getToVersion() + "': " +
                            registeredUpgrade.getDescription());

                // Schema-level Java upgraders get no content and are built without an
                // EntityManager.
                javaUpgraderWrapper.upgrade(null, ContentUpgradeMode.UPGRADE_MODE);

                logUpgrade(sqlShell, upgradePath.getFromVersion(UpgradersRegistry.getSoftwareVersionKey(registeredUpgrade)), registeredUpgrade, SingleUpgradeType.JAVA_DB_SCHEMA);

                logger.info("Finished upgrading DB schema using Java upgrader from '" + registeredUpgrade.getFromVersion() + "' to '" + registeredUpgrade.getToVersion() + "'");
            }

            // The main branch writes the plain software version. Any other branch writes under its
            // own key, which readVersions later returns for that branch.
            if (registeredUpgrade.getBranch().equals(UpgradersRegistry.getMainBranchName())) {
                writeVersion(registeredUpgrade.getToVersion());
            } else {
                writeVersion(registeredUpgrade.getToVersion(), UpgradersRegistry.getSoftwareVersionKey(registeredUpgrade));
            }
        }

        logger.info("Finished upgrading DB schema");
    }

    /**
     * Applies the content upgrades from the given registered upgrades (it iterates from version to
     * version)
     *
     * @param content the content as stored in the WFA database prior to the upgrade.
     */
    private void applyContentUpgrades(UpgradePath upgradePath, SqlShell sqlShell, Set<BaseEntity> content, ContentUpgradeMode contentUpgradeMode) {
        for (RegisteredUpgrade registeredUpgrade : upgradePath.getUpgraders()) {
            // Unlike the schema step, content upgraders receive the EntityManager and change the
            // given entity set.
            JavaUpgraderWrapper contentUpgrade = new JavaUpgraderWrapper(registeredUpgrade, entityManager, SingleUpgradeType.CONTENT);
            if (contentUpgrade.isJavaUpgradeFound()) {
                logger.info("About to upgrade content from '" + registeredUpgrade.getFromVersion() + "' to '" + registeredUpgrade.getToVersion() + "': " +
                            registeredUpgrade.getDescription());

                contentUpgrade.upgrade(content, contentUpgradeMode);

                // Clear the current entities from the cache to properly update the cache with the new
                // values for all the objects we inject
                EntityManagerUtils.clear2ndLevelCache();

                logUpgrade(sqlShell, upgradePath.getFromVersion(UpgradersRegistry.getSoftwareVersionKey(registeredUpgrade)), registeredUpgrade, SingleUpgradeType.CONTENT);

                logger.info("Finished upgrading content from '" + registeredUpgrade.getFromVersion() + "' to '" + registeredUpgrade.getToVersion() + "'");
            }
        }
        logger.info("Finished upgrading content");
    }

    /**
     * Applies the cache-data upgrades from the given registered upgrades (it iterates from version to
     * version)
     *
     * @param upgradePath upgrade path to follow.
     * @param sqlShell the SQL shell to use.
     */
    private void applyCacheDataUpgrades(UpgradePath upgradePath, SqlShell sqlShell) {
        for (RegisteredUpgrade registeredUpgrade : upgradePath.getUpgraders()) {
            // Cache-data steps only use SQL files; no Java upgrader is looked up here.
            SqlUpgrader sqlUpgrader = new SqlUpgrader(registeredUpgrade, SingleUpgradeType.CACHE_DATA);
            if (sqlUpgrader.isSqlFileFound()) {// Checks if there are cache upgrade files to be applied
                logger.info("About to upgrade cache-data from '" + registeredUpgrade.getFromVersion() + "' to '" + registeredUpgrade.getToVersion() + "': " +
                            registeredUpgrade.getDescription());

                sqlUpgrader.upgrade(sqlShell);

                logUpgrade(sqlShell, upgradePath.getFromVersion(UpgradersRegistry.getSoftwareVersionKey(registeredUpgrade)), registeredUpgrade, SingleUpgradeType.CACHE_DATA);

                logger.info("Finished upgrading cache-data from '" + registeredUpgrade.getFromVersion() + "' to '" +
                            registeredUpgrade.getToVersion() + "'");
            }
        }

        // Make sure topology schemes like storage are upgraded in the object_global table
        upgradeObjectGlobalTable(sqlShell, Arrays.asList("storage", "vc", "cm_storage", "performance", "cm_performance"));

        logger.info("Finished upgrading cache-data manually.");
    }

    /**
     * For each named scheme, the scheme's cacheable entry types are lowercased and passed with the
     * scheme name to the object-global SQL template.
     */
    private void upgradeObjectGlobalTable(SqlShell sqlShell, List<String> schemeNames) {
        Scheme scheme;
        try {
            for (String schemeName : schemeNames) {
                scheme = schemeDao.getByName(schemeName);
                Set<String> cacheTableNames = dictionaryDao.getCacheableEntryTypesByScheme(scheme);
                // The transform replaces each element of the set in place. For example, "Volume"
                // becomes "volume" before it is printed into table_types.
                CollectionUtils.transform(cacheTableNames, new Transformer() {
                    @Override
                    public Object transform(Object typeName) {
                        return  ((String) typeName).toLowerCase();
                    }
                });
                sqlShell.execFromFile("com/soltevo/wfa/upgrade/upgradeObjectGlobal.sql",
                                      new PropertiesBuilder("schemeName", scheme.getName())
                                      .add("table_types", SchemeCreator.TABLE_TYPE_PRINTER.toStringNoSort(cacheTableNames))
                );

            }
        } catch (SqlShellException e) {
            // Only a SqlShellException is wrapped; other failures propagate as they are.
            throw new UpgradeException("Could not upgrade object global table", e);
        }
    }

    private Set<BaseEntity> getAll() {
        Set<BaseEntity> allEntities = new HashSet<BaseEntity>();

        // One HQL query of the form "FROM <SimpleName>" runs per root class, so each entity name
        // must equal the class's simple name. The set merges results that are equal to each other.
        for (Class<? extends BaseEntity> clazz : EntityImporterImpl.ROOT_CLASSES.keySet()) {
            Query query = entityManager.createQuery("FROM " + clazz.getSimpleName());
            allEntities.addAll(HibernateUtils.getResultListAndCast(query));
        }

        return allEntities;
    }

    private void grantPrivilegesToWfaAndRestrictedUser() {
        try (SqlShell sqlShell = new SqlShell(dataSource, true)) {
            // A READ_ONLY scheme is granted SELECT, and every other scheme type is granted ALL.
            // Example: a READ_ONLY scheme named "Storage" gets SELECT with db_name "storage".
            for (Scheme scheme : schemeDao.getAll()) {
                sqlShell.execFromFile("com/soltevo/wfa/upgrade/grantSchemePermissions.sql",
                                      new PropertiesBuilder("wfa_user_permission",
                                                            scheme.getSchemeType() == SchemeType.READ_ONLY ? "SELECT" : "ALL")
                                      .add("db_name", scheme.getName().toLowerCase()));
            }
        }
    }

    private String  getCacheTableUpdateMessage(Map<Scheme, SchemeUpdateInfo> schemeUpdateInfoMap) {
        StringBuilder builder = new StringBuilder();

        // Only schemes marked to be reset add a message, each followed by a newline, so a
        // non-empty result ends with "\n".
        for (SchemeUpdateInfo schemeUpdateInfo : schemeUpdateInfoMap.values()) {
            if (schemeUpdateInfo.isToBeReset()) {
                builder.append(schemeUpdateInfo.getSchemeUpdateMessage()).append("\n");
            }
        }

        return builder.toString();
    }
}
