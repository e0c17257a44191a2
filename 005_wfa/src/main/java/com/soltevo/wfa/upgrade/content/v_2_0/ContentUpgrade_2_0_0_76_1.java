/*
 * Removes the ip_address_bindings attribute, through the inherited helper, from the templates of
 * one dictionary entry found by fixed UUID. It then drops from each relevant workflow every return
 * parameter whose value mentions that attribute.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.workflow.ReturnParameter;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.HashSet;
import java.util.Set;

public class ContentUpgrade_2_0_0_76_1 extends AbstractContentUpgrade {

    @Override
    public void upgrade(Set<BaseEntity> content) {
        //remove attributes from template
        removeAttributesFromTemplates("610cace9-4eef-4f4c-9164-c8513dbd27cc", "ip_address_bindings");
        //remove return params from workflows
        for (TabularWorkflow workflow : getRelevantWorkFlows(content)) {
            Set<ReturnParameter> returnParametersToRemove = new HashSet<ReturnParameter>();
            for (ReturnParameter returnParameter : workflow.getReturnParameters()) {
                // This is a substring match, so any value that contains the name inside a longer
                // expression also qualifies. Matches are gathered first and removed after the
                // loop, so the set is not changed while it is being iterated.
                if (returnParameter.getValue().contains("ip_address_bindings")) {
                    returnParametersToRemove.add(returnParameter);
                }
            }
            workflow.getReturnParameters().removeAll(returnParametersToRemove);
        }
    }
}
