/*
 * Renames the dedupe attribute to dedupe_enabled in user-created templates of two dictionary
 * entries, one method per entry, keeping the old value and logging each template.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.finders.model.policies.Policy;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class ContentUpgrade_2_0_0_1_3  extends AbstractContentUpgrade {
    
    @Override
    public void upgrade(Set<BaseEntity> content) {
        upgradeTemplates();    
        upgradeCMTemplates();
    }
    
    
    private void upgradeTemplates() {

        Collection<Policy> policies = getUserCreatedPoliciesByDictionaryEntryUuid("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026");

        for (Policy policy : policies) {
            Map<String, String> attributes = policy.getValues();
            // The value is read before dedupe is removed. A missing or null dedupe becomes an
            // empty string. Example: {dedupe=true} becomes {dedupe_enabled=true}.
            attributes.put("dedupe_enabled", attributes.get("dedupe") == null ? "" : attributes.get("dedupe"));
            attributes.remove("dedupe");
            logTemplateChange(policy);
        }
    }
    
    
    private void upgradeCMTemplates() {

        // This is the same rename as upgradeTemplates, applied to templates of a second dictionary
        // entry.
        Collection<Policy> policies = getUserCreatedPoliciesByDictionaryEntryUuid("54ad014d-062b-4c49-97f0-9e291646ec1a");

        for (Policy policy : policies) {
            Map<String, String> attributes = policy.getValues();
            attributes.put("dedupe_enabled", attributes.get("dedupe") == null ? "" : attributes.get("dedupe"));
            attributes.remove("dedupe");
            logTemplateChange(policy);
        }
    }
    
    
}
