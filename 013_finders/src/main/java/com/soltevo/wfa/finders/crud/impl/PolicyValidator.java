/*
 * Rejects a policy whose value keys are not exactly the attribute names of its dictionary entry,
 * throwing a WfaException on any missing or extra key.
 */
package com.soltevo.wfa.finders.crud.impl;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.BaseEntityValidator;
import com.soltevo.wfa.finders.model.dictionary.ObjectAttribute;
import com.soltevo.wfa.finders.model.policies.Policy;

import java.util.HashSet;
import java.util.Set;

public class PolicyValidator implements BaseEntityValidator<Policy> {

    @Override
    public void validate(final Policy policy) {
        Set<String> objectAttributeKeys = new HashSet<String>(policy.getDictionaryEntry().getObjectAttributes().size());
        for (ObjectAttribute objectAttribute : policy.getDictionaryEntry().getObjectAttributes()) {
            objectAttributeKeys.add(objectAttribute.getName());
        }

        Set<String> policyKeys = new HashSet<String>(policy.getValues().keySet());

        // Both sides are sets, so order and repeated attribute names don't matter; e.g. attributes
        // {a, b} with values keyed {a} or {a, b, c} fail, while {b, a} passes.
        if (!policyKeys.equals(objectAttributeKeys)) {
            throw new WfaException("Template attributes do not match to the attributes of its dictionary entry");
        }
    }

}
