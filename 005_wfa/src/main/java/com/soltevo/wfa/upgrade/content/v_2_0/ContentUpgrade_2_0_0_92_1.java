/*
 * Sets lun_comment to an empty string in the values of each user-created policy of one dictionary
 * entry, found by fixed UUID.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.finders.model.policies.Policy;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.Map;
import java.util.Set;

public class ContentUpgrade_2_0_0_92_1 extends AbstractContentUpgrade {

    @Override
    public void upgrade(Set<BaseEntity> content) {
        Set<Policy> policies = getUserCreatedPoliciesByDictionaryEntryUuid("e818e9c2-3fc4-4b33-8a6c-a303e95809b1");

        for (Policy policy : policies) {
            Map<String, String> values = policy.getValues();
            // put replaces any comment already stored under this key, so after the upgrade every
            // such policy holds an empty comment.
            values.put("lun_comment", "");
        }
    }

}
