/*
 * For each relevant workflow, first collects the variable names of the finder nodes whose finder
 * belongs to one fixed dictionary entry. Then, for each collected name, it rewrites expressions in
 * every node of every find chart in that workflow. This covers define node property values, finder
 * parameter values and return node values. Each match of "splitByDelimiter(" plus optional
 * whitespace, followed by the variable and "name", becomes "splitByDelimiter(//<variable>.name".
 * The ContentUpgradeMode argument does not affect the result.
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
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;
import com.soltevo.wfa.upgrade.ContentUpgradeMode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects the variables of the finder nodes that return luns and, in the expressions of the workflow's
 * define, finder and return nodes, rewrites "splitByDelimiter(<variable>.name" into "splitByDelimiter(//<variable>.name".
 */
public class ContentUpgrade_2_0_0_68_1 extends AbstractContentUpgrade {
	/**
	 * Matches "splitByDelimiter", optional whitespace, "(", and optional whitespace. For example,
	 * "splitByDelimiter ( " matches.
	 */
	protected static final String splitByDelimiterUsage = "splitByDelimiter[\\s]*\\([\\s]*";
	
	@Override
	public void upgrade(Set<BaseEntity> content, ContentUpgradeMode contentUpgradeMode) {
		
		for (TabularWorkflow workflow : getRelevantWorkFlows(content)) {
			upgradeWorkflow(workflow);
		}
	}
	
	private void upgradeWorkflow(TabularWorkflow workflow) {
		// Kept as a set so that a variable shared by several finder nodes is processed only once.
		Set<String> lunFinderNodeVarNames=new HashSet<String>();
		for (FindChart findChart : workflow.getFindCharts()) {
			for (FindChartNode findChartNode : findChart.getNodes()) {
				if (findChartNode instanceof FinderNode) {
					FinderNode finderNode = (FinderNode)findChartNode;
					if (finderNode.getFinder().getDictionaryEntry().getUuid().equals("e818e9c2-3fc4-4b33-8a6c-a303e95809b1")) {
						lunFinderNodeVarNames.add(finderNode.getVariable());
					}
				}
			}
		}
				
		for(String lunFinderNodeVarName : lunFinderNodeVarNames) {
			// The variable name and ".name" are appended to the prefix pattern. For example, with
			// the variable lun1, "splitByDelimiter( lun1.name" is rewritten as
			// "splitByDelimiter(//lun1.name", and the whitespace is dropped. The rewritten text no
			// longer matches, because "//" is not whitespace, so a second run changes nothing.
			Pattern pattern=Pattern.compile(splitByDelimiterUsage+lunFinderNodeVarName+".name");
			for (FindChart findChart : workflow.getFindCharts()) {
				for (FindChartNode findChartNode : findChart.getNodes()) {
					if (findChartNode instanceof DefineNode) {
						DefineNode defineNode=(DefineNode)findChartNode; 
						for (DefineNodeProperty defineNodeProperty : defineNode.getDefineNodeProperties()) {
							defineNodeProperty.setValue(getReplacedExpression(pattern, lunFinderNodeVarName, defineNodeProperty.getValue()));
						}
					} else if (findChartNode instanceof FinderNode) {
						FinderNode finderNode = (FinderNode)findChartNode;
						// Replacements are collected in a separate map and written back with
						// putAll after the loop, so the map is not changed while its entries are
						// being iterated. Every key is overwritten with its possibly unchanged
						// value.
						Map<String, String> toReplace=new HashMap<String, String>();
						for (Entry<String, String> entry : finderNode.getFinderParameterValues().entrySet()) {
							toReplace.put(entry.getKey(), getReplacedExpression(pattern, lunFinderNodeVarName,entry.getValue()));
						}
						finderNode.getFinderParameterValues().putAll(toReplace);
					} else if (findChartNode instanceof ReturnNode) {
						ReturnNode returnNode = (ReturnNode)findChartNode;
						// The return node's values get the same collect-then-putAll treatment.
						Map<String, String> toReplace=new HashMap<String, String>();
						for (Entry<String, String> entry : returnNode.getVariableToValue().entrySet()) {
							toReplace.put(entry.getKey(), getReplacedExpression(pattern, lunFinderNodeVarName,entry.getValue()));
						}
						returnNode.getVariableToValue().putAll(toReplace);						
					}
				}
			}
		}
	}
	
	/**
	 * replaceAll rewrites every match in the expression, and text without a match is returned
	 * unchanged.
	 */
	protected String getReplacedExpression(Pattern pattern, String lunFinderNodeVarName, String origExpression) {
		Matcher matcher = pattern.matcher(origExpression);
		return matcher.replaceAll("splitByDelimiter(//"+lunFinderNodeVarName+".name");
	}

}
