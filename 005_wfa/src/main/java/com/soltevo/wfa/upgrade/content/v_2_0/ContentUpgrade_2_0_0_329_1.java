/*
 * Calls the inherited addAttributesToTemplates for one dictionary entry UUID with the single name
 * compression; content is not read.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.Set;

public class ContentUpgrade_2_0_0_329_1 extends AbstractContentUpgrade {

    @Override
    public void upgrade(Set<BaseEntity> content) {
        addAttributesToTemplates("54ad014d-062b-4c49-97f0-9e291646ec1a", "compression");
    }

}
