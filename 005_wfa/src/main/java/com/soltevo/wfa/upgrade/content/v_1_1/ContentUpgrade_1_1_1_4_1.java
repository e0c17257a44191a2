/*
 * Moves references that reached an aggregate through a root_volume_aggregate path, under the
 * dictionary entry with UUID 27bfb32f-baa1-4571-abb5-c644c132ceea, onto a separate CM_Aggregate
 * object. For each workflow, upgradeWorkflows records which define-node variables carry such a
 * reference. It hands that map to upgradeWorkflowCommandColumns, which adds CM_Aggregate mapped
 * objects, plus a CM_LogicalInterface one when absent, to matching command columns through
 * addCmAggregateCommandMappedObject. upgradeCustomCommands then rewrites the parameter mappings of
 * user-created command definitions in place. The injected DictionaryDao supplies the dictionary
 * entries for the new mapped objects.
 */
package com.soltevo.wfa.upgrade.content.v_1_1;

import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandParameterMapping;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.findchart.DefineNode;
import com.soltevo.wfa.engine.findchart.DefineNodeProperty;
import com.soltevo.wfa.engine.findchart.FindChart;
import com.soltevo.wfa.engine.findchart.FindChartNode;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;

public class ContentUpgrade_1_1_1_4_1 extends AbstractContentUpgrade {
    
    /**
     * Injected by the EJB container and used to fetch the CM_Aggregate and CM_LogicalInterface
     * dictionary entries by UUID.
     */
    @EJB
    private DictionaryDao dictionaryDao;    
  
    
    @Override
    public void upgrade(Set<BaseEntity> content) {
        // Workflows go first because the column pass decides whether to add a column by finding
        // the root_volume_aggregate. prefix in parameter mappings, and the custom-command pass
        // strips that prefix.
        upgradeWorkflows(content);
        upgradeCustomCommands();
    }
 
    
    /**
     * Upgrade custom commands (i.e. not part of a content pack).  
     */
    private void upgradeCustomCommands() {

        for (CommandDefinition commandDefinition : getUserCreatedCommandDefinitions()) {
            for (CommandParameterMapping commandParameterMapping : commandDefinition.getCommandParameterMappings()) {

                // Null mappings and mappings with no type are skipped, so the type's UUID is read
                // only when a type exists.
                if (commandParameterMapping != null && commandParameterMapping.getType() != null) {

                    // Only mappings typed by the same dictionary entry that upgradeWorkflows
                    // matches on define nodes are rewritten.
                    if ("27bfb32f-baa1-4571-abb5-c644c132ceea".equals(commandParameterMapping.getType().getUuid())) {

                        String attribute = commandParameterMapping.getAttribute();
                        // Example: root_volume_aggregate.name loses its 22-character prefix and
                        // becomes name, and the mapping now points at CM_Aggregate instead.
                        if (attribute.contains("root_volume_aggregate.")) {
                            // We have a root_volume_aggregate.* attribute

                            // Update the attribute.  For example, from root_volume_aggregate.name to just name
                            commandParameterMapping.setAttribute(attribute.substring("root_volume_aggregate.".length()));

                            // Update object name and Type to CM_Aggregate
                            commandParameterMapping.setObjectName("CM_Aggregate");
                            // This is the same CM_Aggregate entry UUID that
                            // upgradeWorkflowCommandColumns loads through dictionaryDao, so
                            // rewritten custom commands and added mapped objects share one type.
                            commandParameterMapping.setType(getDictionaryEntryByUuid("e603ad9b-e582-4037-83d6-dd747a49f57f"));
                        }
                    }
                }
            }
        }
    }
    
    
    private void upgradeWorkflows(Set<BaseEntity> content) {

        for (TabularWorkflow workflow : getRelevantWorkFlows(content)) {

            // Created fresh for each workflow, so a define-node variable name is only resolved
            // against define nodes in its own workflow.
            Map<String, String> vserverVariables = new HashMap<String, String>();

            for (FindChart findChart : workflow.getFindCharts()) {
                for (FindChartNode findChartNode : findChart.getNodes()) {

                    if (findChartNode instanceof DefineNode) {

                        DefineNode defineNode = (DefineNode) findChartNode;

                        if ("27bfb32f-baa1-4571-abb5-c644c132ceea".equals(defineNode.getDictionaryEntry().getUuid())) {

                            Map<String, DefineNodeProperty> defineNodeProperties = getDefineNodePropertiesAsMap(defineNode);

                            // The root_volume_aggregate property is preferred, and 7_REMOVED is
                            // read only when the first key is absent.
                            DefineNodeProperty defineNodeProperty = defineNodeProperties.get("root_volume_aggregate");
                            if (defineNodeProperty == null) {
                                defineNodeProperty = defineNodeProperties.get("7_REMOVED");
                            }

                            // Nodes with neither property, or with a null value, add nothing to
                            // the map. If two nodes share a variable, the later node's value wins.
                            String aggrReference = defineNodeProperty != null ? defineNodeProperty.getValue() : null;
                            if (aggrReference != null) {
                                vserverVariables.put(defineNode.getVariable(), aggrReference);
                            }
                        }
                    }
                }
            }

            // Example: a define node with variable vs1 whose root_volume_aggregate value is aggr1
            // gives the map {vs1=aggr1}, and a column mapping CM_Vserver to vs1 later gets a
            // CM_Aggregate object with variable aggr1.
            upgradeWorkflowCommandColumns(workflow, vserverVariables);
        }
    }


    private void upgradeWorkflowCommandColumns(TabularWorkflow workflow, Map<String, String> vserverVariables) {

        // Looked up once per workflow and reused for every column that gets a CM_Aggregate object.
        DictionaryEntry cmAggregateDictionaryEntry = dictionaryDao.getByUuid("e603ad9b-e582-4037-83d6-dd747a49f57f");

        for (Row row : workflow.getRows()) {
            for (CommandDetails commandDetails : row.getCommandDetailsList()) {

                if (commandDetails == null) {
                    continue;
                }

                List<CommandMappedObject> commandMappedObjects = commandDetails.getCommandMappedObjects();
                String aggrVariable = null;
                // If several CM_Vserver objects are mapped, the last one decides. With none, or
                // with a variable missing from the map, aggrVariable stays null.
                for (CommandMappedObject commandMappedObject : commandMappedObjects) {

                    if ("CM_Vserver".equals(commandMappedObject.getObjectName())) {

                        String vsVariable = commandMappedObject.getVariableName();
                        aggrVariable = vserverVariables.get(vsVariable);
                    }
                }

                // Columns running this command UUID always get a CM_Aggregate object, without the
                // parameter-mapping check or the existing-object check below.
                if ("f44c0e41-45d6-4e70-87e3-c93102b97c8c".equals(commandDetails.getCommandUuid())) {                                                           
                    addCmAggregateCommandMappedObject(cmAggregateDictionaryEntry, commandDetails, aggrVariable);
                    continue;
                }
                
                boolean addColumn = false;
                // Any other command qualifies only when its definition has a mapping of the
                // matching type whose attribute still contains the root_volume_aggregate. prefix.
                // The loop stops at the first one found.
                for (CommandParameterMapping commandParameterMapping : commandDetails.getWorkflowCommand().getCommandDefinition().getCommandParameterMappings()) {
                    if (commandParameterMapping != null && commandParameterMapping.getType() != null &&
                        "27bfb32f-baa1-4571-abb5-c644c132ceea".equals(commandParameterMapping.getType().getUuid())) {
                        if (commandParameterMapping.getAttribute().contains("root_volume_aggregate.")) {
                            addColumn = true;
                            break;
                        }
                    }                        
                }
                
                
                if (addColumn) {
                    CommandMappedObject commandMappedObject = commandDetails.getCommandMappedObjectByObjectName("CM_Aggregate");
                    // Only a CM_Aggregate object with a non-empty variable blocks the addition.
                    // One with an empty variable still gets a second object added beside it.
                    if (commandMappedObject != null && !commandMappedObject.getVariableName().isEmpty()) {
                        // We already have a mapped object with variable name.
                        continue;
                    }                    
                    addCmAggregateCommandMappedObject(cmAggregateDictionaryEntry, commandDetails, aggrVariable);
                }
            }
        }
    }

    /**
     * Appends a CM_Aggregate mapped object bound to aggrVariable, or to an empty variable name
     * when that is null. It then makes sure the column also has a CM_LogicalInterface object,
     * which is added unbound when absent.
     */
    private void addCmAggregateCommandMappedObject(DictionaryEntry cmAggregateDictionaryEntry, CommandDetails commandDetails, String aggrVariable) {
        CommandMappedObject commandMappedObject;
        commandMappedObject = new CommandMappedObject();
        commandMappedObject.setDictionaryEntry(cmAggregateDictionaryEntry);
        commandMappedObject.setObjectName("CM_Aggregate");
        commandMappedObject.setVariableName(aggrVariable != null ? aggrVariable : "");
        commandDetails.getCommandMappedObjects().add(commandMappedObject);
        
        // The scan runs after the CM_Aggregate object has been added, and that object never
        // matches, so only an object that was already there suppresses the new CM_LogicalInterface
        // entry.
        boolean isFound = false;
        for (CommandMappedObject existingCommandMappedObject : commandDetails.getCommandMappedObjects()) {
            if ("CM_LogicalInterface".equals(existingCommandMappedObject.getObjectName())) {
                isFound = true;
            }
        }
        if (!isFound) {            
            // Fetched only when needed, once per column that lacks a CM_LogicalInterface object.
            DictionaryEntry cmLogicalInterfaceDictionaryEntry = dictionaryDao.getByUuid("42774a0a-5c98-4624-90a1-583212e99ff9");
            commandMappedObject = new CommandMappedObject();            
            commandMappedObject.setObjectName("CM_LogicalInterface");
            commandMappedObject.setDictionaryEntry(cmLogicalInterfaceDictionaryEntry);
            commandMappedObject.setVariableName("");
            commandDetails.getCommandMappedObjects().add(commandMappedObject);
        }
    }
        
}
