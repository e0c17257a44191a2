/*
 * Renames aggregate_id references to aggregate for one dictionary entry, identified by a fixed
 * UUID. upgrade first goes through the relevant workflows of the content. For each one it collects
 * the variables of finder nodes whose finder uses that entry, then rewrites var.aggregate_id to
 * var.aggregate in define node property values and logs each change. It then rewrites the
 * attribute of every parameter mapping in a user created command definition whose type has the
 * same UUID.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandParameterMapping;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.findchart.DefineNode;
import com.soltevo.wfa.engine.findchart.DefineNodeProperty;
import com.soltevo.wfa.engine.findchart.FindChart;
import com.soltevo.wfa.engine.findchart.FindChartNode;
import com.soltevo.wfa.engine.findchart.FinderNode;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.HashSet;
import java.util.Set;

public class ContentUpgrade_2_0_0_5_1 extends AbstractContentUpgrade {

    @Override
    public void upgrade(Set<BaseEntity> content) {
        upgradeWorkflows(content);
        upgradeCustomCommands();
    }

    private void upgradeWorkflows(Set<BaseEntity> content) {
        //Each workflow should be upgraded
        for (TabularWorkflow workflow : getRelevantWorkFlows(content)) {
            // Variables are collected per workflow, so a variable from one workflow is never
            // applied to another.
            Set<String> rpVariables = new HashSet<String>();
            for (FindChart findChart : workflow.getFindCharts()) {
                for (FindChartNode findChartNode : findChart.getNodes()) {
                    if (findChartNode instanceof FinderNode) {
                        FinderNode finderNode = (FinderNode) findChartNode;
                        if ("44038169-a68d-4538-a4d6-917e60aa63f6".equals(finderNode.getFinder().getDictionaryEntry().getUuid())) {
                            //The finder returns resource pools
                            rpVariables.add(finderNode.getVariable());
                        }
                    }
                }
            }
            // Update define node values that refer to the resource pool variables
            updateDefineNodeValues(workflow, rpVariables);
        }
    }

    private void updateDefineNodeValues(TabularWorkflow tabularWorkflow, Set<String> rpVariables) {
        for (FindChart findChart : tabularWorkflow.getFindCharts()) {
            for (FindChartNode findChartNode : findChart.getNodes()) {
                if (findChartNode instanceof DefineNode) {
                    DefineNode defineNode = (DefineNode) findChartNode;
                    for (DefineNodeProperty defineNodeProperty : defineNode.getDefineNodeProperties()) {//NOSONAR
                        for (String rpVariable : rpVariables) {
                            // The value is reread for each variable, so replacements for earlier
                            // variables carry into later ones; a null value is treated as empty,
                            // which never matches, so it is left null.
                            String entryValue = defineNodeProperty.getValue();
                            if (entryValue == null) {
                                entryValue = "";
                            }
                            if (entryValue.contains(rpVariable + ".aggregate_id")) {
                                // Example: for variable rp, rp.aggregate_id + 1 becomes
                                // rp.aggregate + 1; every occurrence in the value is replaced.
                                String result = entryValue.replace(rpVariable + ".aggregate_id", rpVariable + ".aggregate");
                                defineNodeProperty.setValue(result);
                                // Logged once for each variable that changed the value, with the
                                // workflow name, the find chart name and the new value.
                                logFindChartNodeChange(tabularWorkflow.getName(), findChart.getName(), result);
                            }
                        }
                    }
                }
            }
        }
    }

    private void upgradeCustomCommands() {
        //Handle Custom Commands
        for (CommandDefinition commandDefinition : getUserCreatedCommandDefinitions()) {
            for (CommandParameterMapping commandParameterMapping : commandDefinition.getCommandParameterMappings()) {
                // Null mappings and mappings without a type are skipped before the type UUID is
                // compared.
                if (commandParameterMapping != null && commandParameterMapping.getType() != null
                        && "44038169-a68d-4538-a4d6-917e60aa63f6".equals(commandParameterMapping.getType().getUuid())) {
                    String attribute = commandParameterMapping.getAttribute();
                    // Any aggregate_id in the attribute is replaced, with no variable prefix
                    // required; for example, aggregate_id becomes aggregate.
                    if (attribute.contains("aggregate_id")) {
                        commandParameterMapping.setAttribute(attribute.replace("aggregate_id", "aggregate"));
                    }
                }
            }
        }
    }

}
