package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.MapUtils;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.findchart.DefineNode;
import com.soltevo.wfa.engine.findchart.DefineNodeProperty;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.simple.CommandParameterValue;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/**
 * Upgrades workflows that use the create QSM and break QSM commands: the
 * volumes selected for the QSM are added to the related qtree find-charts,
 * and the destination qtree and destination volume mappings are adjusted.
 */
public class ContentUpgrade_2_0_0_321_1 extends AbstractContentUpgrade {

    @Override
    public void upgrade(Set<BaseEntity> content) {
        // Looked up once and shared by every workflow; its volume property is added to qtree
        // define nodes and it is the entry for any new destination qtree node.
        DictionaryEntry qtreeDictionaryEntry = getDictionaryEntryByUuid("72aac535-b38c-40b3-a4f5-848243200abb");

        for (TabularWorkflow workflow : getRelevantWorkFlows(content)) {
            for (Row row : workflow.getRows()) {
                for (CommandDetails commandDetails : row.getCommandDetailsList()) {
                    if (commandDetails == null) {
                        continue;
                    }

                    // Switching on a String throws NullPointerException if the command UUID is
                    // null. Commands with other UUIDs are not changed.
                    switch (commandDetails.getCommandUuid()) {
                    case "6d36f334-5290-4757-8bc0-5a1e7d001213":
                        handleWorkflowsWithCreateQSMCommand(workflow, commandDetails, qtreeDictionaryEntry);
                        break;

                    case "1d5e54f3-8af3-4d22-aa06-b12bcbf43fe6":
                        handleWorkflowsWithBreakQSMCommand(workflow, commandDetails, qtreeDictionaryEntry);
                    }
                }
            }
        }
    }

    private void handleWorkflowsWithCreateQSMCommand(TabularWorkflow workflow, CommandDetails commandDetails,
            DictionaryEntry qtreeDictionaryEntry) {
        // Null when the command has no "QSM" mapped object, that object's variable is null or
        // empty, or no define node has that variable; then this command is left as it is.
        Map<String, DefineNodeProperty> qsmDefineNodePropertyMap = getQsmDefineNodePropertyMap(workflow, commandDetails);
        if (qsmDefineNodePropertyMap == null) {
            return;
        }

        /**
         * For source volume/qtree, if the source qtree refers to a find-chart
         * and the source volume is set, we add the source volume to the qtree
         * find-chart.
         */
        handleVolumeToQtreeBasedMappingForQSM(workflow, qtreeDictionaryEntry, qsmDefineNodePropertyMap,
                "48f0b242-49d2-4619-9eb4-65d0f27e78af", "6f23a5a0-8ea7-4937-974e-b2387302de6e");

        /**
         * Remove the QSM object mapping and add it to the other parameters,
         * referring to the qtree name.
         */
        removeMappingAndAddToOtherParameters(workflow, commandDetails, "QSM", MapUtils.asMap(
                "5c5cc135-8899-11e1-a135-cd2a6c9fd961=30c1fea8-ac44-4abd-8e54-a6f2dba7d614"));
        // Appending ".name" makes the parameter refer to the name of the qtree, e.g. "qtree1"
        // becomes "qtree1.name". A missing, null or empty value is left unchanged.
        CommandParameterValue parameterValue = commandDetails.getOtherParameterByUuid(
                "30c1fea8-ac44-4abd-8e54-a6f2dba7d614");
        if (parameterValue != null && parameterValue.getValue() != null && !parameterValue.getValue().isEmpty()) {
            parameterValue.setValue(parameterValue.getValue() + ".name");
        }

        /**
         * Add the destination volume to the command as 'Secondary Volume'
         * mapped object
         */
        String qsmDestVolumeValue = getPropertyValue(qsmDefineNodePropertyMap.get("41e09ae5-dfcd-4c7f-9bf6-9da0b6fd3027"));
        // The secondary volume mapping is added only when the QSM destination volume property has
        // a value.
        if (qsmDestVolumeValue != null && !qsmDestVolumeValue.isEmpty()) {
            addCommandMappedObject(commandDetails, "2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026", qsmDestVolumeValue,
                    "SecondaryVolume");
        }
    }

    private void handleWorkflowsWithBreakQSMCommand(TabularWorkflow workflow, CommandDetails commandDetails,
            DictionaryEntry qtreeDictionaryEntry) {
        // The node itself is needed here, not just its properties, because a destination qtree
        // property may be added to it.
        DefineNode qsmDefineNode = getQsmDefineNode(workflow, commandDetails);
        if (qsmDefineNode == null) {
            return;
        }
        Map<String, DefineNodeProperty> qsmDefineNodePropertyMap = getDefineNodePropertiesByUuidAsMap(qsmDefineNode);

        /**
         * For source volume/qtree, if the source qtree refers to a find-chart
         * and the source volume is set, we add the source volume to the qtree
         * find-chart.
         */
        handleVolumeToQtreeBasedMappingForQSM(workflow, qtreeDictionaryEntry, qsmDefineNodePropertyMap,
                "48f0b242-49d2-4619-9eb4-65d0f27e78af", "6f23a5a0-8ea7-4937-974e-b2387302de6e");

        /**
         * Handle the destination qtree: base it on the destination volume if it
         * is selected, otherwise create a new qtree find-chart from the source
         * qtree and destination volume
         */
        handleDestQtreeForBreakQSM(workflow, commandDetails, qtreeDictionaryEntry, qsmDefineNode, qsmDefineNodePropertyMap);
    }

    /**
     * If the destination qtree is selected, add the destination volume to its
     * find-chart. Otherwise, if the source qtree is selected, create a
     * destination qtree find-chart based on the source qtree name and the
     * destination volume and set it as the QSM's destination qtree.
     */
    private void handleDestQtreeForBreakQSM(TabularWorkflow workflow, CommandDetails commandDetails,
            DictionaryEntry qtreeDictionaryEntry, DefineNode qsmDefineNode, Map<String, DefineNodeProperty> qsmDefineNodePropertyMap) {
        // A selected destination qtree takes priority; a new find-chart is built from the source
        // qtree only when this value is null or empty.
        String qsmDestQtreeValue = getPropertyValue(qsmDefineNodePropertyMap.get("5c5cc135-8899-11e1-a135-cd2a6c9fd961"));
        /**
         * If destination qtree is selected, continue
         */
        if (qsmDestQtreeValue != null && !qsmDestQtreeValue.isEmpty()) {
            /** Base the dest qtree find-chart on the dest volume if it's selected */
            handleVolumeToQtreeBasedMappingForQSM(workflow, qtreeDictionaryEntry, qsmDefineNodePropertyMap,
                    "41e09ae5-dfcd-4c7f-9bf6-9da0b6fd3027", "5c5cc135-8899-11e1-a135-cd2a6c9fd961");
            // Returning here keeps the code below from adding a second destination qtree property
            // to the QSM node.
            return;
        }

        /**
         * Destination qtree is not selected, create a new find-chart based on
         * the source qtree and destination volume
         */
        String qsmSrcQtreeValue = getPropertyValue(qsmDefineNodePropertyMap.get("6f23a5a0-8ea7-4937-974e-b2387302de6e"));
        String qsmDestVolumeValue = getPropertyValue(qsmDefineNodePropertyMap.get("41e09ae5-dfcd-4c7f-9bf6-9da0b6fd3027"));

        /** If source qtree is selected, continue */
        if (qsmSrcQtreeValue == null || qsmSrcQtreeValue.isEmpty()) {
            return;
        }

        /** Create a new find chart based on source qtree and dest volume */
        DefineNode destQtreeDefineNode = createDefineNodeWithPropertiesMap(qtreeDictionaryEntry, getVariableName(qtreeDictionaryEntry, "destinationQtree"), keyAndValueOrderedListAsMap(
                Arrays.asList("44b22ef0-fcb4-4068-9a9a-708220b7366c", "2847fcf4-1e96-4557-a1f9-8355a283ed04"),
                Arrays.asList(qsmSrcQtreeValue + ".name", qsmDestVolumeValue)));
        /**
         * Add the new find chart to the workflow for the command
         */
        buildAndAddFindChartToWorkflow(workflow, commandDetails,
                getVariableName(qtreeDictionaryEntry, "fc_destination_qtree"),
                destQtreeDefineNode,
                null,
                destQtreeDefineNode);

        // Only when a node was created does the QSM node get a destination qtree property that
        // refers to the new node's variable.
        if (destQtreeDefineNode != null) {
            DictionaryEntry qsmDictionaryEntry = getDictionaryEntryByUuid("1f632e36-5410-4ac8-a8f1-677c06dc2bbe");
            qsmDefineNode.getDefineNodeProperties().add(
                    new DefineNodeProperty(qsmDictionaryEntry
                            .getDictionaryEntryPropertyByUuid("5c5cc135-8899-11e1-a135-cd2a6c9fd961"), destQtreeDefineNode.getVariable()));
        }
    }

    /**
     * If the QSM qtree property refers to a qtree define node in the workflow
     * and the QSM volume property is set, adds the volume as a property of
     * that qtree define node.
     */
    private void handleVolumeToQtreeBasedMappingForQSM(TabularWorkflow workflow, DictionaryEntry qtreeDictionaryEntry,
            Map<String, DefineNodeProperty> qsmDefineNodePropertyMap, String qsmVolumeUuid, String qsmQtreeUuid) {
        // Both values are read up front, but the qtree is checked first: without a qtree define
        // node there is nothing to attach the volume to.
        String qsmVolumeValue = getPropertyValue(qsmDefineNodePropertyMap.get(qsmVolumeUuid));
        String qsmQtreeValue = getPropertyValue(qsmDefineNodePropertyMap.get(qsmQtreeUuid));
        if (qsmQtreeValue == null || qsmQtreeValue.isEmpty()) {
            return;
        }

        // The qtree property value is used as a variable name; if no define node has that
        // variable, nothing is added.
        DefineNode qtreeDefineNode = getDefineNodeByVariableName(workflow, qsmQtreeValue);
        if (qtreeDefineNode == null) {
            return;
        }
        Map<String, DefineNodeProperty> qtreeDefineNodePropertyMap = getDefineNodePropertiesByUuidAsMap(qtreeDefineNode);

        /**
         * Nothing to add if no volume is selected or the qtree already has a volume.
         */
        if (qsmVolumeValue == null || qsmVolumeValue.isEmpty()
                || qtreeDefineNodePropertyMap.containsKey("2847fcf4-1e96-4557-a1f9-8355a283ed04")) {
            return;
        }

        /** Add the volume property to the qtree find chart */
        qtreeDefineNode.getDefineNodeProperties().add(
                new DefineNodeProperty(qtreeDictionaryEntry.getDictionaryEntryPropertyByUuid("2847fcf4-1e96-4557-a1f9-8355a283ed04"), qsmVolumeValue));
    }

    /**
     * Null when the QSM define node cannot be found; otherwise that node's properties keyed by
     * UUID.
     */
    private Map<String, DefineNodeProperty> getQsmDefineNodePropertyMap(TabularWorkflow workflow, CommandDetails commandDetails) {
        DefineNode qsmDefineNode = getQsmDefineNode(workflow, commandDetails);
        if (qsmDefineNode == null) {
            return null;
        }

        return getDefineNodePropertiesByUuidAsMap(qsmDefineNode);
    }

    /**
     * Returns null when the command has no "QSM" mapped object, its variable name is null or
     * empty, or no define node in the workflow has that variable.
     */
    private DefineNode getQsmDefineNode(TabularWorkflow workflow, CommandDetails commandDetails) {
        /** Get the finder variable that is linked to the command's QSM object. */
        CommandMappedObject qsmCommandMappedObject = commandDetails
                .getCommandMappedObjectByObjectName("QSM");
        if (qsmCommandMappedObject == null) {
            return null;
        }

        String qsmVariable = qsmCommandMappedObject.getVariableName();
        if (qsmVariable == null || qsmVariable.isEmpty()) {
            return null;
        }

        /** Get the QSM define node for the variable */
        DefineNode qsmDefineNode = getDefineNodeByVariableName(workflow, qsmVariable);
        if (qsmDefineNode == null) {
            return null;
        }

        return qsmDefineNode;
    }
}
