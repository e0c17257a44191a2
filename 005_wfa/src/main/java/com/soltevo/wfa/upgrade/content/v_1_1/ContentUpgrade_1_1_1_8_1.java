/*
 * Adds three service attributes, http_supported, ftp_supported and ssh_supported, with empty
 * values to every user-created template of dictionary entry 610cace9-4eef-4f4c-9164-c8513dbd27cc,
 * logging each template.
 */
package com.soltevo.wfa.upgrade.content.v_1_1;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.finders.model.policies.Policy;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class ContentUpgrade_1_1_1_8_1 extends AbstractContentUpgrade {

    
    @Override
    public void upgrade(Set<BaseEntity> content) {
        upgradeTemplates();        
    }
    
    
    private void upgradeTemplates() {

        Collection<Policy> policies = getUserCreatedPoliciesByDictionaryEntryUuid("610cace9-4eef-4f4c-9164-c8513dbd27cc");

        for (Policy policy : policies) {
            // The value map is changed in place, so no policy is saved or replaced here.
            Map<String, String> attributes = policy.getValues();

            // Add three new supported attributes for services, with empty initial values
            attributes.put("http_supported", "");
            // put replaces any value already stored under these keys with the empty string.
            attributes.put("ftp_supported", "");
            attributes.put("ssh_supported", "");
            
            logTemplateChange(policy);
        }

    }
    
    
}
