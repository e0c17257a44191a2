/*
 * Delegates to the inherited removeAttributesFromTemplates with one dictionary entry UUID and the
 * name "storage"; content is not read.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.Set;

public class ContentUpgrade_2_0_0_320_1 extends AbstractContentUpgrade {

    @Override
    public void upgrade(Set<BaseEntity> content) {
        removeAttributesFromTemplates("610cace9-4eef-4f4c-9164-c8513dbd27cc", "storage");
    }

}
