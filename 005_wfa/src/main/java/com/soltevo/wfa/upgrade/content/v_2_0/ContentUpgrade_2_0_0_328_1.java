/*
 * Calls the inherited addAttributesToTemplates for one dictionary entry UUID with the single name
 * restricted_aggregate_count; content is not read.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.Set;

public class ContentUpgrade_2_0_0_328_1 extends AbstractContentUpgrade {

    @Override
    public void upgrade(Set<BaseEntity> content) {
        addAttributesToTemplates("27bfb32f-baa1-4571-abb5-c644c132ceea", "restricted_aggregate_count");
    }

}
