/*
 * Content upgrade step that changes nothing: its mode-aware upgrade method has an empty body.
 */
package com.soltevo.wfa.upgrade.content.v_1_1;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;
import com.soltevo.wfa.upgrade.ContentUpgradeMode;

import java.util.Set;

public class ContentUpgrade_1_1_1_9_1 extends AbstractContentUpgrade {
    
    @Override
    public void upgrade(Set<BaseEntity> content, ContentUpgradeMode contentUpgradeMode) {
    }

}
