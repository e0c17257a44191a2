/*
 * Walks every tabular workflow in the content set and rewrites finder parameter-value maps in
 * place. It handles finder nodes in find charts whose finder dictionary entry has one fixed UUID,
 * and row loops that name any finder. For each map, the vol_name entry is copied to the key each
 * matching filter expects. The entry is then removed unless another filter of the same finder
 * still declares a vol_name parameter. In each workflow, find charts are processed before rows.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.findchart.FindChart;
import com.soltevo.wfa.engine.findchart.FindChartNode;
import com.soltevo.wfa.engine.findchart.FinderNode;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.RowLoopInfo;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.filter.Parameter;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;
import com.soltevo.wfa.upgrade.content.consts.FilterNamesUuid;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Content upgrade 2.0.0.392.1
 * 
 * Moves the "vol_name" finder parameter value to the parameters of the volume name filters in find charts and row loops of tabular workflows.
 *
 */
public class ContentUpgrade_2_0_0_392_1 extends AbstractContentUpgrade {

	@Override
	public void upgrade(Set<BaseEntity> content) {
		upgradeWorkflows(content);
	}

	private void upgradeWorkflows(Set<BaseEntity> content) {
		// get all available workflows (tabular)
		Set<TabularWorkflow> relevantWorkFlows = getRelevantWorkFlows(content);

		// upgrade find charts and rows of each workflow
		for (TabularWorkflow workflow : relevantWorkFlows) {
			upgradeFindCharts(workflow);
			upgradeRows(workflow);
		}
	}

	private void upgradeFindCharts(TabularWorkflow workflow) {

		for (FindChart findChart : workflow.getFindCharts()) {
			for (FindChartNode findChartNode : findChart.getNodes()) {				
				if ((Object) findChartNode instanceof FinderNode) {
					FinderNode finderNode = (FinderNode) (Object) findChartNode;
					// Only finder nodes whose finder's dictionary entry has this exact UUID are
					// upgraded, and other finder nodes are skipped. Row loops, by contrast, are
					// handled for any finder.
					if ("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026".equals(finderNode.getFinder().getDictionaryEntry().getUuid())) {
						Map<String, String> parameterValues = finderNode.getFinderParameterValues();
						// The returned map is edited in place, and no setter is called afterwards.
						handleParametersForFinder(parameterValues, finderNode.getFinder());
					}					
				}
			}
		}
	}
	
	private void upgradeRows(TabularWorkflow workflow) {
		List<Row> rows = workflow.getRows();
		for (Row row : rows) {
			RowLoopInfo rowLoopInfo = row.getRowLoopInfo();
			// Rows without loop info, or with loop info but no finder, are left untouched.
			if (rowLoopInfo != null) {
				if (rowLoopInfo.getFinder() != null) {
					handleParametersForFinder(rowLoopInfo.getFinderParameterValues(), rowLoopInfo.getFinder());
				}					
			}			
		}
	}

	private void handleParametersForFinder(Map<String, String> parameterValues, Finder finder) {
		//handle vol parameter
		if (parameterValues.containsKey("vol_name")) {
			String parameterValue = parameterValues.get("vol_name");
			String volParameter = "vol_name";
			
			// This starts false, so if no other filter declares vol_name the old entry is dropped.
			// Example: a finder with only the prefix filter and vol_name=v ends with
			// vol_name_prefix=v and no vol_name.
			boolean keepOriginalParameterValue = false;
			
			// Every filter is inspected, so when several filters match, each target key is
			// written. Each put overwrites any value already stored under that key.
			for (Filter filter : finder.getFilters()) {
				
				//copy the value to the parameter of the matching volume name filter
				if (FilterNamesUuid.FILTER_STORAGE_VOLUME_BY_NAME_PREFIX_IN_A_SPECIFIC_AGGREGATE_UUID.equals(filter.getUuid())) {
					parameterValues.put("vol_name_prefix", parameterValue);
				} else if (FilterNamesUuid.FILTER_STORAGE_VOLUME_BY_NAME_SUFFIX_IN_A_SPECIFIC_AGGREGATE_UUID.equals(filter.getUuid())) {
					parameterValues.put("vol_name_suffix", parameterValue);
				} else if (FilterNamesUuid.FILTER_STORAGE_VOLUME_BY_NAME_PREFIX_IN_A_SPECIFIC_VFILER_UUID.equals(filter.getUuid())) {
					parameterValues.put("vol_name_prefix", parameterValue);					
				} else if (FilterNamesUuid.FILTER_STORAGE_VOLUME_IN_ARRAY_BY_NAME_PATTERN_UUID.equals(filter.getUuid())) {
					parameterValues.put("vol_name_pattern", parameterValue);					
				} else if (filterContainsParameter(filter, volParameter)) {
					//another filter still uses the original parameter - keep its value
					keepOriginalParameterValue = true;
				}
			}
			
			if (!keepOriginalParameterValue) {
				// This runs only when the map had vol_name, because the whole block sits inside
				// the containsKey check.
				parameterValues.remove(volParameter);
			}
			
		}
	}
	
	/**
	 * Compares each parameter's name with equals and returns at the first match. An empty
	 * parameter list gives false.
	 */
	private boolean filterContainsParameter(Filter filter, String parameterName) {
		for (Parameter parameter : filter.getParameters()) {
			if (parameter.getName().equals(parameterName)) {
				return true;
			}
		}
		return false;
	}

}
