package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.finders.model.policies.Policy;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.Map;
import java.util.Set;

/**
 * Removes the objtype attribute from the user created policy templates of a specific dictionary
 * entry.
 */

public class ContentUpgrade_2_0_0_52_1 extends AbstractContentUpgrade {

    @Override
    public void upgrade(Set<BaseEntity> content) {//NOSONAR
        // Only user created policies of this dictionary entry are changed. A template without
        // objtype stays as it is but is still logged.
        for (Policy policy : getUserCreatedPoliciesByDictionaryEntryUuid("466dd30c-022f-4727-a1d2-d6c6524d5622")) {
            upgradeTemplate(policy);
        }
    }

    protected void upgradeTemplate(Policy policy) {
        Map<String, String> attributes = policy.getValues();

        // Remove objtype attribute
        attributes.remove("objtype");

        logTemplateChange(policy);
    }
}
