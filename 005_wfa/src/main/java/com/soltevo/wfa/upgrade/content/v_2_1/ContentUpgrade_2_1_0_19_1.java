/*
 * Rewrites tabular workflows in the content in three ways. A VSM's old schedule property becomes a
 * reference to a new schedule find chart. Relation type short codes become spelled-out values.
 * Snapshot policy max-snap counts are copied into the create command's other parameters. upgrade
 * hands the content to upgradeWorkflows, which dispatches every row's command details by command
 * UUID and then scans the workflow's find charts for VSM define nodes. Both VSM paths share
 * addScheduleDefineNodeToWorkflow, and both snapshot paths end in addSnapCountToOtherParameter.
 */
package com.soltevo.wfa.upgrade.content.v_2_1;

import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.findchart.DefineNode;
import com.soltevo.wfa.engine.findchart.DefineNodeProperty;
import com.soltevo.wfa.engine.findchart.FindChart;
import com.soltevo.wfa.engine.findchart.FindChartNode;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObjectType;
import com.soltevo.wfa.engine.workflow.simple.CommandParameterValue;
import com.soltevo.wfa.engine.workflow.simple.DefineObject;
import com.soltevo.wfa.engine.workflow.simple.DefineObjectPropertyValue;
import com.soltevo.wfa.engine.workflow.simple.ExpressionValue;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.Arrays;
import java.util.Set;

/**
 * Upgrades the content to WFA 2.1.0.19.1
 */
public class ContentUpgrade_2_1_0_19_1 extends AbstractContentUpgrade {
    /**
     * Property UUIDs of the five max-snap counts. Both snapshot handlers read each one from a
     * policy define object or define node and pair it with one fixed command parameter UUID, the
     * same pairing in both handlers.
     */
    private static final String MAX_SNAPS_5MIN_PROPERTY_UUID = "5caf9b58-0fb0-4879-aa1e-cc2f5b7b5cbf";
    private static final String MAX_SNAPS_8HRS_PROPERTY_UUID = "5ffb1419-c8a7-4bfa-bb54-26be1e6fdd02";
    private static final String MAX_SNAPS_DAILY_PROPERTY_UUID = "49fb7918-12fb-4c76-b322-ee6605bfb7f5";
    private static final String MAX_SNAPS_HOURLY_PROPERTY_UUID = "3b814fff-9562-4455-bf19-d6c35aa82e0b";
    private static final String MAX_SNAPS_WEEKLY_PROPERTY_UUID = "db1b57f3-05af-4fb5-b52c-5d6b156b374b";
    /**
     * The schedule property that both VSM handlers read; its value is copied into a new schedule
     * find chart and the VSM gains a separate property referencing that chart's variable, while
     * this old property is not removed.
     */
    private static final String CM_SNAPMIRROR_SCHEDULE_OLD_UUID = "3ff32551-6f4e-4312-896f-6f52928f773b";

    /**
     * The content set is passed straight to the workflow pass; no other kind of entity is upgraded
     * here.
     */
    @Override
    public void upgrade(Set<BaseEntity> content) {
        upgradeWorkflows(content);
    }

    /**
     * For workflows using the create VSM command, map the schedule property of the VSM to a separate schedule
     * find chart. For workflows using the create snapshot policy command, add the max snaps to the other parameters.
     */
    private void upgradeWorkflows(Set<BaseEntity> content) {
        // getRelevantWorkFlows picks the workflows out of the content; each one gets the row pass
        // first and the find-chart VSM pass after it.
        for (TabularWorkflow workflow : getRelevantWorkFlows(content)) {
            for (int i = 0; i < workflow.getRows().size(); i++) {
                // Each element of getRows() is cast to Row to reach its command details; a row may
                // hold several command details and each one is checked.
                for (CommandDetails commandDetails : ((Row) workflow.getRows().get(i)).getCommandDetailsList()) {
                    // A null entry becomes the empty string so the string switch, which would
                    // throw on null, simply matches no case.
                    final String commandUuid = (commandDetails == null) ? "" : commandDetails.getCommandUuid();

                    // Dispatch is by command UUID only: one value goes to the VSM handler, the
                    // other to the snapshot policy handler, and any other command is left
                    // untouched.
                    switch (commandUuid) {
                        case "dd8d02c1-b8d7-44af-b5a6-de7b7fe96f03":
                            handleSimpleWorkflowsWithCreateVSMCommand(workflow, commandDetails);
                            break;
                        case "f53aeeb3-fd3f-456f-b8ac-8ac82e002d9d":
                            handleSimpleWorkflowsWithCreateSnapshotPolicyCommand(workflow, commandDetails);
                            break;
                    }
                }
            }

            // Runs for every relevant workflow whether or not a row matched above, so VSM define
            // nodes in find charts are converted even when no matching command refers to them.
            handleFCWorkflowsWithCreateVSMCommand(workflow);
        }
    }

    /**
     * Simple workflow VSM object has been mapped using "Create", change the schedule property
     * for this object, and add a new schedule find chart.
     */
    private void handleSimpleWorkflowsWithCreateVSMCommand(TabularWorkflow workflow, CommandDetails commandDetails) {
        // The VSM is looked up by object name among this command's mapped objects; no such mapping
        // ends the method.
        CommandMappedObject vsmObject = commandDetails.getCommandMappedObjectByObjectName("VSM");

        // Only a mapping whose type is neither SEARCH nor USE_EXISTING has its own define object
        // rewritten here.
        if (vsmObject == null ||
                vsmObject.getCommandMappedObjectType() == CommandMappedObjectType.SEARCH ||
                vsmObject.getCommandMappedObjectType() == CommandMappedObjectType.USE_EXISTING ) {
            return;
        }

        DefineObject vsmDefineObject = vsmObject.getDefineObject();
        if (vsmDefineObject == null) {
            return;
        }

        // A missing schedule property skips straight to the relation type conversion below.
        DefineObjectPropertyValue schedulePropertyValue = vsmDefineObject.getDefineObjectPropertyValueByUuid(CM_SNAPMIRROR_SCHEDULE_OLD_UUID);
        if (schedulePropertyValue != null) {
            // A null schedule value adds no find chart and yields null, so no reference property
            // is added either.
            String scheduleVariableName = addScheduleDefineNodeToWorkflow(workflow, schedulePropertyValue.getValue());

            // The VSM dictionary entry supplies the property definition for the new reference; its
            // UUID is the same one the find-chart pass tests define nodes against.
            DictionaryEntry vsmDictionaryEntry = getDictionaryEntryByUuid("81ff2069-8783-49e5-8141-947e84554c5a");

            if (scheduleVariableName != null) {
                // The new value's expression is the schedule define node's variable name, which
                // ties this VSM to the find chart just added.
                vsmDefineObject.getDefineObjectPropertyValues().add(new ExpressionValue(
                        vsmDictionaryEntry.getDictionaryEntryPropertyByUuid("ae3c5328-29a5-478a-a56d-054a6d0b032a"),
                        scheduleVariableName));
            }
        }

        // The relation type is converted whether or not a schedule property was found.
        DefineObjectPropertyValue relationTypePropertyValue = vsmDefineObject.getDefineObjectPropertyValueByUuid("a549b9e7-8e5b-488f-b73e-ea5256b8e1a5");
        if (relationTypePropertyValue != null) {
            String typeValue = relationTypePropertyValue.getValue();
            if (typeValue != null) {
                // Bare and quoted short codes map to the same unquoted long value, e.g. 'dp'
                // becomes data_protection; both tests read the original typeValue, so the second
                // line cannot re-match what the first set, and other values stay as they were.
                if (typeValue.equals("dp") || typeValue.equals("'dp'")) relationTypePropertyValue.setValue("data_protection");
                if (typeValue.equals("ls") || typeValue.equals("'ls'")) relationTypePropertyValue.setValue("load_sharing");
            }
        }
    }

    /**
     * For each VSM define node in the workflow find charts, add a schedule property that uses the variable of a
     * new schedule find chart, and convert the relation type values.
     */
    private void handleFCWorkflowsWithCreateVSMCommand(TabularWorkflow workflow) {
        // Looks at every define node of every find chart, not only nodes tied to a matched
        // command.
        for (FindChart findChart : workflow.getFindCharts()) {
            for (FindChartNode findChartNode : findChart.getNodes()) {
                if (findChartNode instanceof DefineNode) {
                    DefineNode defineNode = (DefineNode) findChartNode;
                    // With the constant first, a define node whose entry UUID is null just fails
                    // the test.
                    if ("81ff2069-8783-49e5-8141-947e84554c5a".equals(defineNode.getDictionaryEntry().getUuid())) {
                        DictionaryEntry vsmDictionaryEntry = defineNode.getDictionaryEntry();

                        DefineNodeProperty schedulePropertyValue = defineNode.getDefineNodePropertyByUuid(CM_SNAPMIRROR_SCHEDULE_OLD_UUID);
                        if (schedulePropertyValue != null) {
                            // Each matching node with a non-null schedule value gets its own new
                            // find chart, so two such VSM nodes add two charts.
                            String scheduleVariableName = addScheduleDefineNodeToWorkflow(workflow, schedulePropertyValue.getValue());

                            if (scheduleVariableName != null) {
                                // The same reference as the row path, stored as a
                                // DefineNodeProperty on the node itself.
                                defineNode.getDefineNodeProperties().add(new DefineNodeProperty(
                                        vsmDictionaryEntry.getDictionaryEntryPropertyByUuid("ae3c5328-29a5-478a-a56d-054a6d0b032a"),
                                        scheduleVariableName));
                            }
                        }

                        DefineNodeProperty relationTypePropertyValue = defineNode.getDefineNodePropertyByUuid("a549b9e7-8e5b-488f-b73e-ea5256b8e1a5");
                        if (relationTypePropertyValue != null) {
                            String typeValue = relationTypePropertyValue.getValue();
                            if (typeValue != null) {
                                // Same mapping as the row path: dp or 'dp' to data_protection, ls
                                // or 'ls' to load_sharing, anything else kept.
                                if (typeValue.equals("dp") || typeValue.equals("'dp'"))
                                    relationTypePropertyValue.setValue("data_protection");
                                if (typeValue.equals("ls") || typeValue.equals("'ls'"))
                                    relationTypePropertyValue.setValue("load_sharing");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a new FindChart with a schedule define node.
     * @return the variable name of the schedule Define node. Returned only if a new FC was added.
     */
    private String addScheduleDefineNodeToWorkflow(TabularWorkflow workflow, String scheduleValue) {
        // A null schedule value returns null without touching the workflow; both callers test for
        // null before adding a reference.
        if (scheduleValue != null) {
            // Create a new FindChart with a schedule define node holding the schedule value
            DictionaryEntry scheduleDictionaryEntry = getDictionaryEntryByUuid("a576587e-c4c3-479c-8aee-ee3e03d2ad09");
            // The define node gets one property, the schedule value, under a single property UUID;
            // its variable name is derived from the base name schedule.
            DefineNode scheduleDefineNode = createDefineNodeWithPropertiesMap(
                    scheduleDictionaryEntry, getVariableName(scheduleDictionaryEntry, "schedule"),
                    keyAndValueOrderedListAsMap(Arrays.asList("11d25fa0-1b7b-4769-ac85-debe913a83cc"), Arrays.asList(scheduleValue)));
            // The chart's own name is derived from fc_schedule, and the one schedule node is
            // passed in two argument positions with null in the other two.
            buildAndAddFindChartToWorkflow(workflow, null,
                    getVariableName(scheduleDictionaryEntry, "fc_schedule"), scheduleDefineNode, null, scheduleDefineNode);

            // The caller writes this variable into the VSM's new schedule reference.
            return scheduleDefineNode.getVariable();
        }
        return null;
    }

    /**
     * If a snapshot policy is mapped either using "Create" or "Use Existing",
     * add the max snaps to the "Other parameters" in the create command.
     */
    private void handleSimpleWorkflowsWithCreateSnapshotPolicyCommand(TabularWorkflow workflow, CommandDetails commandDetails) {
        CommandMappedObject policyObject = commandDetails.getCommandMappedObjectByObjectName("Snapshot_Policy");
        // This definition resolves each max-snap parameter UUID to a command parameter in
        // addSnapCountToOtherParameter.
        CommandDefinition snapshotPolicyCreateCommand = commandDetails.getWorkflowCommand().getCommandDefinition();

        // SEARCH mappings add nothing; USE_EXISTING mappings read the counts from find-chart
        // define nodes; any other type reads them from the mapped object's own define object.
        if (policyObject == null || policyObject.getCommandMappedObjectType() == CommandMappedObjectType.SEARCH) {
            return;
        }

        if (policyObject.getCommandMappedObjectType() == CommandMappedObjectType.USE_EXISTING) {
            // The mapped object's variable name selects which policy define nodes in the find
            // charts are read.
            handleFCWorkflowsWithSnapshotPolicyCommand(workflow, commandDetails, snapshotPolicyCreateCommand, policyObject.getVariableName());
            return;
        }

        DefineObject policyDefineObject = policyObject.getDefineObject();
        if (policyDefineObject == null) {
            return;
        }

        // Each of the five counts is added only when its property exists with a non-null value, so
        // a policy with only the daily count set adds one parameter.
        DefineObjectPropertyValue maxSnaps5MinPropertyValue = policyDefineObject.getDefineObjectPropertyValueByUuid(MAX_SNAPS_5MIN_PROPERTY_UUID);
        if (maxSnaps5MinPropertyValue != null && maxSnaps5MinPropertyValue.getValue() != null) {
            addSnapCountToOtherParameter(commandDetails, snapshotPolicyCreateCommand, "b9de7088-c209-4e12-ad60-af9a4b95bc33", maxSnaps5MinPropertyValue.getValue());
        }

        DefineObjectPropertyValue maxSnaps8HoursPropertyValue = policyDefineObject.getDefineObjectPropertyValueByUuid(MAX_SNAPS_8HRS_PROPERTY_UUID);
        if (maxSnaps8HoursPropertyValue != null && maxSnaps8HoursPropertyValue.getValue() != null) {
            addSnapCountToOtherParameter(commandDetails, snapshotPolicyCreateCommand, "eb28d607-ab2b-442d-b97b-8e9894396936", maxSnaps8HoursPropertyValue.getValue());
        }

        DefineObjectPropertyValue maxSnapsDailyPropertyValue = policyDefineObject.getDefineObjectPropertyValueByUuid(MAX_SNAPS_DAILY_PROPERTY_UUID);
        if (maxSnapsDailyPropertyValue != null && maxSnapsDailyPropertyValue.getValue() != null) {
            addSnapCountToOtherParameter(commandDetails, snapshotPolicyCreateCommand, "0c81d720-6a64-4c55-90e6-3ed86b1435cc", maxSnapsDailyPropertyValue.getValue());
        }

        DefineObjectPropertyValue maxSnapsHourlyPropertyValue = policyDefineObject.getDefineObjectPropertyValueByUuid(MAX_SNAPS_HOURLY_PROPERTY_UUID);
        if (maxSnapsHourlyPropertyValue != null && maxSnapsHourlyPropertyValue.getValue() != null) {
            addSnapCountToOtherParameter(commandDetails, snapshotPolicyCreateCommand, "6712faf8-02bb-4d9c-879a-32e658753ad5", maxSnapsHourlyPropertyValue.getValue());
        }

        DefineObjectPropertyValue maxSnapsWeeklyPropertyValue = policyDefineObject.getDefineObjectPropertyValueByUuid(MAX_SNAPS_WEEKLY_PROPERTY_UUID);
        if (maxSnapsWeeklyPropertyValue != null && maxSnapsWeeklyPropertyValue.getValue() != null) {
            addSnapCountToOtherParameter(commandDetails, snapshotPolicyCreateCommand, "b2420993-211c-4957-b4a6-5d0b5408490a", maxSnapsWeeklyPropertyValue.getValue());
        }
    }

    /**
     * Steps all over the workflow define nodes for "use existing" of a snapshot policy.
     * As workflow may have the same snapshot policy used multiple times - perform the action
     * on each policy define node found.
     */
    private void handleFCWorkflowsWithSnapshotPolicyCommand(TabularWorkflow workflow, CommandDetails commandDetails, CommandDefinition snapshotPolicyCreateCommand, String variableName) {
        // Without a variable name no define node can match, so nothing is added.
        if (variableName == null) return;
        for (FindChart findChart : workflow.getFindCharts()) {
            for (FindChartNode findChartNode : findChart.getNodes()) {
                if (findChartNode instanceof DefineNode) {
                    DefineNode defineNode = (DefineNode) findChartNode;
                    // A node must have the policy dictionary entry UUID and the mapped variable;
                    // add is called for every such node in every find chart, so a policy defined
                    // twice has its counts added twice.
                    if ("17befd19-c47e-43d1-b050-5197e3254e7b".equals(defineNode.getDictionaryEntry().getUuid()) && defineNode.getVariable().equals(variableName)) {

                        // Same five checks as the row path, reading DefineNodeProperty values
                        // instead of define object values.
                        DefineNodeProperty maxSnaps5MinPropertyValue = defineNode.getDefineNodePropertyByUuid(MAX_SNAPS_5MIN_PROPERTY_UUID);
                        if (maxSnaps5MinPropertyValue != null && maxSnaps5MinPropertyValue.getValue() != null) {
                            addSnapCountToOtherParameter(commandDetails, snapshotPolicyCreateCommand, "b9de7088-c209-4e12-ad60-af9a4b95bc33", maxSnaps5MinPropertyValue.getValue());
                        }

                        DefineNodeProperty maxSnaps8HoursPropertyValue = defineNode.getDefineNodePropertyByUuid(MAX_SNAPS_8HRS_PROPERTY_UUID);
                        if (maxSnaps8HoursPropertyValue != null && maxSnaps8HoursPropertyValue.getValue() != null) {
                            addSnapCountToOtherParameter(commandDetails, snapshotPolicyCreateCommand, "eb28d607-ab2b-442d-b97b-8e9894396936", maxSnaps8HoursPropertyValue.getValue());
                        }

                        DefineNodeProperty maxSnapsDailyPropertyValue = defineNode.getDefineNodePropertyByUuid(MAX_SNAPS_DAILY_PROPERTY_UUID);
                        if (maxSnapsDailyPropertyValue != null && maxSnapsDailyPropertyValue.getValue() != null) {
                            addSnapCountToOtherParameter(commandDetails, snapshotPolicyCreateCommand, "0c81d720-6a64-4c55-90e6-3ed86b1435cc", maxSnapsDailyPropertyValue.getValue());
                        }

                        DefineNodeProperty maxSnapsHourlyPropertyValue = defineNode.getDefineNodePropertyByUuid(MAX_SNAPS_HOURLY_PROPERTY_UUID);
                        if (maxSnapsHourlyPropertyValue != null && maxSnapsHourlyPropertyValue.getValue() != null) {
                            addSnapCountToOtherParameter(commandDetails, snapshotPolicyCreateCommand, "6712faf8-02bb-4d9c-879a-32e658753ad5", maxSnapsHourlyPropertyValue.getValue());
                        }

                        DefineNodeProperty maxSnapsWeeklyPropertyValue = defineNode.getDefineNodePropertyByUuid(MAX_SNAPS_WEEKLY_PROPERTY_UUID);
                        if (maxSnapsWeeklyPropertyValue != null && maxSnapsWeeklyPropertyValue.getValue() != null) {
                            addSnapCountToOtherParameter(commandDetails, snapshotPolicyCreateCommand, "b2420993-211c-4957-b4a6-5d0b5408490a", maxSnapsWeeklyPropertyValue.getValue());
                        }
                    }
                }
            }
        }
    }

    /**
     * Pairs the command parameter found by UUID with the count string as given, not parsed as a
     * number, and appends it to this command details' other parameters.
     */
    private void addSnapCountToOtherParameter(CommandDetails commandDetails, CommandDefinition snapshotPolicyCreateCommand, String parameterUuid, String snapCountValue) {
        CommandParameterValue snapsCount = new CommandParameterValue(snapshotPolicyCreateCommand.getParameterByUuid(parameterUuid), snapCountValue);
        commandDetails.getOtherParameters().add(snapsCount);
    }
}
