/*
 * For each user-created policy of one dictionary entry, found by fixed UUID, calls the inherited
 * addOrReplace on the policy's values with the key unix_permissions and then logs the template
 * change.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.finders.model.policies.Policy;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.Set;

public class ContentUpgrade_2_0_0_91_1 extends AbstractContentUpgrade {

    @Override
    public void upgrade(Set<BaseEntity> content) {
        Set<Policy> policies = getUserCreatedPoliciesByDictionaryEntryUuid("54ad014d-062b-4c49-97f0-9e291646ec1a");

        for (Policy policy : policies) {
            addOrReplace(policy.getValues(), "unix_permissions");
            logTemplateChange(policy);
        }
    }


}
