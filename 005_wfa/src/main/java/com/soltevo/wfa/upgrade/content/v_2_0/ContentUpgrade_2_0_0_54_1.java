/*
 * Rewrites stored content that reads a lunmap name so that it reads the name through the lun
 * instead. upgrade fetches one filter and one tabular workflow by fixed UUIDs and skips either one
 * when it is not found. The filter's SQL query has every lunmap.name replaced. In the workflow,
 * every expression that reads the name of a finder node variable tied to a fixed dictionary entry
 * is rewritten from var.name to var.lun.name. Finally, the name attribute is removed from every
 * user created policy template of that same dictionary entry, and each change is logged.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.findchart.DefineNode;
import com.soltevo.wfa.engine.findchart.DefineNodeProperty;
import com.soltevo.wfa.engine.findchart.FindChart;
import com.soltevo.wfa.engine.findchart.FindChartNode;
import com.soltevo.wfa.engine.findchart.FinderNode;
import com.soltevo.wfa.engine.findchart.ReturnNode;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.finders.crud.FilterDao;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.policies.Policy;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJB;

/**
 * Upgrades the SITA workflow and a filter that refer to lunmap.name, and removes the name attribute
 * from the matching user created policy templates.
 */

public class ContentUpgrade_2_0_0_54_1 extends AbstractContentUpgrade {

    public static final String WORKFLOW_UUID = "d1b974af-6a2c-4db2-a1ee-98ebbc03e9ff";
    public static final String FILTER_UUID = "05a081b5-28b7-4be4-b10e-af7e0b8955d1";

    @EJB
    FilterDao filterDao;

    @EJB
    TabularWorkflowDao tabularWorkflowDao;

    @Override
    public void upgrade(@SuppressWarnings("unused") Set<BaseEntity> content) {
        upgradeFilter(filterDao.getByUuid(FILTER_UUID));
        upgradeSitaWorkflow(tabularWorkflowDao.getByUuid(WORKFLOW_UUID));
        // The same dictionary entry UUID selects the finder nodes in the workflow, so the
        // templates and the workflow expressions are upgraded for the same entry.
        for (Policy policy : getUserCreatedPoliciesByDictionaryEntryUuid("41bb54c6-30d7-489b-add0-bee00aaaa66a")) {
            upgradeTemplate(policy);
        }
    }

    protected void upgradeTemplate(Policy policy) {
        Map<String, String> attributes = policy.getValues();

        // Remove name attribute
        attributes.remove("name");

        logTemplateChange(policy);
    }

    private void upgradeSitaWorkflow(TabularWorkflow workflow) {
        if (workflow == null) {
            return;
        }

        // The first pass collects the variable names of finder nodes whose finder belongs to the
        // dictionary entry; the set keeps each name once even when several nodes share a variable.
        Set<String> lunmapFinderNodeVarNames = new HashSet<>();

        for (FindChart findChart : workflow.getFindCharts()) {
            for (FindChartNode findChartNode : findChart.getNodes()) {
                if (findChartNode instanceof FinderNode) {
                    FinderNode finderNode = (FinderNode) findChartNode;
                    if (finderNode.getFinder().getDictionaryEntry().getUuid().equals("41bb54c6-30d7-489b-add0-bee00aaaa66a")) {
                        lunmapFinderNodeVarNames.add(finderNode.getVariable());
                    }
                }
            }
        }

        // The second pass visits every node of every find chart once per collected variable, so an
        // expression that names two such variables is rewritten for both.
        for (String lunmapFinderNodeVarName : lunmapFinderNodeVarNames) {
            for (FindChart findChart : workflow.getFindCharts()) {
                for (FindChartNode findChartNode : findChart.getNodes()) {

                    if (findChartNode instanceof DefineNode) {
                        DefineNode defineNode = (DefineNode) findChartNode;
                        for (DefineNodeProperty defineNodeProperty : defineNode.getDefineNodeProperties()) {
                            defineNodeProperty.setValue(getReplacedExpression(lunmapFinderNodeVarName, defineNodeProperty.getValue()));
                        }

                    } else if (findChartNode instanceof FinderNode) {
                        FinderNode finderNode = (FinderNode) findChartNode;
                        // New values are gathered first and written back with putAll after the
                        // loop, so the map is not changed while its entry set is being iterated;
                        // the keys stay the same, so each entry is overwritten in place.
                        Map<String, String> toReplace = new HashMap<>();
                        for (Map.Entry<String, String> entry : finderNode.getFinderParameterValues().entrySet()) {
                            toReplace.put(entry.getKey(), getReplacedExpression(lunmapFinderNodeVarName, entry.getValue()));
                        }
                        finderNode.getFinderParameterValues().putAll(toReplace);

                    } else if (findChartNode instanceof ReturnNode) {
                        ReturnNode returnNode = (ReturnNode) findChartNode;
                        // Return node values use the same gather-then-putAll approach, for the
                        // same reason.
                        Map<String, String> toReplace = new HashMap<>();
                        for (Map.Entry<String, String> entry : returnNode.getVariableToValue().entrySet()) {
                            toReplace.put(entry.getKey(), getReplacedExpression(lunmapFinderNodeVarName, entry.getValue()));
                        }
                        returnNode.getVariableToValue().putAll(toReplace);
                    }
                }
            }
        }
    }

    private String getReplacedExpression(String lunmapFinderNodeVarName, String origExpression) {
        // The variable name must not be preceded by an identifier character. For variable lm,
        // "lm.name" becomes "lm.lun.name".
        // Text such as "lm.name2" also matches and becomes "lm.lun.name2".
        if (origExpression == null) {
            // Null expressions pass through unchanged, so unset property, parameter and return
            // values stay null.
            return null;
        }
        // Pattern.quote makes the dot in var.name literal, and Matcher.quoteReplacement stops a $
        // in the variable name from being read as a group reference; for variable lm the
        // lookbehind leaves xlm.name unchanged, while (lm.name) still matches.
        String newExpression = origExpression.replaceAll("(?<![\\w$])" + Pattern.quote(lunmapFinderNodeVarName + ".name"),
                Matcher.quoteReplacement(lunmapFinderNodeVarName + ".lun.name"));
        return newExpression;
    }

    protected void upgradeFilter(Filter filterThatContainsLunMapName) {

        if (filterThatContainsLunMapName == null) {
            return;
        }

        String query = filterThatContainsLunMapName.getQuery();
        // String.replace swaps every literal occurrence; for example, SELECT lunmap.name FROM x
        // becomes SELECT lun.name AS 'name' FROM x, so the result column is still called name. The
        // query is set again only when a match was found.
        if (query.contains("lunmap.name")) {
            query = query.replace("lunmap.name", "lun.name AS 'name'");
            filterThatContainsLunMapName.setQuery(query);
        }
    }

}
