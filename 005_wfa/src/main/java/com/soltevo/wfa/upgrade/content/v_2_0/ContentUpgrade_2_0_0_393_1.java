/*
 * Renames keys in the finder parameter maps held by tabular workflows so that they match the new
 * parameter names of the filters those finders use. Each relevant workflow is walked twice: once
 * through the finder nodes of its find charts, and once through its finder-based row loops. Each
 * time, the parameter map is passed with its finder to handleParametersForFinder, which hands
 * every filter of that finder to handleFilter. handleFilter picks a set of renames first by the
 * filter's dictionary entry uuid and then by the filter's own uuid. Renames are written into the
 * maps the getters return, and nothing is set back on the nodes or loops.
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
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This upgrade renames finder parameters used in tabular workflows to match the renamed filter parameters.
 */
public class ContentUpgrade_2_0_0_393_1 extends AbstractContentUpgrade {
	@Override
	public void upgrade (final Set<BaseEntity> content) {
		// Delegates straight to upgradeWorkflows; the content set is used only to choose which
		// workflows get walked.
		upgradeWorkflows(content);
	}

    /**
     * Goes over finders/combined finders in find charts and rows of tabular workflows
     * If a finder parameter has the name from the old content that is changed,
     * updates the name of the finder parameter as well
     * @param content
     */
    private void upgradeWorkflows (Set<BaseEntity> content) {
    	// The inherited getRelevantWorkFlows decides which workflows in the content are touched;
    	// any workflow it leaves out keeps its old parameter names.
    	Set<TabularWorkflow> relevantWorkFlows = getRelevantWorkFlows(content);
    	
		for (TabularWorkflow workflow : relevantWorkFlows) {
			// Both passes end in handleParametersForFinder, so a finder used by a find chart node
			// and by a row loop gets the same renames applied to each of its maps.
			upgradeFindCharts(workflow);
			upgradeRows(workflow);
		}
    }
    
    private void upgradeFindCharts (TabularWorkflow workflow) {
		for (FindChart findChart : workflow.getFindCharts()) {
			for (FindChartNode findChartNode : findChart.getNodes()) {
				// Nodes of other types carry no finder parameter map and are skipped.
				if (findChartNode instanceof FinderNode) {
					FinderNode finderNode = (FinderNode) findChartNode;
					// The renames below go into this returned map; nothing is set back on the node
					// afterwards.
					Map<String, String> parameterValues = finderNode.getFinderParameterValues();
					handleParametersForFinder(parameterValues, finderNode.getFinder());
				}
			}
		}
    }
    
    private void upgradeRows (TabularWorkflow workflow) {
    	List<Row> rows = workflow.getRows();
		for (Row row : rows) {
			RowLoopInfo rowLoopInfo = row.getRowLoopInfo();

			// check that this is a finder-based loop
			if ((rowLoopInfo != null) && (rowLoopInfo.getFinder() != null)) {
				// The null-finder guard above matters because handleParametersForFinder calls
				// finder.getFilters() at once and would fail on a loop that is not finder-based.
				handleParametersForFinder(rowLoopInfo.getFinderParameterValues(), rowLoopInfo.getFinder());
			}
		}
    }
    
    /**
     * Deals with parameters of finders in the following way:
     * Goes over all filters in the top-level (the actual finder, not its features)
     * that match the updated filters (which are configured here)
     * and renames parameters as necessary for the existing user content
     * to conform with the new names.
     */
    private void handleParametersForFinder (Map<String, String> parameterValues, Finder finder) {
		// Filters are handled in the finder's own order, and that order can change the result.
		// Once one filter moves a key, a later filter renaming the same old key finds it gone and
		// does nothing. For example, if filters renaming "name" to "vol_name" and then "name" to
		// "lun_name" both run on one map, it ends with only "vol_name". The size_mb handling in
		// handleFilter also depends on this order.
		for (Filter filter : finder.getFilters()) {
			handleFilter(parameterValues, filter);
		}
    }

    /**
     * Replaces 'oldParameterName' with 'newParameterName' in the given map if 'oldParameterName' exists as a key.
     */
    private void replaceParameterName (Map<String, String> parameterValues, String oldParameterName, String newParameterName) {
    	// containsKey is used rather than a null check on get, so a key mapped to null is still
    	// moved. If newParameterName is already a key, its value is overwritten by the moved one.
    	// Example: {"name":"v1"} with ("name","vol_name") becomes {"vol_name":"v1"}, and a map
    	// without "name" is left unchanged.
    	if (parameterValues.containsKey(oldParameterName)) {
    		// remove returns the old value, so taking the old key out and storing its value under
    		// the new name happen in one statement.
    		parameterValues.put(newParameterName, parameterValues.remove(oldParameterName));
    	}
    }
    
    /**
     * Replaces 'oldParameterName' with 'newParameterName' in the given map if 'oldParameterName' exists as a key, 
     * otherwise puts the given 'replaceWithValue' under 'newParameterName'.
     */
    private void replaceParameterName (Map<String, String> parameterValues, String oldParameterName, String newParameterName, String replaceWithValue) {
    	if (parameterValues.containsKey(oldParameterName)) {
    		parameterValues.put(newParameterName, parameterValues.remove(oldParameterName));
    	} else {
    		// Unlike the three-argument form, this branch writes newParameterName even when the
    		// old key is absent, storing replaceWithValue exactly as given.
    		parameterValues.put(newParameterName, replaceWithValue);
    	}
    }

	/**
     * Handle parameter names for the given filter.
     */
	private void handleFilter (Map<String, String> parameterValues, Filter filter) {
		// Each equals call has the constant on the left, so a null uuid compares as false instead
		// of throwing. A filter whose entry or uuid matches no branch leaves the map unchanged.
		// Within a branch the renames run top to bottom, and each one touches a different old key.
		if ("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026".equals(filter.getDictionaryEntry().getUuid())) {
			if ("5a1676ff-0d97-4c0f-9c00-03760a45adaa".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "array.ip", "array_ip");
				replaceParameterName(parameterValues, "name", "vol_name");
			} else if ("137ce821-010f-41f9-85ad-7cfa5bd3882f".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "VolNameIs", "vol_name");
			} else if ("8fbbbced-8763-4a26-abae-6991a185f68b".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "volume_name", "vol_name");
			}
		} else if ("b5bb532a-5c0b-4574-86e4-4aace343a653".equals(filter.getDictionaryEntry().getUuid())) {
			if ("054fdd98-9dc4-44f5-9cfb-8ba15a2dde55".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "ip", "array_ip");
			} else if ("19e64000-c05d-4359-8c21-4e9f3da35b8d".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "Name", "array_name");
			} else if ("33c409ea-3761-4a2e-af0f-07eca691405d".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "Array", "array_host");
			}
		} else if ("3e82510b-0048-4e75-a589-b6e407f894ff".equals(filter.getDictionaryEntry().getUuid())) {
			if ("14fed6d6-e245-49cd-9e5a-977ebce7af8b".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "Decimal_pct", "decimal_pct");
			} else if ("788ea47a-1a70-4feb-a563-2173055d4ecb".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "aggrName", "aggr_name");
			} else if ("87473504-5776-4715-98b8-5046f89add65".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "array.ip", "array_ip");
				// The first filter handled above also renames "array.ip" and "name". If both
				// filters are in one finder, only the one that comes first in finder order moves
				// "name", so the map gets either "vol_name" or "aggr_name", never both.
				replaceParameterName(parameterValues, "name", "aggr_name");
			} else if ("c1b1c779-9ff4-4672-b602-6d5ceb8afaac".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "Pattern", "aggr_name_pattern");
			}
		} else if ("1776b80c-6e57-4a9e-84e8-d21080495a8c".equals(filter.getDictionaryEntry().getUuid())) {
			if ("564cf8a9-dd26-49d9-a28a-0423aba5efe3".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "array", "array_host");
				replaceParameterName(parameterValues, "name", "igroup_name");
			} else if ("f1135545-a522-4b08-bc5d-dc7d6f31d936".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "name", "igroup_name");
				replaceParameterName(parameterValues, "vfiler.array.ip", "array_ip");
				replaceParameterName(parameterValues, "vfiler.name", "vfiler_name");
			}
		} else if ("72aac535-b38c-40b3-a4f5-848243200abb".equals(filter.getDictionaryEntry().getUuid())) {
			if ("57f51801-3837-43c8-a495-4549cc20e449".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "Array", "array_host");
				replaceParameterName(parameterValues, "Prefix", "qtree_prefix");
				replaceParameterName(parameterValues, "VolumeName", "vol_name");
			} else if ("f32b5a26-8ec6-4253-a87e-155e014ec035".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "name", "qtree_name");
				replaceParameterName(parameterValues, "volume.array.ip", "array_ip");
				replaceParameterName(parameterValues, "volume.name", "vol_name");
			}
		} else if ("610cace9-4eef-4f4c-9164-c8513dbd27cc".equals(filter.getDictionaryEntry().getUuid())) {
			if ("b0aa9470-044c-4618-ba5a-5e4f4c98745d".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "array.ip", "array_ip");
				replaceParameterName(parameterValues, "name", "vfiler_name");
			} else if ("f5a22b4f-e389-4b93-8d58-701c0f1f3c26".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "array", "array_host");
			}
		} else if ("a321826a-0825-4cca-a988-62732c2d948a".equals(filter.getDictionaryEntry().getUuid())) {
			if ("621c9860-0cc8-428d-bb20-9dda89a8c49b".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "qtree.name", "qtree_name");
				replaceParameterName(parameterValues, "qtree.volume.array.ip", "array_ip");
				replaceParameterName(parameterValues, "qtree.volume.name", "vol_name");
			}
		} else if ("e818e9c2-3fc4-4b33-8a6c-a303e95809b1".equals(filter.getDictionaryEntry().getUuid())) {
			if ("d81bbc60-1e96-4f7f-916d-0336662656d2".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "name", "lun_name");
				replaceParameterName(parameterValues, "volume.array.ip", "array_ip");
				replaceParameterName(parameterValues, "volume.name", "vol_name");
			}
		}
		// Data ONTAP Cluster 
		else if ("49f5f09e-dcae-4922-98aa-0b4a58f27fda".equals(filter.getDictionaryEntry().getUuid())) {
			if ("152b7630-feea-42ee-9425-7ec761cc7e97".equals(filter.getUuid())) {
				// The same old key "name" maps to a different new key depending on the matched
				// filter uuid, such as vol_name, aggr_name, igroup_name or cluster_name. The
				// target cannot be decided from the key alone.
				replaceParameterName(parameterValues, "name", "cluster_name");
			}
		} else if ("bb032ba1-de01-4cb8-a842-515d9b5679f8".equals(filter.getDictionaryEntry().getUuid())) {
			if ("174cb3c1-9c99-4271-8ce0-16fa618fb534".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "name", "port_name");
				replaceParameterName(parameterValues, "node.cluster.primary_address", "cluster_address");
				replaceParameterName(parameterValues, "node.name", "node_name");
			}
		} else if ("e603ad9b-e582-4037-83d6-dd747a49f57f".equals(filter.getDictionaryEntry().getUuid())) {
			// When size_mb was already moved by the other capacity filter, its value is taken from
			// that filter's new name. Nothing is added when no size value exists at all.
			String sizeMB = null;
			// hasSize starts true so it stays true when either new capacity key already exists.
			// Only when neither exists does it fall back to whether size_mb itself is present.
			boolean hasSize = true;
			// These values are computed for every filter of this dictionary entry, though only the
			// two size_mb branches read them. If both new keys exist, added_capacity_mb is checked
			// first and supplies the value.
			if (parameterValues.containsKey("added_capacity_mb")) {
				sizeMB = parameterValues.get("added_capacity_mb");
			} else if (parameterValues.containsKey("available_capacity_mb")) {
				sizeMB = parameterValues.get("available_capacity_mb");
			} else {
				hasSize = parameterValues.containsKey("size_mb");
			}
			// Example with {"size_mb":"100"} and this filter first in the finder: neither new key
			// exists, so hasSize is true and sizeMB is null. size_mb is then moved, giving
			// {"added_capacity_mb":"100"}. When the other size_mb filter runs next, sizeMB is
			// "100" and size_mb is gone, so "available_capacity_mb":"100" is added too. With no
			// size key at all, hasSize is false and both branches add nothing.
			if ("3586eb7c-126c-465a-a016-f7d46cf7c684".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "clusterName", "cluster_name");
				// size_mb is obsoleted, move it to specific new parameter
				if (hasSize) {
					// sizeMB is used only when size_mb is absent but one of the new capacity keys
					// already exists; if size_mb is present, its own value is moved instead.
					replaceParameterName(parameterValues, "size_mb", "added_capacity_mb", sizeMB);
				}
			} else if ("682d1083-d20b-4a69-91c8-2026cc52f266".equals(filter.getUuid())) {
				// Only the spelling of the key changes; if both spellings are present, the old
				// key's value replaces the new one's.
				replaceParameterName(parameterValues, "commited_space", "committed_space");
			} else if ("8e859ebc-2d3f-4eb7-b9db-c8e142d6e630".equals(filter.getUuid())) {
				// Two filters move size_mb to different new names. Whichever comes first in the
				// finder takes the value; the other then finds size_mb gone and copies that value
				// under its own key.
				if (hasSize) {
					replaceParameterName(parameterValues, "size_mb", "available_capacity_mb", sizeMB);
				}
			} else if ("e2ee0ef4-c7b2-44a9-8e11-e5ee2c13cf28".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "ClusterName", "cluster_name");
				replaceParameterName(parameterValues, "VserverName", "vserver_name");
			} else if ("e6ee693c-5707-4936-bf27-99d6c8b319db".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "name", "aggr_name");
				replaceParameterName(parameterValues, "node.cluster.name", "cluster_name");
				replaceParameterName(parameterValues, "node.name", "node_name");
			}
		} else if ("7ff72b2a-2a6f-430b-932d-eb1061233c22".equals(filter.getDictionaryEntry().getUuid())) {
			if ("50aeb49d-1562-4b2f-bc20-6855ba739074".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "ClusterPrimaryAddress", "cluster_address");
				replaceParameterName(parameterValues, "VServerName", "vserver_name");
			} else if ("62bbd4cd-a458-4c81-b60f-3fa8edbc6729".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "ClusterName", "cluster_name");
				replaceParameterName(parameterValues, "VolumeName", "vol_name");
				replaceParameterName(parameterValues, "VserverName", "vserver_name");
			} else if ("65a25bc2-b4c7-4102-81a3-63685cc7224e".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "ClusterName", "cluster_name");
				replaceParameterName(parameterValues, "ExportPolicyName", "export_policy_name");
				replaceParameterName(parameterValues, "VserverName", "vserver_name");
			}
		} else if ("a8437b8f-a5a5-4900-bc3c-e67f5b713057".equals(filter.getDictionaryEntry().getUuid())) {
			if ("86cc84c3-5a8b-4ede-9e86-727934853d41".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "ClusterName", "cluster_name");
				replaceParameterName(parameterValues, "NodeName", "node_name");
			}
		} else if ("54ad014d-062b-4c49-97f0-9e291646ec1a".equals(filter.getDictionaryEntry().getUuid())) {
			if ("9119a668-5587-4953-806a-9ce0ec74ab98".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "ParentClusterPrimaryAddress", "parent_cluster_address");
				replaceParameterName(parameterValues, "ParentVolume", "parent_volume");
				replaceParameterName(parameterValues, "ParentVserver", "parent_vserver");
			} else if ("cd8d5c1c-9125-49ef-995a-7740b02b9f6b".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "name", "vol_name");
				replaceParameterName(parameterValues, "vserver.cluster.name", "cluster_name");
				replaceParameterName(parameterValues, "vserver.name", "vserver_name");
			}
		} else if ("27bfb32f-baa1-4571-abb5-c644c132ceea".equals(filter.getDictionaryEntry().getUuid())) {
			if ("af2cd42f-a157-4dba-805b-5a5c71775d9a".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "cluster.name", "cluster_name");
				replaceParameterName(parameterValues, "name", "vserver_name");
			}
		} else if ("42774a0a-5c98-4624-90a1-583212e99ff9".equals(filter.getDictionaryEntry().getUuid())) {
			if ("b34c4392-2ff8-4400-86f5-339525bcbacf".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "ClusterPrimaryAddress", "cluster_address");
				replaceParameterName(parameterValues, "VServerName", "vserver_name");
			}
		} else if ("46f0c004-54c3-4816-9094-1b0285f05510".equals(filter.getDictionaryEntry().getUuid())) {
			if ("ec9ffa42-2b68-4a35-9e2e-c53a42e4c216".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "ClusterPrimaryAddress", "cluster_primary_address");
				replaceParameterName(parameterValues, "PortsetName", "portset_name");
				replaceParameterName(parameterValues, "VServerName", "vserver_name");
			}
		} else if ("3ffbf447-2523-43ff-ba64-f45b8f1e3b36".equals(filter.getDictionaryEntry().getUuid())) {
			if ("ff108d78-0468-46cc-9b1a-4d8f14e245f1".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "ClusterPrimaryAddress", "cluster_primary_address");
				replaceParameterName(parameterValues, "PolicyName", "policy_name");
				replaceParameterName(parameterValues, "VServerName", "vserver_name");
			}
		}
		// VMWare Vsphere
		else if ("f2954edb-fec6-4500-8ad7-2d35f6ae9923".equals(filter.getDictionaryEntry().getUuid())) {
			if ("f17222b1-9da7-4ce0-a6bd-8a1d5371fe0a".equals(filter.getUuid())) {
				replaceParameterName(parameterValues, "ClusterName", "cluster_name");
				replaceParameterName(parameterValues, "ViCenterIP", "vcenter_ip");
			}
		}
    }
}
