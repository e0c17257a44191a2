/*
 * Adds missing properties to the define nodes of every find chart in each relevant workflow, for
 * two dictionary entries identified by UUID. Each entry has two source/target pairs of property
 * UUIDs. A target property is added only when the node lacks it and already has the paired source.
 * The new value is the source value with .array.name appended, and its definition comes from the
 * node's own dictionary entry. Other node types and other dictionary entries are left unchanged.
 * One node can gain at most two properties.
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

import java.util.Map;
import java.util.Set;

public class ContentUpgrade_1_1_1_20_1 extends AbstractContentUpgrade
{
    @Override
    public void upgrade(Set<BaseEntity> content)
    {
        for (TabularWorkflow workflow : getRelevantWorkFlows(content))
        {
            for (FindChart findChart : workflow.getFindCharts())
            {
                for (FindChartNode findChartNode : findChart.getNodes())
                {
                    // Only DefineNode instances have define-node properties; every other kind of
                    // find chart node is skipped.
                    if (findChartNode instanceof DefineNode)
                    {
                        DefineNode defineNode = (DefineNode) findChartNode;

                        // The map is keyed by property UUID and fetched once per node, before any
                        // property is added. All four checks below test against this one map.
                        Map<String, DefineNodeProperty> existingDefineNodeProperties = getDefineNodePropertiesByUuidAsMap(defineNode);

                        // getDictionaryEntry() is used without a null check, so every define node
                        // that reaches this line must have a dictionary entry.
                        if ("0f487859-bd26-4a22-8ffc-8f44eb5b92b1".equals(defineNode.getDictionaryEntry().getUuid()))
                        {
                            // Both conditions guard the add. A node that already has the target
                            // keeps its current value. A node without the source gets nothing,
                            // because the new value is built from the source's value.
                            if (!existingDefineNodeProperties.containsKey("4f3ba44c-abad-49b3-9df5-6009c7255c2e") &&
                                existingDefineNodeProperties.containsKey("1504d586-6cb4-4bad-a2df-85ccad488426"))
                            {
                                DictionaryEntryProperty dictionaryEntryProperty =
                                        defineNode.getDictionaryEntry().
                                                getDictionaryEntryPropertyByUuid("4f3ba44c-abad-49b3-9df5-6009c7255c2e");

                                // For example, a source property whose value is src gives
                                // src.array.name.
                                String value = existingDefineNodeProperties.get("1504d586-6cb4-4bad-a2df-85ccad488426").getValue() + ".array.name";

                                // The new property joins the dictionary entry's definition for the
                                // target UUID with the derived value, and it is appended to the
                                // node's property list.
                                DefineNodeProperty defineNodeProperty = new DefineNodeProperty(dictionaryEntryProperty, value);

                                defineNode.getDefineNodeProperties().add(defineNodeProperty);
                            }

                            if (!existingDefineNodeProperties.containsKey("048638d8-4e98-475f-9f41-a508827e1442") &&
                                existingDefineNodeProperties.containsKey("d1203ebd-423b-4198-86c5-c8166461b0e6"))
                            {
                                DictionaryEntryProperty dictionaryEntryProperty =
                                        defineNode.getDictionaryEntry().
                                                getDictionaryEntryPropertyByUuid("048638d8-4e98-475f-9f41-a508827e1442");

                                String value =
                                        existingDefineNodeProperties.get("d1203ebd-423b-4198-86c5-c8166461b0e6").getValue() + ".array.name";

                                DefineNodeProperty defineNodeProperty = new DefineNodeProperty(dictionaryEntryProperty, value);

                                defineNode.getDefineNodeProperties().add(defineNodeProperty);
                            }
                        }

                        // The second dictionary entry repeats the same pattern with its own two
                        // source/target UUID pairs. A node's entry can match at most one of the
                        // two blocks.
                        if ("1f632e36-5410-4ac8-a8f1-677c06dc2bbe".equals(defineNode.getDictionaryEntry().getUuid()))
                        {
                            if (!existingDefineNodeProperties.containsKey("5bc35078-b212-41f7-bb9f-b20cc863c5ad") &&
                                existingDefineNodeProperties.containsKey("41e09ae5-dfcd-4c7f-9bf6-9da0b6fd3027"))
                            {
                                DictionaryEntryProperty dictionaryEntryProperty =
                                        defineNode.getDictionaryEntry().
                                                getDictionaryEntryPropertyByUuid("5bc35078-b212-41f7-bb9f-b20cc863c5ad");

                                String value = existingDefineNodeProperties.get("41e09ae5-dfcd-4c7f-9bf6-9da0b6fd3027").getValue() + ".array.name";

                                DefineNodeProperty defineNodeProperty = new DefineNodeProperty(dictionaryEntryProperty, value);

                                defineNode.getDefineNodeProperties().add(defineNodeProperty);
                            }

                            if (!existingDefineNodeProperties.containsKey("649f06eb-3497-429f-8688-4fa11e65bc67") &&
                                existingDefineNodeProperties.containsKey("48f0b242-49d2-4619-9eb4-65d0f27e78af"))
                            {
                                DictionaryEntryProperty dictionaryEntryProperty =
                                        defineNode.getDictionaryEntry().
                                                getDictionaryEntryPropertyByUuid("649f06eb-3497-429f-8688-4fa11e65bc67");

                                String value = existingDefineNodeProperties.get("48f0b242-49d2-4619-9eb4-65d0f27e78af").getValue() + ".array.name";

                                DefineNodeProperty defineNodeProperty = new DefineNodeProperty(dictionaryEntryProperty, value);

                                defineNode.getDefineNodeProperties().add(defineNodeProperty);
                            }
                        }
                    }
                }
            }
        }
    }
}
