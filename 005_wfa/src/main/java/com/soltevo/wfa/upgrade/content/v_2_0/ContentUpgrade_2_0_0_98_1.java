/*
 * Replaces a duplicated filter with its replacement, both found by fixed UUID, in workflow
 * find-chart nodes and in shared user-created finders, and then deletes the duplicate. upgrade
 * runs the workflow pass before the custom-finder pass. Both read the duplicate's identity and id,
 * so deletion has to wait until they finish. Workflow nodes are selected by a fixed finder
 * dictionary UUID. Their parameter values move from cluster_name and vserver_name to cluster.name
 * and name.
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

public class ContentUpgrade_2_0_0_98_1 extends AbstractContentUpgrade {

	private static final String FILTER_UUID = "8c0d4140-d41e-47b3-a735-8eea071bfc70";
	private static final String REPLACEMENT_FILTER_UUID = "af2cd42f-a157-4dba-805b-5a5c71775d9a";
	private static final String DUPLICATED_FILTER_REFERENCED_FINDER_UUID = "27bfb32f-baa1-4571-abb5-c644c132ceea";

	@Override
	public void upgrade(Set<BaseEntity> content) {				
		// Either lookup can return null. Without the duplicate, the workflow step below still
		// processes finders that hold the replacement filter.
		Filter filterToBeDeleted = getFilterByUuid(FILTER_UUID);
		Filter replacementFilter = getFilterByUuid(REPLACEMENT_FILTER_UUID);
		
		// Upgrade all relevant workflows
		upgradeWorkflows(content, filterToBeDeleted, replacementFilter);
		
		// Update all relevant custom finders
		upgradeCustomFinders(filterToBeDeleted, replacementFilter);
		
		// Removing the filter from the system
		if (filterToBeDeleted != null) {
			// Runs only after both passes, so no finder attribute or node still depends on this
			// filter when it is removed.
			deleteDuplicateFilter(filterToBeDeleted);	
		}
	}
	
	private void upgradeWorkflows(Set<BaseEntity> content, Filter filterToBeDeleted, Filter replacementFilter) {
		// Walks every find chart of each relevant workflow and acts only on FinderNode entries
		// with a non-null finder whose dictionary entry matches the fixed finder UUID.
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
		
		// Both flags start true. A flag is cleared when some other filter of this finder already
		// declares that parameter, which switches from renaming the key to copying its value.
		boolean replaceClusterNameParameter = true;
		boolean replaceVserverNameParameter = true;
		
		// If the finder is indeed effected
		if ((filterToBeDeleted != null && finder.getFilters().contains(filterToBeDeleted)) || finder.getFilters().contains(replacementFilter)) {
		
			// Check which parameters are already provided by the finder's other filters
			for (Filter filter : finder.getFilters()) {
				
				// Parameters of the duplicate and replacement filters themselves are ignored; only
				// the finder's other filters count.
				if (!filter.getUuid().equals(FILTER_UUID) && !filter.getUuid().equals(REPLACEMENT_FILTER_UUID)) {
					
					for (Parameter filterParameter : filter.getParameters()) {
						
						if (filterParameter.getName().equals("cluster_name")) {
							replaceClusterNameParameter = false;
						} else if (filterParameter.getName().equals("vserver_name")) {
							replaceVserverNameParameter = false;
						}
					}
				}
			}
			
			Map<String,String> finderParameterValues = finderNode.getFinderParameterValues();
			
			// Example: no other filter declares cluster_name, so the flag stays true.
			// addOrReplaceWithNewKey then gets cluster_name, cluster.name and an empty string. Had
			// one declared it, the value under cluster_name would be written under cluster.name
			// instead.
			if (replaceClusterNameParameter) {
				addOrReplaceWithNewKey(finderParameterValues, "cluster_name", "cluster.name", "");
			} else {
				addOrReplace(finderParameterValues, "cluster.name", finderParameterValues.get("cluster_name"));
			}
			
			// Same rule for the vserver name, whose new key is name.
			if (replaceVserverNameParameter) {
				addOrReplaceWithNewKey(finderParameterValues, "vserver_name", "name", "");
			} else {
				addOrReplace(finderParameterValues, "name", finderParameterValues.get("vserver_name"));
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
			
			
			// Only handle finders using the duplicated filter
			if (filterToBeDeleted != null && customFinder.getFilters().contains(filterToBeDeleted)) {																									
				
				// Attributes are matched by filter id.
				int filterIdForChecking = filterToBeDeleted == null ? replacementFilter.getId() : filterToBeDeleted.getId();
				
				// Update all the attributes referencing the original filter to refer the new filter
				for (FinderAttribute finderAttribute : customFinder.getAttributes()) {
					if (finderAttribute.getFilter().getId() == filterIdForChecking) {
											
						// Columns name and cluster.primary_address keep their column and use it as
						// alias. Any other column is rewritten to cluster.primary_address in both
						// column and alias.
						if (!finderAttribute.getColumnName().equals("name")&&!finderAttribute.getColumnName().equals("cluster.primary_address")) {
							finderAttribute.setColumnName("cluster.primary_address");
							finderAttribute.setAlias("cluster.primary_address");							
						} else {
							finderAttribute.setAlias(finderAttribute.getColumnName());								
						}
												
						// Each matched attribute is repointed at the replacement, so none keeps a
						// reference to the filter that is about to be deleted.
						finderAttribute.setFilter(replacementFilter);							
					}								
				}
				
				// Adding the replacement before removing the duplicate keeps a filter in the set
				// for the attributes repointed above.
				customFinder.getFilters().add(replacementFilter);				
				customFinder.getFilters().remove(filterToBeDeleted);
				
			}		
			
		}				
	}
	
}
