package com.soltevo.wfa.upgrade.content.v_2_2;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.findchart.DefineNode;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.finders.crud.PolicyDao;
import com.soltevo.wfa.finders.model.policies.Policy;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;
import com.soltevo.wfa.upgrade.ContentUpgradeMode;

import java.util.List;
import java.util.Set;

import javax.ejb.EJB;

/**
 * Change content to support removal of the snapshot policy template.
 *      --> select all define nodes that are currently using this template
 *      --> copy the value of the comment property (522cb3f6-7381-4221-8db5-7978274f8406) that is found in the template to each one of the define-nodes found in the previous step.
 *      --> select all Command Mapped Objects that are currently using this template
 *      --> copy the value of the comment property (522cb3f6-7381-4221-8db5-7978274f8406) that is found in the template to the define object of each one of the command mapped objects found in the previous step.
 *      --> delete the policy
 */
public class ContentUpgrade_2_2_0_6_1_calamari extends AbstractContentUpgrade {

    /**
     * The policy and workflow DAOs are injected by the container.
     */
    @EJB
    private PolicyDao policyDao;

    @EJB
    private TabularWorkflowDao workflowDao;

    @Override
    public void upgrade(Set<BaseEntity> content, ContentUpgradeMode contentUpgradeMode) {

        final String CM_SNAPSHOT_POLICY_TEMPLATE_TO_REMOVE_UUID = "527b6f42-6460-40a1-a53e-c29095c5e299";

        Policy snapshotPolicy = policyDao.getByUuid(CM_SNAPSHOT_POLICY_TEMPLATE_TO_REMOVE_UUID);

        // Nothing to do when the template does not exist, so running this again after removal
        // changes nothing.
        if (snapshotPolicy == null) {
            return;
        }

        // The template's comment value is read once, before any reference to the template is
        // cleared.
        String commentValueInTemplate = snapshotPolicy.getPolicyPropertyValueByUuid("522cb3f6-7381-4221-8db5-7978274f8406");

        //remove the snapshot policy template from all define nodes
        List<DefineNode> defineNodes = workflowDao.getDefineNodesThatUsesPolicy(snapshotPolicy.getId());

        for (DefineNode defineNode : defineNodes) {
            // The comment value is copied into the node first, so the node keeps it after the
            // template is deleted. The property lookup result is used directly.
            defineNode.getDefineNodePropertyByUuid("522cb3f6-7381-4221-8db5-7978274f8406").setValue(commentValueInTemplate);
            // The link is cleared so that no define node still points at the policy when it is
            // removed.
            defineNode.setPolicy(null);
        }

        //remove the snapshot policy template from all command mapped objects
        List<CommandMappedObject> commandMappedObjects = workflowDao.getCommandMappedObjectThatUsesPolicy(snapshotPolicy.getId());

        for (CommandMappedObject commandMappedObject : commandMappedObjects) {
            // The same copy-then-detach step is applied to each command mapped object's define
            // object.
            commandMappedObject.getDefineObject().getDefineObjectPropertyValueByUuid("522cb3f6-7381-4221-8db5-7978274f8406").setValue(commentValueInTemplate);
            commandMappedObject.getDefineObject().setPolicy(null);
        }

        //remove the template
        policyDao.removeById(snapshotPolicy.getId());

    }
}
