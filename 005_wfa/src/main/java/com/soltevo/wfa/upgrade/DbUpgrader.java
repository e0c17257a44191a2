package com.soltevo.wfa.upgrade;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.util.SqlShell;

import java.io.File;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;

/**
 * Versions are tracked per branch: readVersions returns one version per branch key. In logUpgrade,
 * originalFrom is the start version of the whole path for the step's branch, not the step's own
 * from version.
 */
@Local
public interface DbUpgrader {

    /**
     * Write current version to the database
     * @param version
     */
    void writeVersion(String version);

    /**
     * Reads the current versions from the database
     *
     * @return the software versions stored in the database, per branch
     */
    Map<String, String> readVersions();

    /**
     * Upgrade DB schema and content, using a path obtained from
     * {@link #getUpgradePath}.
     *
     * @return upgrade warning message, or null
     */
    String upgrade();

    /**
     * Same as {@link #upgrade()}, importing the packs shipped in the EAR only if upgradePreCanned is set.
     *
     * @return upgrade warning message, or null
     */
    String upgrade(boolean upgradePreCanned);

    /**
     * Upgrade the given content using the given upgrade path, which is
     * typically the result of a call to {@link #getUpgradePath}.
     */
    void upgradeContent(Set<BaseEntity> content, UpgradePath upgradePath, ContentUpgradeMode contentUpgradeMode);

    /**
     * Log the given upgrade application (according to the type in
     * <code>logUpgradeType</code>).
     *
     * @param sqlShell the SQL shell to use.
     * @param registeredUpgrade the upgrade being applied.
     * @param logUpgradeType whether the upgrade insert is indicating DB schema, content or cache-data upgrades.
     */
    public void logUpgrade(SqlShell sqlShell, String originalFrom, RegisteredUpgrade registeredUpgrade, SingleUpgradeType logUpgradeType);

    /**
     * returns the upgrade path according to the source artifact version.
     *
     * @param importedFile - a source artifact file (DAR or backup)
     * @param artifactType - a source artifact type (DAR or BACKUP)
     * @return the upgrade path
     */
    UpgradePath getUpgradePath(File importedFile, UpgradersRegistry.ArtifactType artifactType);

}
