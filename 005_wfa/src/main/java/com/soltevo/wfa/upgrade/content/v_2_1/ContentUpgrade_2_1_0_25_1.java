/*
 * Enables each scheme found in the content, by its name, through the global config DAO; entities
 * of other types are skipped.
 */
package com.soltevo.wfa.upgrade.content.v_2_1;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;
import com.soltevo.wfa.upgrade.ContentUpgradeMode;

import java.util.Set;

import javax.ejb.EJB;

public class ContentUpgrade_2_1_0_25_1 extends AbstractContentUpgrade {

    @EJB
    private GlobalConfigDao globalConfigDao;

    @Override
    public void upgrade(Set<BaseEntity> content, ContentUpgradeMode contentUpgradeMode) {
        for (BaseEntity entity : content) {
            if (entity instanceof Scheme) {
                // Schemes are matched with instanceof and passed by name, not by ID or UUID.
                this.globalConfigDao.enableScheme(entity.getName());
            }
        }
    }
}
