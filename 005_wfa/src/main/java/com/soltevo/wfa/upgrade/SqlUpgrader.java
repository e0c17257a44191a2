package com.soltevo.wfa.upgrade;

import com.soltevo.wfa.common.stats.MethodInvocationTimer;
import com.soltevo.wfa.util.SqlShell;
import com.soltevo.wfa.util.SqlShellException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Responsible for upgrading the SQL schema or data of one database by applying a single SQL file,
 * following the WFA upgrader mechanism.
 * This suggests a strict naming convention for the SQL file, which is looked up as a resource named:
 * upgraders/v_[major]_[minor]/[upgrade type file prefix]_[to_version].sql
 */
public class SqlUpgrader {

    private URL sqlFileUrl;
    private String sqlFileName;

    /**
     * Finds the name of the SQL file for the given version and upgrade type, which should be located under a folder having the
     * following name format: v_[major]_[minor]
     * major and minor are the first two parts of the to version of the given registered upgrade.
     * Finds also the URL of the SQL file, which will be used in the upgrade method
     *
     * @param registeredUpgrade RegisteredUpgrade object for which the upgrade folder is needed
     * @param upgradeType       type of the upgrade (database schema, database schema with java entity, content or cache), used for
     *                          determining the prefix of the file
     */
    public SqlUpgrader(final RegisteredUpgrade registeredUpgrade, final SingleUpgradeType upgradeType) {
        final String upgraderFolder = UpgradeUtils.getUpgraderFolderByToVersion(registeredUpgrade.getToVersion());
        final String upgradeFilePrefix = UpgradeUtils.getUpgradeFilePrefixByType(upgradeType);
        // Example: DB_SCHEMA to 3.1.0.0.00100 gives upgraders/v_3_1/upgrade_db_3.1.0.0.00100.sql.
        // Unlike Java class names, the dots stay.
        this.sqlFileName = "upgraders/" + upgraderFolder + "/" + upgradeFilePrefix + "_" + registeredUpgrade.getToVersion() + ".sql";
        // The name is relative, so it resolves under this class's package, com/soltevo/wfa/upgrade.
        // A missing file yields null, not an exception.
        this.sqlFileUrl = SqlUpgrader.class.getResource(sqlFileName);
    }

    public boolean isSqlFileFound() {
        return sqlFileUrl != null;
    }

    /**
     * Upgrades the schema/cache of one database, by executing the SQL file found by the constructor.
     *
     * @param sqlShell - shell connected to the database that needs to be upgraded
     */
    public void upgrade(SqlShell sqlShell) {
        final MethodInvocationTimer timer = new MethodInvocationTimer().start();
        // Callers must check isSqlFileFound first.
        if (sqlFileUrl == null) {
            throw new IllegalArgumentException("cannot upgrade if sqlFileUrl is null");
        }
        InputStream sqlFileStream;
        try {
            sqlFileStream = sqlFileUrl.openStream();
        } catch (IOException e) {
            throw new UpgradeException("Failed to open SQL file: " + sqlFileName, e);
        }
        try {
            sqlShell.exec(sqlFileStream);
            timer.stop(true, "SqlUpgrade: " + sqlFileName);
        } catch (SqlShellException e) {
            // The timer records the failure before the error is wrapped with the file name.
            timer.stop(false, "SqlUpgrade: " + sqlFileName);
            throw new UpgradeException("Failed to execute SQL file: " + sqlFileName, e);
        } finally {
            try {
                sqlFileStream.close();
            } catch (IOException ignored) {
                // nothing more to release
            }
        }
    }
}
