/*
 * Retires a duplicated filter in favour of its replacement, both looked up by fixed UUID, across
 * workflow find charts and user-created finders, and then deletes the duplicate. upgrade first
 * rewrites parameter values on workflow finder nodes whose finder has a fixed dictionary UUID. It
 * then rewires the attributes and filter sets of shared custom finders. Only after both passes
 * does it remove the filter. Both passes compare against the duplicate's identity and id, so they
 * must run while it still exists.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.findchart.FindChart;
import com.soltevo.wfa.engine.findchart.FindChartNode;
import com.soltevo.wfa.engine.findchart.FinderNode;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.filter.Parameter;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.finders.model.finder.FinderAttribute;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.Map;
import java.util.Set;

public class ContentUpgrade_2_0_0_96_1 extends AbstractContentUpgrade {

	private static final String DUPLICATED_FILTER_UUID = "97465985-4a90-4c15-851f-8ffdefaaa7f8";
	private static final String REPLACEMENT_FILTER_UUID = "e6ee693c-5707-4936-bf27-99d6c8b319db";
	private static final String DUPLICATED_FILTER_REFERENCED_FINDER_UUID = "e603ad9b-e582-4037-83d6-dd747a49f57f";

	@Override
	public void upgrade(Set<BaseEntity> content) {				
		// The duplicate can be absent, so this value may be null; the passes below and the final
		// deletion check for that.
		Filter filterToBeDeleted = getFilterByUuid(DUPLICATED_FILTER_UUID);
		Filter replacementFilter = getFilterByUuid(REPLACEMENT_FILTER_UUID);
		
		// Upgrade all relevant workflows
		upgradeWorkflows(content, filterToBeDeleted, replacementFilter);
		
		// Update all relevant custom finders
		upgradeCustomFinders(filterToBeDeleted, replacementFilter);
		
		// Removing the filter from the system
		if (filterToBeDeleted != null) {
			// Deletion comes last so that every workflow node and custom finder has already been
			// moved off this filter.
			deleteDuplicateFilter(filterToBeDeleted);	
		}
	}
	
	private void upgradeWorkflows(Set<BaseEntity> content, Filter filterToBeDeleted, Filter replacementFilter) {
		// Only FinderNode entries are handed on, and only when their finder is non-null and its
		// dictionary entry has the fixed finder UUID; other node types are skipped.
		for (TabularWorkflow workflow : getRelevantWorkFlows(content)) {
			for (FindChart findChart : workflow.getFindCharts()) {
				for (FindChartNode findChartNode : findChart.getNodes()) {
					
					if (findChartNode instanceof FinderNode) {
						FinderNode finderNode = (FinderNode)findChartNode;
						Finder finder = finderNode.getFinder();
						if (finder!= null && DUPLICATED_FILTER_REFERENCED_FINDER_UUID.equals(finder.getDictionaryEntry().getUuid())) {
							handleWorkflowFinderParameterValueReplacement(workflow, findChart, finderNode, filterToBeDeleted, replacementFilter);
						}
					}
				}
			}
		}
	}
	
	private void handleWorkflowFinderParameterValueReplacement(TabularWorkflow workflow, FindChart findChart, FinderNode finderNode, Filter filterToBeDeleted, Filter replacementFilter) {
		Finder finder = finderNode.getFinder();
		
		// Each flag starts true and is cleared when another filter of this finder already declares
		// that parameter name. The flag then decides between renaming the old key and copying its
		// value.
		boolean replaceAggrNameParameter = true;
		boolean replaceClusterNameParameter = true;
		boolean replaceNodeNameParameter = true;
		
		// If the finder is indeed effected
		if ((filterToBeDeleted != null && finder.getFilters().contains(filterToBeDeleted)) || finder.getFilters().contains(replacementFilter)) {
		
			// Check which parameters are already provided by the finder's other filters
			for (Filter filter : finder.getFilters()) {
				
				// The duplicate and the replacement are excluded by UUID, so only parameters from
				// the finder's remaining filters clear a flag.
				if (!filter.getUuid().equals(DUPLICATED_FILTER_UUID) && !filter.getUuid().equals(REPLACEMENT_FILTER_UUID)) {
					
					for (Parameter filterParameter : filter.getParameters()) {
						
						if (filterParameter.getName().equals("aggrName")) {
							replaceAggrNameParameter = false;
						} else if (filterParameter.getName().equals("cluster_name")) {
							replaceClusterNameParameter = false;
						} else if (filterParameter.getName().equals("node_name")) {
							replaceNodeNameParameter = false;
						}
					}
				}
			}
			
			Map<String,String> finderParameterValues = finderNode.getFinderParameterValues();
			
			// Example: if another filter declares aggrName, the flag is false and the value stored
			// under aggrName is written under name. Otherwise aggrName and name go to
			// addOrReplaceWithNewKey with an empty string as the last argument.
			if (replaceAggrNameParameter) {
				addOrReplaceWithNewKey(finderParameterValues, "aggrName", "name", "");
			} else {
				addOrReplace(finderParameterValues, "name", finderParameterValues.get("aggrName"));
			}
			
			// Same decision for the cluster name, mapping cluster_name to node.cluster.name.
			if (replaceClusterNameParameter) {
				addOrReplaceWithNewKey(finderParameterValues, "cluster_name", "node.cluster.name", "");
			} else {
				addOrReplace(finderParameterValues, "node.cluster.name", finderParameterValues.get("cluster_name"));
			}
			
			// Same decision for the node name, mapping node_name to node.name.
			if (replaceNodeNameParameter) {
				addOrReplaceWithNewKey(finderParameterValues, "node_name", "node.name", "");
			} else {
				addOrReplace(finderParameterValues, "node.name", finderParameterValues.get("node_name"));
			}				
			
			// Log the change
			logFindChartNodeChange(workflow.getName(), findChart.getName(), finderNode.getVariable());
		}		
	}
	
	
	
	private void upgradeCustomFinders(Filter filterToBeDeleted, Filter replacementFilter) {
		for (Finder customFinder : getUserCreatedFinders()) {
			
			// Only handle non-private finders
			if (customFinder.isPrivateFinder()) {
				continue;
			}
			
			
			// Only handle finders using the duplicated filter, or the replacement filter when the duplicate no longer exists
			if ((filterToBeDeleted != null && customFinder.getFilters().contains(filterToBeDeleted)) || (filterToBeDeleted == null && customFinder.getFilters().contains(replacementFilter))) {																				
				
				// The duplicate's id is used when it exists, otherwise the replacement's id. A
				// finder already on the replacement is then normalised again, which leaves
				// node.cluster.primary_address unchanged.
				int filterIdForChecking = filterToBeDeleted == null ? replacementFilter.getId() : filterToBeDeleted.getId();
				
				// Update all the attributes referencing the original filter to refer the new filter
				for (FinderAttribute finderAttribute : customFinder.getAttributes()) {
					if (finderAttribute.getFilter().getId() == filterIdForChecking) {
											
						// Columns name and node.name keep their column and take it as alias. Any
						// other column, for example primary_address, becomes
						// node.cluster.primary_address for both column and alias.
						if (!finderAttribute.getColumnName().equals("name")&&!finderAttribute.getColumnName().equals("node.name")) {
							finderAttribute.setColumnName("node.cluster.primary_address");
							finderAttribute.setAlias("node.cluster.primary_address");
						} else {
							finderAttribute.setAlias(finderAttribute.getColumnName());
						}						
						
						// Every matched attribute ends up pointing at the replacement filter,
						// whichever branch ran.
						finderAttribute.setFilter(replacementFilter);							
					}
				}				
				
				// The replacement is added before the duplicate is removed, so the finder keeps a
				// filter for the attributes just repointed.
				customFinder.getFilters().add(replacementFilter);				
				customFinder.getFilters().remove(filterToBeDeleted);
				
			}		
			
		}				
	}
	
}
