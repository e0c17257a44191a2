/*
 * Server-side policy operations: deletion, reference lookup and XML listing, built on the generic
 * entity facade, which gets its DAO and printer from getDao and getXmlPrinter. Deleting a policy
 * first copies its non-empty property values into each define node and command-mapped define
 * object that the workflow DAO reports as using it. It then clears those references, flushes the
 * workflow side and only then removes the policy row. Both update helpers use one matching rule: a
 * policy property and a target property are paired by the UUID of the dictionary entry property.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.engine.findchart.DefineNode;
import com.soltevo.wfa.engine.findchart.DefineNodeProperty;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.simple.DefineObject;
import com.soltevo.wfa.engine.workflow.simple.DefineObjectPropertyValue;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.finders.crud.PolicyDao;
import com.soltevo.wfa.finders.model.policies.Policy;
import com.soltevo.wfa.finders.model.policies.PolicyProperty;
import com.soltevo.wfa.ui.utils.BaseEntityXmlPrinter;
import com.soltevo.wfa.ui.utils.XmlPrinter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.w3c.dom.Element;

/**
 * @see ServerPoliciesFacade
 */
@Stateless
public class PoliciesFacadeImpl extends BaseEntityFacadeImpl<Policy> implements ServerPoliciesFacade {

    @EJB
    private PolicyDao policyDao;
    
    @EJB
    private TabularWorkflowDao workflowDao;
    
    @Override
    public void removeEntities(int[] policyIds, boolean fromPackDeletion) {
        // Direct UI deletions run the base class pre-check before anything is touched; deletions
        // driven by a pack skip it.
        if (!fromPackDeletion) {
            super.removeEntitiesPreCheck(policyIds);
        }
        for (int policyId : policyIds) {
            Policy policy = policyDao.getById(policyId);
            List<DefineNode> defineNodes = workflowDao.getDefineNodesThatUsesPolicy(policyId);
            for (DefineNode defineNode : defineNodes) {
                // Values are copied into the node before its reference is cleared, so the node
                // keeps the settings it used to take from the policy once the policy is gone.
                updateDefineNodeAccordingToPolicy(defineNode, policy);
                defineNode.setPolicy(null);
            }
            List<CommandMappedObject> commandMappedObjects = workflowDao.getCommandMappedObjectThatUsesPolicy(policyId);
            for (CommandMappedObject commandMappedObject : commandMappedObjects) {
                // The command-mapped object itself is not changed; its define object receives the
                // values and loses the policy reference.
                updateCommandMappedObjectAccordingToPolicy(commandMappedObject.getDefineObject(), policy);
                commandMappedObject.getDefineObject().setPolicy(null);
            }
            
            // the workflows' persistence context writes the cleared references before the policy's deletes the row
            workflowDao.flushChanges();
            policyDao.removeById(policyId);
        }
    }

    @Override
    public void removeEntities(int[] policyIds) {
        // The single-argument form is treated as a non-pack deletion, so the pre-check runs.
        removeEntities(policyIds, false);
    }

    /**
     * Same matching rule as updateDefineNodeAccordingToPolicy, applied to a define object's
     * property values. For each policy property with a non-empty value, the value with the same
     * dictionary entry property UUID is overwritten. Example: a value of "10" sets the target to
     * "10", the marker "NO VALUE" sets it to an empty string, and a null or empty value leaves the
     * target untouched. Properties with no matching UUID are skipped.
     */
    protected void updateCommandMappedObjectAccordingToPolicy(DefineObject defineObject, Policy policy) {
        for (PolicyProperty policyProperty : policy.getPolicyProperties()) {
            String value = policyProperty.getValue();
            if (value != null && !value.isEmpty()) {
                DefineObjectPropertyValue defineObjectPropertyValue = defineObject.getDefineObjectPropertyValueByUuid(
                    policyProperty.getDictionaryEntryProperty().getUuid());
                if (defineObjectPropertyValue != null) {
                    defineObjectPropertyValue.setValue("NO VALUE".equals(value) ? "" : value);
                }
            }
        }
    }

    @Override
    public HashMap<String, List<BaseEntity>> getReferencingEntitiesByClass(Policy policy) {
        HashMap<String, List<BaseEntity>> referencingEntitiesMap = new HashMap<String, List<BaseEntity>>();
        // The map is keyed by the simple class name "TabularWorkflow". When no workflow uses the
        // policy, the map comes back empty rather than holding an empty list.
        List<BaseEntity> tabularWorkflows = new ArrayList<BaseEntity>(workflowDao.getWorkflowsThatUsesPolicy(policy.getId()));
        if (!tabularWorkflows.isEmpty()) {
            referencingEntitiesMap.put(TabularWorkflow.class.getSimpleName(), tabularWorkflows);
        }
        return referencingEntitiesMap;
    }

    /**
     * Update the given define node according to the given policy
     *
     * @param defineNode the defineNode to update
     * @param policy     the policy
     */
    protected void updateDefineNodeAccordingToPolicy(DefineNode defineNode, Policy policy) {
        for (PolicyProperty policyProperty : policy.getPolicyProperties()) {
            String value = policyProperty.getValue();
            // Null or empty policy values are skipped, so they never blank a node's property; only
            // the "NO VALUE" marker clears it to an empty string.
            if (value != null && !value.isEmpty()) {
                DefineNodeProperty defineNodeProperty = defineNode.getDefineNodePropertyByUuid(
                        policyProperty.getDictionaryEntryProperty().getUuid());
                if (defineNodeProperty != null) {
                    //set property value to match the policy value
                    defineNodeProperty.setValue("NO VALUE".equals(value) ? "" : value);
                }
            }
        }
    }

    @Override
    public List<String> getRelatedWorkflows(int policyId) {
        // Returns workflow names only, while getReferencingEntitiesByClass returns the workflow
        // entities themselves.
        return workflowDao.getNameOfWorkflowsThatUsesPolicy(policyId);
    }

    @Override
    protected BaseEntityDao<Policy> getDao() {
        return policyDao;
    }

    @Override
    protected XmlPrinter<Policy> getXmlPrinter() {
        return new PoliciesXmlPrinter();
    }

    /**
     * XML printer for policies
     */
    private static class PoliciesXmlPrinter extends BaseEntityXmlPrinter<Policy> {

        @Override
        protected void addAttributes(Element row, Policy entity) {
            super.addAttributes(row, entity);
            // The scheme name and object type are read from the policy's dictionary entry, so each
            // listed policy needs a dictionary entry with a scheme set.
            row.setAttribute("scheme", entity.getDictionaryEntry().getScheme().getName());
            row.setAttribute("object_type", entity.getDictionaryEntry().getType());
            row.setAttribute("desc", entity.getDescription());
        }

    }
}
