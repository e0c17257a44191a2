package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.findchart.DefineNode;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.CommandParameterValue;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.Arrays;
import java.util.Set;

import javax.ejb.EJB;

/**
 * Upgrade that creates Define Nodes, Find Charts and Command Mapped Objects to support the upgrade of
 * Command "Create LUN Mapping".
 * 
 */
public class ContentUpgrade_2_0_0_94_1 extends AbstractContentUpgrade  {
    
    @EJB
    private DictionaryDao dictionaryDao;

    @Override
    public void upgrade(Set<BaseEntity> content) {
        upgradeWorkflows(content);
    }

    /*
     * This method finds all the "Create Lun Mapping" commands and converts iGroup to Find Charts and also adds the iGroup as a Command Mapped Object.
     */
    private void upgradeWorkflows(Set<BaseEntity> content) {
        // find all the workflows of interest
        for (TabularWorkflow workflow : getRelevantWorkFlows(content)) {
            // size() is read again on every pass, so rows added to the workflow during the loop
            // are visited too.
            for (int rowNumber = 0; rowNumber < workflow.getRows().size(); rowNumber++) {
                Row row = workflow.getRows().get(rowNumber);                
                // Only commands whose definition UUID matches are changed, and null entries are
                // skipped. Each match gets its own igroup node, find chart and mapped object.
                for (CommandDetails commandDetails : row.getCommandDetailsList()) {
                    // make sure that the command is Create LUN mapping  
                    if (commandDetails != null && "77724e87-6745-482b-96c9-8683e633bb8e".equals(commandDetails.getWorkflowCommand().getCommandDefinition().getUuid())) {
                        // Kept so this exact parameter object can be removed at the end, after its
                        // value has been copied into the igroup node.
                        CommandParameterValue igroupName = commandDetails.getOtherParameterByUuid("e2d3b035-3957-4aea-baee-fadf859bd70b");
                        // The same entry is fetched again by UUID for the node below. This one is
                        // used only for the variable names.
                        DictionaryEntry iGroupDictionaryEntry = dictionaryDao.getByUuid("9a969a44-ced7-4ff2-8db7-d6968b85f4fb");
                        String variableName = getVariableName(iGroupDictionaryEntry, "igroup");
                                        
                        // Create a Define Node with an iGroup Name reference
                        DefineNode iGroupNode = createDefineNodeWithPropertiesMap(
                                getDictionaryEntryByUuid("9a969a44-ced7-4ff2-8db7-d6968b85f4fb"),                    // iGroup dictionary
                                variableName, 
                                keyAndValueOrderedListAsMap(Arrays.asList(new String[] { "247b925d-72a3-4ec9-9d8b-8eaad0f10741" }), 
                                        Arrays.asList(new String[] { getOtherParameterValueByUuid(commandDetails, "e2d3b035-3957-4aea-baee-fadf859bd70b") })));
                        
                        // Construct a FC to retrieve the above define node
                        buildAndAddFindChartToWorkflow(workflow, 
                                null, 
                                getVariableName(iGroupDictionaryEntry, "fc_igroup"), 
                                iGroupNode, 
                                null, 
                                iGroupNode);
                        
                        // Replace igroup as other parameters with Command mapped objects
                        addCommandMappedObject(commandDetails, "9a969a44-ced7-4ff2-8db7-d6968b85f4fb", variableName, "Igroup");
                        // Must stay last. The parameter's value is read into the define node above
                        // before the parameter is dropped, and the igroup mapped object takes its
                        // place.
                        commandDetails.getOtherParameters().remove(igroupName);
                    }
                }
            }
        }
    }
   
}
