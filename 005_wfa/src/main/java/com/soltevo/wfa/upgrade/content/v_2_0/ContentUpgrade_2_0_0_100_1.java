package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.engine.findchart.DefineNode;
import com.soltevo.wfa.engine.findchart.DefineNodeProperty;
import com.soltevo.wfa.engine.findchart.FindChart;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/**
 * This content pack upgrade makes the following changes.
 * 
 * <ol>
 * <li>
 * Remove home_port and current_port from the <code>CM_Storage_LogicalInterface</code> templates.
 * </li>
 * 
 * <li>
 * For each non-sample workflow, goes through the rows and picks the command columns with
 * id f44c0e41-45d6-4e70-87e3-c93102b97c8c that map a Logical_Interface (LIF) object to a variable.
 * </li>
 * 
 * <li>
 * Once we have the LIF variable, we get the DefineNode associated with the LIF.
 * </li>
 * 
 * <li>
 * If the home node or home port property is set, a port DefineNode with these values is created,
 * added to the workflow in a new FindChart, and its variable is set on the LIF DefineNode.
 * Same for the current node and current port properties.
 * </li>
 * 
 * <li>
 * Finally the home_port, home_node, current_port and current_node entries are removed from the
 * property map of the LIF DefineNode.
 * </li>
 * </ol>
 */
public class ContentUpgrade_2_0_0_100_1 extends AbstractContentUpgrade {
    //define node property uuid for home node in LIF node
    private static final String REMOVED_CM_STORAGE_LOGICAL_INTERFACE_HOME_NODE_UUID = "fb3259d7-4633-4306-b17f-f4a954b558e3";
    //define node property uuid for current node in LIF define node.
    private static final String REMOVED_CM_STORAGE_LOGICAL_INTERFACE_CURRENT_NODE_UUID = "349dc3ba-c2ef-45c6-8d58-d1a53606cff0";
    //define node property uuid for home port in LIF node.
    private static final String REMOVED_CM_STORAGE_LOGICAL_INTERFACE_HOME_PORT_UUID = "e6cd9037-cbcb-4be1-ad1a-81d0d46da286";
    //define node property uuid for current port in LIF define node.
    private static final String REMOVED_CM_STORAGE_LOGICAL_INTERFACE_CURRENT_PORT_UUID = "683b99ab-71e1-4dbe-9cf3-1967608552e3";
    
    @Override
    public void upgrade(Set<BaseEntity> content) {
        
        // The LIF entry supplies the property entries for the two new port-variable properties set
        // on LIF define nodes.
        DictionaryEntry lifEntry = getDictionaryEntryByUuid("42774a0a-5c98-4624-90a1-583212e99ff9");
        
        // remove attributes 
        removeAttributesFromTemplates("42774a0a-5c98-4624-90a1-583212e99ff9", "home_port", "current_port");
        
        handleWorkflows(content, lifEntry);
    }
    
    /**
     * Handle all the workflows, and add/remove attributes as needed.
     * 
     * @param content
     * @param lifEntry
     */
    public void handleWorkflows(Set<BaseEntity> content, DictionaryEntry lifEntry) {
        
        DictionaryEntry portEntry = getDictionaryEntryByUuid("bb032ba1-de01-4cb8-a842-515d9b5679f8");
        for (TabularWorkflow workflow : getRelevantWorkFlows(content)) {
            // Workflows certified as samples are left unchanged.
            if (Certification.SAMPLES == workflow.getCertification()) {
                continue;
            }
            // New find charts go into getFindCharts(), so the row list is not changed while it is
            // being walked.
            for (int i = 0; i < workflow.getRows().size(); i++) {
                for (CommandDetails commandDetails : workflow.getRows().get(i).getCommandDetailsList()) {

                    if (commandDetails == null) {
                        continue;
                    }
                    // Only the command column with this uuid is handled
                    if (!"f44c0e41-45d6-4e70-87e3-c93102b97c8c".equals(commandDetails.getCommandUuid())) {
                        continue;
                    }
                    // gets the LIF object. 
                    if (commandDetails.getCommandMappedObjectByObjectName("Logical_Interface") == null) {
                        continue;
                    }
                    // this variable is mapped to the LIF.
                    String logicalInterfaceVariableName = commandDetails.getCommandMappedObjectByObjectName("Logical_Interface").getVariableName();
                    // A null variable name, or a name that matches no define node, leaves the
                    // column unchanged.
                    if (logicalInterfaceVariableName != null) {
                        // finds the LIF definenode                   
                        DefineNode logicalInterfaceDefineNode = getDefineNodeByVariableName(workflow, logicalInterfaceVariableName);
                        if (logicalInterfaceDefineNode  != null) {
                            // Keyed by property uuid, so the four removed LIF properties are found
                            // by their uuid constants.
                            Map<String, DefineNodeProperty> defindeNodePropertyMap = getDefineNodePropertiesByUuidAsMap(logicalInterfaceDefineNode);
                            
                            DefineNodeProperty homeNodeProperty = defindeNodePropertyMap.get(REMOVED_CM_STORAGE_LOGICAL_INTERFACE_HOME_NODE_UUID);
                            DefineNodeProperty currentNodeProperty = defindeNodePropertyMap.get(REMOVED_CM_STORAGE_LOGICAL_INTERFACE_CURRENT_NODE_UUID);
                            
                            DefineNodeProperty homePortProperty = defindeNodePropertyMap.get(REMOVED_CM_STORAGE_LOGICAL_INTERFACE_HOME_PORT_UUID);
                            DefineNodeProperty currentPortProperty = defindeNodePropertyMap.get(REMOVED_CM_STORAGE_LOGICAL_INTERFACE_CURRENT_PORT_UUID);
                            // A port node is made if either value is present. The missing one is
                            // passed as null.
                            if (homeNodeProperty != null || homePortProperty != null) {
                                // Keys and values pair by position.
                                // 546cb625-373e-42ae-9ff0-afcb468cb7c2 gets the port value and
                                // 9f4d464a-1157-4fb3-9761-634066548a03 gets the node value, so
                                // reordering one list crosses them.
                                DefineNode homePortDefineNode = createDefineNodeWithPropertiesMap(portEntry, getVariableName(portEntry, "homePort") , keyAndValueOrderedListAsMap(Arrays.asList("546cb625-373e-42ae-9ff0-afcb468cb7c2", "9f4d464a-1157-4fb3-9761-634066548a03"), 
                                                Arrays.asList(homePortProperty == null ? null : homePortProperty.getValue(), homeNodeProperty == null ? null : homeNodeProperty.getValue())));
                                if (homePortDefineNode != null) {
                                    // Each port node gets its own find chart holding the node and
                                    // its outgoing node.
                                    workflow.getFindCharts().add(new FindChart(getVariableName(portEntry, "homePortFindChart"), homePortDefineNode, Arrays.asList(homePortDefineNode,
                                        homePortDefineNode.getOutgoingNode())));
                                    // Points LIF property e861bedf-7c73-445b-b306-195948122367 at
                                    // the new home port node's variable.
                                    logicalInterfaceDefineNode.getDefineNodeProperties().add(new DefineNodeProperty(lifEntry.getDictionaryEntryPropertyByUuid("e861bedf-7c73-445b-b306-195948122367"), homePortDefineNode.getVariable()));
                     
                                }
                            } 

                            // Same as the home pair, using property
                            // 60a20bb6-968d-47ca-95d5-fe62ece4faa7 on the LIF node.
                            if (currentNodeProperty != null || currentPortProperty != null) {
                                DefineNode currentPortDefineNode = createDefineNodeWithPropertiesMap(portEntry, getVariableName(portEntry, "currentPort") , keyAndValueOrderedListAsMap(Arrays.asList("546cb625-373e-42ae-9ff0-afcb468cb7c2", "9f4d464a-1157-4fb3-9761-634066548a03"), 
                                                Arrays.asList(currentPortProperty == null ? null : currentPortProperty.getValue(), currentNodeProperty == null ? null : currentNodeProperty.getValue())));
                               
                                if (currentPortDefineNode != null) {
                                    workflow.getFindCharts().add(new FindChart(getVariableName(portEntry, "currentPortFindChart"), currentPortDefineNode, Arrays.asList(currentPortDefineNode,
                                        currentPortDefineNode.getOutgoingNode())));
                                    logicalInterfaceDefineNode.getDefineNodeProperties().add(new DefineNodeProperty(lifEntry.getDictionaryEntryPropertyByUuid("60a20bb6-968d-47ca-95d5-fe62ece4faa7"), currentPortDefineNode.getVariable()));

                                }
                                
                            }

                            // Runs for every LIF node reached here, even when no port node was
                            // created.
                            defindeNodePropertyMap.remove(REMOVED_CM_STORAGE_LOGICAL_INTERFACE_HOME_NODE_UUID);
                            defindeNodePropertyMap.remove(REMOVED_CM_STORAGE_LOGICAL_INTERFACE_CURRENT_NODE_UUID);
                            defindeNodePropertyMap.remove(REMOVED_CM_STORAGE_LOGICAL_INTERFACE_HOME_PORT_UUID);
                            defindeNodePropertyMap.remove(REMOVED_CM_STORAGE_LOGICAL_INTERFACE_CURRENT_PORT_UUID);                                                        
                        }
                        
                    }
                    
                }
            }
        }
    }
}
