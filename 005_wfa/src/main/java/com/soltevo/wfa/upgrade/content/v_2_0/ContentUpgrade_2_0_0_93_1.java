/*
 * Rewrites tabular workflows so that three snapvault commands (create, update and remove), matched
 * by command UUID, get their objects from new define nodes and find charts instead of from plain
 * parameters and mapped objects. Afterwards it strips eight attributes from the snapvault
 * template. upgrade first loads the qtree and snapvault dictionary entries into fields that every
 * handler reads, then walks each row's command details and sends each matching command to one
 * handler. Each handler builds define nodes whose properties hold values copied from the command
 * or from an existing node, or references to other new nodes, and adds find charts for them. The
 * update and remove handlers then drop the parameters and mapped objects the charts replace, while
 * the create handler adds a mapped object and a parameter instead.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.findchart.DefineNode;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.finders.crud.PolicyDao;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.Arrays;
import java.util.Set;

import javax.ejb.EJB;

/**
 * This class handles content upgrade for the below mentioned workflow commands Update, Create and remove Snap Vault.
 *
 */
public class ContentUpgrade_2_0_0_93_1 extends AbstractContentUpgrade  {
    
    @EJB
    private PolicyDao policyDao;
    
    /**
     * Set at the start of each upgrade call from the same UUID that the handlers also pass to
     * getDictionaryEntryByUuid when naming qtree variables; handlers read this field, so they must
     * run only after upgrade has assigned it, or they would pass null as the node's dictionary
     * entry.
     */
    private DictionaryEntry qtreeDictionaryEntry;
    /**
     * Loaded in upgrade next to the qtree entry; used as the dictionary of every new snapvault
     * define node, and the create handler uses it to look up the property it overwrites on the
     * existing snapvault node.
     */
    private DictionaryEntry snapvaultDictionaryEntry;

    /**
     * The content set is used only by the workflow pass, to choose which workflows to visit.
     */
    @Override
    public void upgrade(Set<BaseEntity> content) {
        // Both entries are loaded before any workflow is touched, because every handler passes
        // these fields to createDefineNodeWithPropertiesMap.
        this.qtreeDictionaryEntry = getDictionaryEntryByUuid("72aac535-b38c-40b3-a4f5-848243200abb");
        this.snapvaultDictionaryEntry = getDictionaryEntryByUuid("c91730e9-82e6-40f2-8aab-327e3b2ec1cc");
        upgradeWorkflows(content);
        // Template attributes are removed only after the call above has rewritten every workflow.
        upgradeSnapVaultTemplate(content);
    }

    /**
     * Removes the eight listed attributes from the templates identified by the same UUID that
     * upgrade uses for the snapvault dictionary entry.
     */
    private void upgradeSnapVaultTemplate(Set<BaseEntity> content) {
        // remove properties from template
        removeAttributesFromTemplates("c91730e9-82e6-40f2-8aab-327e3b2ec1cc",
                // snapvault
                "primary_array",
                "primary_vfiler_name",
                "primary_volume_name",
                "primary_qtree_name",
                "secondary_array",
                "secondary_volume_name",
                "secondary_vfiler_name",
                "secondary_qtree_name");
    }

    /**
     * Visits every command in every row of each workflow that getRelevantWorkFlows returns and
     * picks a handler by exact command UUID; commands with other UUIDs are left as they are.
     */
    private void upgradeWorkflows(Set<BaseEntity> content) {
        for (TabularWorkflow workflow : getRelevantWorkFlows(content)) {
            // A row can hold several command details, and all of them are checked, so one row can
            // trigger more than one handler.
            for (Row row : workflow.getRows()) {
                for (CommandDetails commandDetails : row.getCommandDetailsList()) {
                    // Null entries in a row's command list are skipped rather than dereferenced.
                    if (commandDetails != null) {
                        // The three UUID tests exclude each other, so a command is handled at most
                        // once per pass; each handler changes the command details in place and
                        // adds find charts to the same workflow.
                        if (commandDetails.getCommandUuid().equals("889aa935-c04f-49b3-a8b5-c3d282881e0d")) {
                            handleWorkflowsWithCreateSnapVaultCommand(workflow, commandDetails);
                        } else if (commandDetails.getCommandUuid().equals("a60d72a2-cc7e-4f79-a773-3030ad44cbb5")) {
                            handleWorkflowsWithUpdateSnapVaultCommand(workflow, commandDetails);
                        } else if (commandDetails.getCommandUuid().equals("16b81781-294f-4675-a642-30a030b6d610")) {                        
                            handleWorkflowsWithRemoveSnapVaultCommand(workflow, commandDetails);                        
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Each of the two volume sides that is mapped gets an aggregate reference on its volume node
     * and a new qtree node with its own find chart. A snapvault node that references both qtrees
     * and holds a copied parameter value is then charted and bound to the command. A side whose
     * mapped object is missing or has an empty variable produces no qtree, and its snapvault
     * reference is written as an empty string. Example: with only Secondary Volume mapped, the
     * snapvault values become "", the secondary qtree reference, and the f86f55c4 parameter value.
     */
    private void handleWorkflowsWithRemoveSnapVaultCommand(TabularWorkflow workflow, CommandDetails commandDetails) {
        // Both stay null when their side is skipped; the snapvault node construction tests them
        // and writes "" in that case.
        DefineNode primaryQtreeNode = null;
        DefineNode secondaryQtreeNode = null;
        // handle Primary Volume
        CommandMappedObject primaryVolume = commandDetails.getCommandMappedObjectByObjectName("Primary Volume");
        // if primary Volume is NULL, then we cannot map primary qtree to a FC
        if (primaryVolume != null) {
            String primaryVolumeNodeVariable = primaryVolume.getVariableName();
            // The qtree node and its chart are built whenever the variable is non-empty, even if
            // no define node of that name is found; only the aggregate update depends on finding
            // the node.
            if (primaryVolumeNodeVariable != null && !primaryVolumeNodeVariable.isEmpty()) {
                DefineNode primaryVolumeNode = getDefineNodeByVariableName(workflow, primaryVolumeNodeVariable);
                // if primary volume node is NULL, then I cannot add an aggregate reference to it
                if (primaryVolumeNode != null) {
                    // Update the primary volume node with an aggregate reference
                    updateSnapVaultVolumeNodeWithAggregateReference(workflow, primaryVolumeNode);
                }
                
                // Create a primary qtree define node with a primary volume reference
                primaryQtreeNode = createDefineNodeWithPropertiesMap(
                        qtreeDictionaryEntry, 
                        getVariableName(getDictionaryEntryByUuid("72aac535-b38c-40b3-a4f5-848243200abb"), "primary_qtree"), 
                        keyAndValueOrderedListAsMap(
                                Arrays.asList(new String[] { 
                                        "2847fcf4-1e96-4557-a1f9-8355a283ed04"      // primary volume reference
                                }), 
                                Arrays.asList(new String[] { 
                                        primaryVolumeNodeVariable
                                })));
                
                // Construct a FC to retrieve the above define node, add it to the workflow as an hierarchical order
                buildAndAddFindChartToWorkflow(workflow, 
                        null, 
                        getVariableName(qtreeDictionaryEntry, "fc_primary_qtree"), 
                        primaryQtreeNode, 
                        null, 
                        primaryQtreeNode);
            }        
        }        
                
        // handle Secondary Volume        
        CommandMappedObject secondaryVolume = commandDetails.getCommandMappedObjectByObjectName("Secondary Volume");
        // if secondary Volume is NULL, then we cannot map secondary qtree to a FC
        if (secondaryVolume != null) {
            // The secondary side repeats the primary steps independently, so a missing primary
            // volume does not stop this side.
            String secondaryVolumeNodeVariable = secondaryVolume.getVariableName();
            
            if (secondaryVolumeNodeVariable != null && !secondaryVolumeNodeVariable.isEmpty()) {
                
                // Unlike the primary qtree, the secondary qtree also takes the value of the
                // 521a5c11 parameter under key 44b22ef0; keys and values below are given in
                // matching order, the nth key with the nth value.
                DefineNode secondaryVolumeNode = getDefineNodeByVariableName(workflow, secondaryVolumeNodeVariable);
                // if secondary volume node is NULL, then I cannot add an aggregate reference to it
                if (secondaryVolumeNode != null) {
                    // Update the secondary volume node with an aggregate reference
                    updateSnapVaultVolumeNodeWithAggregateReference(workflow, secondaryVolumeNode);
                }        
                
                // Create a secondary qtree define node with a secondary volume reference
                secondaryQtreeNode = createDefineNodeWithPropertiesMap(
                        qtreeDictionaryEntry, 
                        getVariableName(getDictionaryEntryByUuid("72aac535-b38c-40b3-a4f5-848243200abb"), "secondary_qtree"), 
                        keyAndValueOrderedListAsMap(
                                Arrays.asList(new String[] { 
                                        "2847fcf4-1e96-4557-a1f9-8355a283ed04",     // secondary volume reference
                                        "44b22ef0-fcb4-4068-9a9a-708220b7366c"
                                }), 
                                Arrays.asList(new String[] { 
                                        secondaryVolumeNodeVariable, 
                                        commandDetails.getOtherParameterByUuid("521a5c11-9fd6-40c6-8747-997892e02bcb").getValue()
                                })));
                                
                // Construct a FC to retrieve the above define node, add it to the workflow as an hierarchical order
                buildAndAddFindChartToWorkflow(workflow, 
                        null, 
                        getVariableName(qtreeDictionaryEntry, "fc_secondary_qtree"), 
                        secondaryQtreeNode, 
                        null, 
                        secondaryQtreeNode);                
            }
        }        
        
        // Create a snapvault define node with primary qtree and secondary qtree references
        DefineNode snapVaultNode = createDefineNodeWithPropertiesMap(
                snapvaultDictionaryEntry, 
                getVariableName(getDictionaryEntryByUuid("c91730e9-82e6-40f2-8aab-327e3b2ec1cc"), "snapvault"), 
                keyAndValueOrderedListAsMap(
                        Arrays.asList(new String[] { 
                                "9802dd3e-c89f-4ddb-9c80-6ca1bf50f895",    // primary qtree reference 
                                "d76e9de4-e2be-4655-9555-c2f590ca34a3",     // secondary qtree reference
                                "4c431ea7-bb10-46fb-ad7f-c4c133173e7b"
                        }), 
                        Arrays.asList(new String[] { 
                                primaryQtreeNode == null ? "" : getDefineNodeReferenceValue(primaryQtreeNode), 
                                secondaryQtreeNode == null ? "" : getDefineNodeReferenceValue(secondaryQtreeNode),
                                commandDetails.getOtherParameterByUuid("f86f55c4-9d6a-41a2-8729-d0fab75adc84").getValue()
                        })));
                        
         // Construct a FC to retrieve the above define node, add it to the workflow as an hierarchical order
        buildAndAddFindChartToWorkflow(workflow, 
                commandDetails, 
                getVariableName(snapvaultDictionaryEntry, "fc_snapvault"), 
                snapVaultNode, 
                "SnapVault", 
                snapVaultNode);                
     
        // remove other parameters and command mapped objects to which we created FC
        removeOtherParameters(commandDetails, "f86f55c4-9d6a-41a2-8729-d0fab75adc84", "521a5c11-9fd6-40c6-8747-997892e02bcb");
        // Both removed parameters had their values copied into the new nodes above (f86f55c4 into
        // the snapvault node, 521a5c11 into the secondary qtree), and the volume objects are
        // dropped because the qtree nodes now hold those variables; either volume argument is null
        // when that side was not mapped.
        removeCommandMappedObjects(commandDetails, primaryVolume, secondaryVolume);                
    }
    
    /**
     * Only the secondary side is handled: the secondary volume node gets an aggregate reference if
     * it lacks one, then a secondary qtree node and a snapvault node referencing it are built,
     * each with a find chart. Unlike the remove handler, the qtree node is built even when the
     * volume variable is null or empty, with "" as its volume reference.
     */
    private void handleWorkflowsWithUpdateSnapVaultCommand(TabularWorkflow workflow, CommandDetails commandDetails) {        
        // Customer selects a secondary Volume
        CommandMappedObject secondaryVolume = commandDetails.getCommandMappedObjectByObjectName("Secondary Volume");
        // We have to find the FC to which this secondary volume is being mapped        
        
        // if secondary Volume is NULL, then we cannot map secondary qtree to a FC
        if (secondaryVolume == null) {
            // Without a Secondary Volume object the command is left untouched, parameters
            // included.
            return;
        }
        
        String secondaryVolumeNodeVariable = secondaryVolume.getVariableName();
        // Only the aggregate update is guarded by this test; the qtree node below is built
        // whatever the variable holds.
        if (secondaryVolumeNodeVariable != null && !secondaryVolumeNodeVariable.isEmpty()) {
            DefineNode secondaryVolumeNode = getDefineNodeByVariableName(workflow, secondaryVolumeNodeVariable);
            // if secondary volume node is NULL, then I cannot add an aggregate reference to it
            if (secondaryVolumeNode != null) {
                // Update the secondary volume node with an aggregate reference
                updateSnapVaultVolumeNodeWithAggregateReference(workflow, secondaryVolumeNode);
            }
        }
        
        // find the parameters that are needed to to construct new define nodes and find chart commands
        DefineNode secondaryQtreeDefineNode = createDefineNodeWithPropertiesMap(
                qtreeDictionaryEntry, 
                getVariableName(getDictionaryEntryByUuid("72aac535-b38c-40b3-a4f5-848243200abb"), "secondary_qtree"), 
                keyAndValueOrderedListAsMap(
                        Arrays.asList(new String[] { 
                                "44b22ef0-fcb4-4068-9a9a-708220b7366c",
                                "2847fcf4-1e96-4557-a1f9-8355a283ed04"      // volume ref
                                
                        }), 
                        Arrays.asList(new String[] { 
                                commandDetails.getOtherParameterByUuid("ab474ff9-3967-4176-86ac-9a3c3d9e0b3f").getValue(),
                                secondaryVolumeNodeVariable == null ? "" : secondaryVolumeNodeVariable
                        })));
        
        // References the qtree node built just above and copies the value of the 9e6d3dcc
        // parameter; the two keys pair with the two values in order.
        DefineNode snapVaultNode = createDefineNodeWithPropertiesMap(
                snapvaultDictionaryEntry, 
                getVariableName(getDictionaryEntryByUuid("c91730e9-82e6-40f2-8aab-327e3b2ec1cc"), "snapvault"), 
                keyAndValueOrderedListAsMap(
                        Arrays.asList(new String[] { 
                                "d76e9de4-e2be-4655-9555-c2f590ca34a3", 
                                "4c431ea7-bb10-46fb-ad7f-c4c133173e7b"
                        }), 
                        Arrays.asList(new String[] { 
                                getDefineNodeReferenceValue(secondaryQtreeDefineNode), 
                                commandDetails.getOtherParameterByUuid("9e6d3dcc-3c21-4615-a4b9-b067e9d690ab").getValue()
                        })));
        
        // Construct a FC to retrieve the above define node
        buildAndAddFindChartToWorkflow(workflow, 
                null, 
                getVariableName(qtreeDictionaryEntry, "fc_secondary_qtree"), 
                secondaryQtreeDefineNode, 
                null, 
                secondaryQtreeDefineNode);
        
        // The qtree chart is added first and this one second; as in the remove handler, only the
        // snapvault chart receives the command details and the name "SnapVault", while the qtree
        // chart passes null for both.
        buildAndAddFindChartToWorkflow(workflow, 
                commandDetails, 
                getVariableName(snapvaultDictionaryEntry, "fc_snapvault"), 
                snapVaultNode, 
                "SnapVault", 
                snapVaultNode);
        
        // Both removed parameters were copied into the new nodes first: ab474ff9 into the qtree,
        // 9e6d3dcc into the snapvault node.
        removeOtherParameters(commandDetails, "9e6d3dcc-3c21-4615-a4b9-b067e9d690ab", "ab474ff9-3967-4176-86ac-9a3c3d9e0b3f");
        // The secondary volume object is dropped because the new qtree node now holds the volume
        // variable as a property.
        removeCommandMappedObjects(commandDetails, secondaryVolume);        
    }
    
    /**
     * When the volume node's 206e39de property is empty, a new aggregate node is made whose
     * 86ee9656 property takes the volume's 42ad52ad value, a find chart is added for it, and the
     * volume's 206e39de property is set to the aggregate's reference. A volume whose property is
     * already non-empty is left as it is and no chart is added.
     */
    private void updateSnapVaultVolumeNodeWithAggregateReference(TabularWorkflow workflow, DefineNode volumeNode) {
        String aggregateVariable = getPropertyValueFromDefineNode(volumeNode, "206e39de-f916-4ea1-8a6b-b35b167ba7e4");     
        
        // Null and empty both count as missing, so only a non-empty value skips the update.
        if (aggregateVariable != null && !aggregateVariable.isEmpty()) {
            // no need to update
            return;
        }
        
        // Create a new aggregate define node
        DefineNode aggregateNode = createDefineNodeWithPropertiesMap(
                getDictionaryEntryByUuid("3e82510b-0048-4e75-a589-b6e407f894ff"),
                getVariableName(getDictionaryEntryByUuid("3e82510b-0048-4e75-a589-b6e407f894ff"), "aggregate"), 
                keyAndValueOrderedListAsMap(
                        Arrays.asList(new String[] { "86ee9656-d893-4c88-984f-ba0abce21220" }), 
                        Arrays.asList(new String[] { getPropertyValueFromDefineNode(volumeNode, "42ad52ad-ccc6-4ddd-a6d9-addc1d2e891b") })));

        // Construct a FC to retrieve the above define node, add it to the workflow as an hierarchical order
        buildAndAddFindChartToWorkflow(workflow, 
                null, 
                getVariableName(getDictionaryEntryByUuid("3e82510b-0048-4e75-a589-b6e407f894ff"), "fc_aggregate"),
                aggregateNode, 
                null, 
                aggregateNode);
        
        // Update the volume with the aggregate reference variable.
        setPropertyValueInDefineNode(
                volumeNode, 
                getDictionaryEntryByUuid("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026").getDictionaryEntryPropertyByUuid("206e39de-f916-4ea1-8a6b-b35b167ba7e4"), 
                getDefineNodeReferenceValue(aggregateNode));                
    }

    /**
     * Turns a create-snapvault command's existing snapvault define node into two chains of new
     * nodes built from its property values. The primary chain is array, aggregate (referencing the
     * array), vfiler, volume (referencing vfiler and aggregate) and qtree (referencing the
     * volume), all added in one find chart with the array node as its first node; the secondary
     * chain stops at the volume. The snapvault node is then pointed at the primary qtree, the
     * secondary volume becomes a mapped object named "SecondaryVolume", and a snapvault property
     * value becomes the "SecondaryQtreeName" parameter. Nothing is removed from the command.
     */
    private void handleWorkflowsWithCreateSnapVaultCommand(TabularWorkflow workflow, CommandDetails commandDetails) {
        // A command without an object named "SnapVault" is left unchanged.
        CommandMappedObject snapVault = commandDetails.getCommandMappedObjectByObjectName("SnapVault");
        if (snapVault == null) {
            return;
        }
        
        String snapVaultNodeVariable = snapVault.getVariableName();
        // A null or empty variable ends the handler with no changes, since there is no else
        // branch.
        if (snapVaultNodeVariable != null && !snapVaultNodeVariable.isEmpty()) {
            // Every value copied into the new nodes is read from this node, so nothing is built
            // when it cannot be found.
            DefineNode snapVaultNode = getDefineNodeByVariableName(workflow, snapVaultNodeVariable);
            if (snapVaultNode == null) {
                return;
            }
            
            // define node for primary array
            DefineNode primaryArrayDefineNode = createDefineNodeWithPropertiesMap(
                    getDictionaryEntryByUuid("b5bb532a-5c0b-4574-86e4-4aace343a653"),                   // array dictionary
                    getVariableName(getDictionaryEntryByUuid("b5bb532a-5c0b-4574-86e4-4aace343a653"), "primary_array"), 
                    keyAndValueOrderedListAsMap(
                            Arrays.asList(new String[] { "f4a46e7d-3d60-44ff-a13e-c0dea78fe246" }), 
                            Arrays.asList(new String[] { getPropertyValueFromDefineNode(snapVaultNode, "bfd7a6c9-4864-428a-9f15-0736be39bc93") })));
            
            // define node for primary aggregate
            DefineNode primaryAggregateDefineNode = createDefineNodeWithPropertiesMap(
                    getDictionaryEntryByUuid("3e82510b-0048-4e75-a589-b6e407f894ff"),
                    getVariableName(getDictionaryEntryByUuid("3e82510b-0048-4e75-a589-b6e407f894ff"), "primary_aggregate"), 
                    keyAndValueOrderedListAsMap(
                            Arrays.asList(new String[] { "86ee9656-d893-4c88-984f-ba0abce21220" }), 
                            Arrays.asList(new String[] { getDefineNodeReferenceValue(primaryArrayDefineNode) })));
            
            // define node for primary vfiler            
            DefineNode primaryVfilerDefineNode = createDefineNodeWithPropertiesMap(
                    getDictionaryEntryByUuid("610cace9-4eef-4f4c-9164-c8513dbd27cc"), 
                    getVariableName(getDictionaryEntryByUuid("610cace9-4eef-4f4c-9164-c8513dbd27cc"), "primary_vfiler"), 
                    keyAndValueOrderedListAsMap(
                            Arrays.asList(new String[] { "6106f8ec-ffa8-4182-8237-7297720f6412" }), 
                            Arrays.asList(new String[] { getPropertyValueFromDefineNode(snapVaultNode, "a95fd0a8-f6f5-4184-be31-74e52dacec6d") })));
            
            // Define node for primary volume
            DefineNode primaryVolDefineNode = createDefineNodeWithPropertiesMap(
                    getDictionaryEntryByUuid("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026"), 
                    getVariableName(getDictionaryEntryByUuid("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026"), "primary_volume"), 
                    keyAndValueOrderedListAsMap(
                            Arrays.asList(new String[] { 
                                    "94332847-0566-4496-9231-75f4cc5a71b6",
                                    "c28f046e-dc24-4e3f-9992-55bf92285a88",
                                    "206e39de-f916-4ea1-8a6b-b35b167ba7e4"
                            }), 
                            Arrays.asList(new String[] { 
                                    getPropertyValueFromDefineNode(snapVaultNode, "4b77dff5-afc3-42a5-a99f-4149c1eca1f7"),
                                    getDefineNodeReferenceValue(primaryVfilerDefineNode),
                                    getDefineNodeReferenceValue(primaryAggregateDefineNode),
                            })));
            
            // define node for primary qtree
            DefineNode primaryQtreeDefineNode = createDefineNodeWithPropertiesMap(
                    qtreeDictionaryEntry, 
                    getVariableName(getDictionaryEntryByUuid("72aac535-b38c-40b3-a4f5-848243200abb"), "primary_qtree"), 
                    keyAndValueOrderedListAsMap(
                            Arrays.asList(new String[] {
                                    "44b22ef0-fcb4-4068-9a9a-708220b7366c",
                                    "2847fcf4-1e96-4557-a1f9-8355a283ed04"
                            }), 
                            Arrays.asList(new String[] {
                                    getPropertyValueFromDefineNode(snapVaultNode, "55e9c4cb-c23d-44c0-9a21-96ba09ddcf09"),
                                    getDefineNodeReferenceValue(primaryVolDefineNode)
                            })));         
            
            // Construct a FC to retrieve the above define nodes, add it to the workflow as an hierarchical order
            buildAndAddFindChartToWorkflow(workflow, 
                    null, 
                    getVariableName(getDictionaryEntryByUuid("b5bb532a-5c0b-4574-86e4-4aace343a653"), "fc_primary_path"),
                    primaryArrayDefineNode, 
                    null, 
                    primaryArrayDefineNode,
                    primaryAggregateDefineNode,
                    primaryVfilerDefineNode,
                    primaryVolDefineNode,
                    primaryQtreeDefineNode);
            
            // define node for secondary array
            DefineNode secondaryArrayDefineNode = createDefineNodeWithPropertiesMap(
                    getDictionaryEntryByUuid("b5bb532a-5c0b-4574-86e4-4aace343a653"), 
                    getVariableName(getDictionaryEntryByUuid("b5bb532a-5c0b-4574-86e4-4aace343a653"), "secondary_array"), 
                    keyAndValueOrderedListAsMap(
                            Arrays.asList(new String[] { "f4a46e7d-3d60-44ff-a13e-c0dea78fe246" }), 
                            Arrays.asList(new String[] { getPropertyValueFromDefineNode(snapVaultNode, "5c8d273e-91d7-4aff-b968-feb0e9354862") })));
            
            // define node for secondary aggregate
            DefineNode secondaryAggregateDefineNode = createDefineNodeWithPropertiesMap(
                    getDictionaryEntryByUuid("3e82510b-0048-4e75-a589-b6e407f894ff"),
                    getVariableName(getDictionaryEntryByUuid("3e82510b-0048-4e75-a589-b6e407f894ff"), "secondary_aggregate"), 
                    keyAndValueOrderedListAsMap(
                            Arrays.asList(new String[] { "86ee9656-d893-4c88-984f-ba0abce21220" }), 
                            Arrays.asList(new String[] { getDefineNodeReferenceValue(secondaryArrayDefineNode) })));
            
            // define node for secondary vfiler            
            DefineNode secondaryVfilerDefineNode = createDefineNodeWithPropertiesMap(
                    getDictionaryEntryByUuid("610cace9-4eef-4f4c-9164-c8513dbd27cc"),                        
                    getVariableName(getDictionaryEntryByUuid("610cace9-4eef-4f4c-9164-c8513dbd27cc"), "secondary_vfiler"), 
                    keyAndValueOrderedListAsMap(
                            Arrays.asList(new String[] { "6106f8ec-ffa8-4182-8237-7297720f6412" }), 
                            Arrays.asList(new String[] { getPropertyValueFromDefineNode(snapVaultNode, "9c23c5f9-5b8d-4d3e-aa33-e337a84b6dbd") })));
            
            // Define node for secondary volume
            DefineNode secondaryVolDefineNode = createDefineNodeWithPropertiesMap(
                    getDictionaryEntryByUuid("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026"), 
                    getVariableName(getDictionaryEntryByUuid("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026"), "secondary_volume"), 
                    keyAndValueOrderedListAsMap(
                            Arrays.asList(new String[] { 
                                    "94332847-0566-4496-9231-75f4cc5a71b6",
                                    "c28f046e-dc24-4e3f-9992-55bf92285a88",
                                    "206e39de-f916-4ea1-8a6b-b35b167ba7e4"
                            }), 
                            Arrays.asList(new String[] { 
                                    getPropertyValueFromDefineNode(snapVaultNode, "be53d338-adb9-4404-992a-acb9476b9b5e"),
                                    getDefineNodeReferenceValue(secondaryVfilerDefineNode),
                                    getDefineNodeReferenceValue(secondaryAggregateDefineNode),
                            })));
            
            // Construct a FC to retrieve the above define nodes, add it to the workflow as an hierarchical order
            buildAndAddFindChartToWorkflow(workflow, 
                    null, 
                    getVariableName(getDictionaryEntryByUuid("b5bb532a-5c0b-4574-86e4-4aace343a653"), "fc_secondary_path"),
                    secondaryArrayDefineNode, 
                    null, 
                    secondaryArrayDefineNode,
                    secondaryAggregateDefineNode,
                    secondaryVfilerDefineNode,
                    secondaryVolDefineNode);
            
            // update the snap vault with a reference to the primary qtree
            setPropertyValueInDefineNode(
                    snapVaultNode, 
                    snapvaultDictionaryEntry.getDictionaryEntryPropertyByUuid("9802dd3e-c89f-4ddb-9c80-6ca1bf50f895"), 
                    getDefineNodeReferenceValue(primaryQtreeDefineNode));            
            
            // add a CMO to the command details with a secondary volume  
            addCommandMappedObject(commandDetails, "2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026", secondaryVolDefineNode.getVariable(), "SecondaryVolume");
            // add a secondary qtree name as an other parameter
            addOtherParameter(
                    commandDetails, 
                    commandDetails.getWorkflowCommand().getCommandDefinition().getParameter("SecondaryQtreeName"), 
                    getPropertyValueFromDefineNode(snapVaultNode, "d9599ab7-a066-44d7-85ac-aeeaf8561849"));
        }
    }
}
