package com.soltevo.wfa.upgrade;

import com.soltevo.wfa.common.entity.BaseEntity;

import java.util.Set;

/**
 * The JavaUpgrade is responsible for upgrading one/some of the java entities stored into the database.
 * Any class which implements a JavaUpgrade is expected to contain the code which upgrades the java entities,
 * for a single to version.
 * The implementation of this class is looked up in the package
 * com.soltevo.wfa.upgrade.[upgradeType package].v_[major]_[minor]
 * with prefix 'ContentUpgrade_' or 'JavaUpgradeDb_' and suffix [to_version] (dots replaced by underscores).
 */
public interface JavaUpgrade {

    /**
     * Performs the upgrade (of workflows/cache/database tables) on the given entities.
     *
     * @param entities           - the entities to be upgraded
     * @param contentUpgradeMode mode of performing the content upgrade
     */
    void upgrade(Set<BaseEntity> entities, ContentUpgradeMode contentUpgradeMode);
}
