/*
 * Calls the inherited addAttributesToTemplates for one dictionary entry UUID with
 * soft_disk_limit_mb and threshold_mb; content is not read.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.Set;

public class ContentUpgrade_2_0_0_326_1 extends AbstractContentUpgrade {

    @Override
    public void upgrade(Set<BaseEntity> content) {
        addAttributesToTemplates("72aac535-b38c-40b3-a4f5-848243200abb", "soft_disk_limit_mb", "threshold_mb");
    }

}
