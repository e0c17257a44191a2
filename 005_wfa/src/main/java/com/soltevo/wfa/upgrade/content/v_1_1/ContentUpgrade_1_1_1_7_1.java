/*
 * For every relevant workflow, finds define nodes bound to dictionary entry
 * 1f632e36-5410-4ac8-a8f1-677c06dc2bbe. It copies the value of one existing define-node property,
 * located by UUID, into a newly appended property for another entry property, and logs each node
 * it changes. Nodes of other entries and other node kinds are left untouched.
 */
package com.soltevo.wfa.upgrade.content.v_1_1;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.findchart.DefineNode;
import com.soltevo.wfa.engine.findchart.DefineNodeProperty;
import com.soltevo.wfa.engine.findchart.FindChart;
import com.soltevo.wfa.engine.findchart.FindChartNode;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.Set;

public class ContentUpgrade_1_1_1_7_1 extends AbstractContentUpgrade {
            
    
    @Override
    public void upgrade(Set<BaseEntity> content) {
        
        for (TabularWorkflow workflow : getRelevantWorkFlows(content)) {
            for (FindChart findChart : workflow.getFindCharts()) {
                for (FindChartNode findChartNode : findChart.getNodes()) {

                    if (findChartNode instanceof DefineNode) {

                        DefineNode defineNode = (DefineNode) findChartNode;

                        if ("1f632e36-5410-4ac8-a8f1-677c06dc2bbe".equals(defineNode.getDictionaryEntry().getUuid())) {

                            DictionaryEntryProperty destination;
                            // The target property definition comes from the node's own dictionary
                            // entry, so the new property is valid for that entry.
                            destination = defineNode.getDictionaryEntry().getDictionaryEntryPropertyByUuid("5c5cc135-8899-11e1-a135-cd2a6c9fd961");

                            String sourceValue = defineNode.getDefineNodePropertyByUuid("6f23a5a0-8ea7-4937-974e-b2387302de6e").getValue();

                            // The copy is appended without checking for an existing property on
                            // the destination, so each run adds another one.
                            defineNode.getDefineNodeProperties().add(new DefineNodeProperty(destination, sourceValue));

                            // Logged once per changed node, identified by workflow name, find
                            // chart name and node variable.
                            logFindChartNodeChange(workflow.getName(), findChart.getName(), defineNode.getVariable());
                        }
                    }
                }
            }
        }
                
    }

}
