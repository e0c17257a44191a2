/*
 * Upgrades stored content in place for version 2.0.0.20.1. It renames attribute keys and adds a
 * vfiler name wherever an array IP was used, in five kinds of content: the policies, command
 * definitions, finders and filters returned by the inherited getters, plus the workflows picked
 * from content. Dictionary-entry UUIDs decide which renames apply. The UUID that sends a template
 * to upgradeCifsTemplate also marks CIFS command mappings, define nodes, finders and filters, and
 * the export UUID works the same way. Workflows go through two passes: the first rewrites finder
 * node parameters and collects the variables of matching define nodes, and the second rewrites
 * text references to those variables. Each change is reported through inherited log helpers.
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
import com.soltevo.wfa.engine.findchart.ReturnNode;
import com.soltevo.wfa.engine.workflow.ReturnParameter;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.CommandParameterValue;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.filter.Parameter;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.finders.model.finder.FinderAttribute;
import com.soltevo.wfa.finders.model.policies.Policy;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Content upgrade for version 2.0.0.20.1
 *
 */
public class ContentUpgrade_2_0_0_20_1 extends AbstractContentUpgrade {

	/**
	 * Runs the five steps in a fixed sequence. Only the workflow step reads content, after
	 * filtering it through getRelevantWorkFlows. Each step changes the objects it gets and returns
	 * nothing.
	 */
	@Override
	public void upgrade(Set<BaseEntity> content) {

		for (Policy policy : getUserCreatedPolicies()) {
			upgradeTemplate(policy);
		}

		for (CommandDefinition commandDefinition : getUserCreatedCommandDefinitions()) {
			upgradeCustomCommand(commandDefinition);
		}

		for (TabularWorkflow workflow : getRelevantWorkFlows(content)) {
			upgradeWorkflow(workflow);
		}

		upgradeFinders();

		upgradeFilters();
	}

	/**
	 * Renames or adds template attributes according to the template's dictionary entry
	 * (CIFS, export, dataset, vFiler).
	 *
	 * @param policy
	 */
	void upgradeTemplate(Policy policy) {

		// The four UUID checks are separate ifs, not else-ifs. Because the literals differ, a
		// policy whose entry UUID stays the same through the checks matches at most one of them.
		// The log call runs only after that handler.
		if (policy.getDictionaryEntry().getUuid().equals("466dd30c-022f-4727-a1d2-d6c6524d5622")) {
			upgradeCifsTemplate(policy);
			logTemplateChange(policy);
		}

		if (policy.getDictionaryEntry().getUuid().equals("87c6a370-d8b7-4c5f-b1a1-8b088b77280d")) {
			upgradeExportTemplate(policy);
			logTemplateChange(policy);
		}

		if (policy.getDictionaryEntry().getUuid().equals("b5e1760f-1878-4dbf-a228-e3ae9db1496e")) {
			upgradeDatasetTemplate(policy);
			logTemplateChange(policy);
		}

		if (policy.getDictionaryEntry().getUuid().equals("610cace9-4eef-4f4c-9164-c8513dbd27cc")) {
			upgradeVfilerTemplate(policy);
			logTemplateChange(policy);
		}

	}

	private void upgradeVfilerTemplate(Policy policy) {
		Map<String, String> attributes = policy.getValues();

		// Passes a null old key with the new key ip_address and a null value. The inherited
		// addOrReplaceWithNewKey decides what that does to the policy's values map.
		addOrReplaceWithNewKey(attributes, null, "ip_address",
				null);

	}

	private void upgradeDatasetTemplate(Policy policy) {
		Map<String, String> attributes = policy.getValues();

		addOrReplaceWithNewKey(attributes, null, "uuid",
				null);
	}

	private void upgradeCifsTemplate(Policy policy) {
		Map<String, String> attributes = policy.getValues();

		// Two renames on the same map, each with a null value: name becomes share_name, and
		// internal_path becomes actual_path.
		addOrReplaceWithNewKey(attributes, "name", "share_name", null);
		addOrReplaceWithNewKey(attributes, "internal_path", "actual_path",
				null);

	}

	private void upgradeExportTemplate(Policy policy) {
		Map<String, String> attributes = policy.getValues();

		// Renames path_name to export_path, then passes actual_path with no old key, as the vfiler
		// and dataset handlers do for their keys.
		addOrReplaceWithNewKey(attributes, "path_name", "export_path",
				null);
		addOrReplaceWithNewKey(attributes, null, "actual_path", null);
	}


	/**
	 * Rewrites the attribute names that parameter mappings point at, for mappings typed with the
	 * CIFS or export UUID. It logs the command name and parameter name even when the attribute
	 * held neither old key.
	 */
	void upgradeCustomCommand(CommandDefinition commandDefinition) {
		for (CommandParameterMapping commandParameterMapping : commandDefinition.getCommandParameterMappings()) {
			// Mappings that are null or have no type are skipped by both checks, so a missing type
			// never reaches getUuid.
			if (commandParameterMapping != null && commandParameterMapping.getType() != null) {
				if ("466dd30c-022f-4727-a1d2-d6c6524d5622".equals(commandParameterMapping.getType().getUuid())) {
					upgradeCifsCommand(commandParameterMapping);
					logCommandParameterMappingChange(commandDefinition.getName(), commandParameterMapping.getParameterName());
				}
			}

			if (commandParameterMapping != null && commandParameterMapping.getType() != null) {
				if ("87c6a370-d8b7-4c5f-b1a1-8b088b77280d".equals(commandParameterMapping.getType().getUuid())) {
					upgradeExportCommand(commandParameterMapping);
					logCommandParameterMappingChange(commandDefinition.getName(), commandParameterMapping.getParameterName());
				}
			}
		}
	}

	private void upgradeExportCommand(CommandParameterMapping commandParameterMapping) {
		// Mappings whose attribute is anything other than path_name are left unchanged.
		if ("path_name".equals(commandParameterMapping.getAttribute())) {
			commandParameterMapping.setAttribute("export_path");
		}

	}

	private void upgradeCifsCommand(CommandParameterMapping commandParameterMapping) {
		// Both checks read the current attribute. A mapping renamed to share_name matches neither
		// old key, so the second check cannot undo the first.
		if ("name".equals(commandParameterMapping.getAttribute())) {
			commandParameterMapping.setAttribute("share_name");
		}
		if ("internal_path".equals(commandParameterMapping.getAttribute())) {
			commandParameterMapping.setAttribute("actual_path");
		}

	}

	void upgradeWorkflow(TabularWorkflow workflow) {
		// These sets collect the variable names of CIFS and export define nodes across all find
		// charts. They drive the second pass, which rewrites references such as var.name.
		Set<String> cifsNodeVariables = new HashSet<String>();
		Set<String> exportNodeVariables = new HashSet<String>();

		for (FindChart findChart : workflow.getFindCharts()) {
			for (FindChartNode findChartNode : findChart.getNodes()) {
				// Finder nodes are rewritten during this first pass, by filter name. Define nodes
				// are only recorded here, and their property values are rewritten later.
				if (findChartNode instanceof FinderNode) {
					handleFinderNode(workflow, findChart, (FinderNode) findChartNode);
				} else if (findChartNode instanceof DefineNode) {
					DefineNode defineNode = (DefineNode) findChartNode;

					if (defineNode.getDictionaryEntry().getUuid().equals("466dd30c-022f-4727-a1d2-d6c6524d5622")) {
						cifsNodeVariables.add(defineNode.getVariable());
					} else if (defineNode.getDictionaryEntry().getUuid().equals("87c6a370-d8b7-4c5f-b1a1-8b088b77280d")) {
						exportNodeVariables.add(defineNode.getVariable());
					}
				}
			}
		}

		// The second pass runs only if at least one matching define node was found, so workflows
		// with no CIFS or export nodes are not walked twice.
		if (!cifsNodeVariables.isEmpty() || !exportNodeVariables.isEmpty()) {
			updateDefineNodeAndReturnNodeValues(workflow, cifsNodeVariables, exportNodeVariables);
		}

		// Only CIFS references are rewritten in the row command parameters; export variables are
		// not passed on to updateWorkflowTable.
		if (!cifsNodeVariables.isEmpty()) {
			updateWorkflowTable(workflow, cifsNodeVariables);
		}

	}

	/**
	 * Walks every define, return and finder node, then the workflow return parameters. It replaces
	 * any text value that refers to a collected variable's old attribute.
	 */
	private void updateDefineNodeAndReturnNodeValues(TabularWorkflow tabularWorkflow, Set<String> cifsVariables, Set<String> exportVariables) {
		for (FindChart findChart : tabularWorkflow.getFindCharts()) {
			for (FindChartNode findChartNode : findChart.getNodes()) {
				if (findChartNode instanceof DefineNode) {
					DefineNode defineNode = (DefineNode) findChartNode;
					for (DefineNodeProperty defineNodeProperty : defineNode.getDefineNodeProperties()) {

						// Each iteration re-reads the property value, so renames for several
						// variables build up on one value instead of overwriting each other.
						for (String cifsVariable : cifsVariables) {
							String newValue = getUpdatedEntryValueForCifs(defineNodeProperty.getValue(), cifsVariable);
							if (newValue != null) {
								defineNodeProperty.setValue(newValue);
								logFindChartNodeChange(tabularWorkflow.getName(), findChart.getName(), defineNode.getVariable());
							}
						}

						for (String exportVariable : exportVariables) {
							String newValue = getUpdatedEntryValueForExport(defineNodeProperty.getValue(), exportVariable);
							if (newValue != null) {
								defineNodeProperty.setValue(newValue);
								logFindChartNodeChange(tabularWorkflow.getName(), findChart.getName(), defineNode.getVariable());
							}
						}
					}

				} else if (findChartNode instanceof ReturnNode || findChartNode instanceof FinderNode) {
					// Return nodes and finder nodes both keep a name-to-expression map. Only the
					// label used for logging differs: the return type for return nodes, the
					// variable for finder nodes.
					String node;
					Map<String, String> paramsMap;

					if (findChartNode instanceof ReturnNode){
						ReturnNode returnNode = (ReturnNode) findChartNode;
						node = returnNode.getType();
						paramsMap = returnNode.getVariableToValue();
					} else {
						FinderNode finderNode = (FinderNode) findChartNode;
						node = finderNode.getVariable();
						paramsMap = finderNode.getFinderParameterValues();
					}

					// Only values of keys that already exist are replaced, so the key set does not
					// change while it is iterated. Each inner loop reads the value again to pick
					// up earlier rewrites.
					for (String param : paramsMap.keySet()) {
						for (String cifsVariable : cifsVariables) {
							String newValue = getUpdatedEntryValueForCifs(paramsMap.get(param), cifsVariable);
							if (newValue != null) {
								paramsMap.put(param, newValue);
								logFindChartNodeChange(tabularWorkflow.getName(), findChart.getName(), node);
							}
						}

						for (String exportVariable : exportVariables) {
							String newValue = getUpdatedEntryValueForExport(paramsMap.get(param), exportVariable);
							if (newValue != null) {
								paramsMap.put(param, newValue);
								logFindChartNodeChange(tabularWorkflow.getName(), findChart.getName(), node);
							}
						}
					}
				}
			}

		}
		// Workflow-level return parameters may also refer to define node variables, so they get
		// the same CIFS and export rewrites.
		List<ReturnParameter> returnParams = tabularWorkflow.getReturnParameters();
		for (ReturnParameter returnParam : returnParams) {

			for (String cifsVariable : cifsVariables) {
				String newValue = getUpdatedEntryValueForCifs(returnParam.getValue(), cifsVariable);
				if (newValue != null) {
					returnParam.setValue(newValue);
					// The log receives getValue() after setValue, so it records the rewritten
					// expression.
					logWorkflowReturnParamChange(tabularWorkflow.getName(), returnParam.getName(), returnParam.getValue());
				}
			}

			for (String exportVariable : exportVariables) {
				String newValue = getUpdatedEntryValueForExport(returnParam.getValue(), exportVariable);
				if (newValue != null) {
					returnParam.setValue(newValue);
					logWorkflowReturnParamChange(tabularWorkflow.getName(), returnParam.getName(), returnParam.getValue());
				}
			}

		}
	}

	/**
	 * Plain substring replacement. With variable e, "e.path_name" becomes "e.export_path", and a
	 * second call on that result returns null. A null result means nothing changed, and callers
	 * then leave the value as it was.
	 */
	private String getUpdatedEntryValueForExport(String entryValue, String exportVariable) {
		if (entryValue != null && entryValue.contains(exportVariable + ".path_name")) {
			return entryValue.replace(exportVariable + ".path_name",
					exportVariable + ".export_path");
		}

		return null;
	}

	private String getUpdatedEntryValueForCifs(String entryValue, String cifsVariable) {
		// When the value has var.name, both renames are applied in one call. For example, "c.name
		// + c.internal_path" becomes "c.share_name + c.actual_path". The else branch handles
		// values that have only internal_path. A result already containing c.share_name does not
		// contain c.name, so calling again gives null.
		if (entryValue != null && entryValue.contains(cifsVariable + ".name")) {
			String renamed = entryValue.replace(cifsVariable + ".name",
					cifsVariable + ".share_name");
			return renamed.replace(cifsVariable + ".internal_path",
					cifsVariable + ".actual_path");
		} else if (entryValue != null && entryValue.contains(cifsVariable + ".internal_path")) {
			return entryValue.replace(cifsVariable + ".internal_path",
					cifsVariable + ".actual_path");
		}

		return null;
	}

	private void handleFinderNode(TabularWorkflow workflow, FindChart findChart, FinderNode findChartNode) {

		// Indexes the finder's declared parameters by name. Later steps use it only to read the
		// label of the parameter that each branch adds.
		Map<String, Parameter> finderParameterByName = new HashMap<String, Parameter>();
		for (Parameter parameter : findChartNode.getFinder().getParameters()) {
			finderParameterByName.put(parameter.getName(), parameter);
		}

		// The branch is chosen by the names of the finder's filters. Each matching filter changes
		// the node's own parameter-values map in place.
		Set<Filter> filters = findChartNode.getFinder().getFilters();
		Map<String, String> finderParameterValues = findChartNode.getFinderParameterValues();
		for (Filter filter : filters) {
			if ("CIFS by key".equals(filter.getName())) {

				// Renames name to share_name and drops internal_path without replacing it. The
				// array IP key moves under vfiler.
				if (finderParameterValues.containsKey("name")) {
					addOrReplaceWithNewKey(finderParameterValues,
							"name", "share_name",
							null);
					logFindChartNodeChange(workflow.getName(), findChart.getName(), findChartNode.getVariable());
				}
				if (finderParameterValues.containsKey("internal_path")) {
					finderParameterValues.remove("internal_path");
					logFindChartNodeChange(workflow.getName(), findChart.getName(), findChartNode.getVariable());
				}
				if (finderParameterValues.containsKey("array.ip")) {
					addOrReplaceWithNewKey(finderParameterValues,
							"array.ip", "vfiler.array.ip",
							null);
					logFindChartNodeChange(workflow.getName(), findChart.getName(), findChartNode.getVariable());
				}
				// Set on every match, even when the key already exists, so any earlier vfiler.name
				// expression is replaced by the quoted literal 'vfiler0'. The quotes are part of
				// the stored string.
				finderParameterValues.put("vfiler.name",
						"'vfiler0'");
				// The label comes from the finder's own parameter definition named vfiler.name,
				// not from the node's values map.
				logFinderNodeParameterAdditionChange(workflow.getName(), findChart.getName(), findChartNode.getVariable(),
						finderParameterByName.get("vfiler.name").getLabel());

			} else if ("cifs acl by natural key".equals(filter
					.getName())) {
				// Same pattern as the CIFS by key branch, with keys prefixed by cifs. The new keys
				// are under cifs_share instead.
				if (finderParameterValues.containsKey("cifs.name")) {
					addOrReplaceWithNewKey(finderParameterValues,
							"cifs.name",
							"cifs_share.share_name", null);
					logFindChartNodeChange(workflow.getName(), findChart.getName(), findChartNode.getVariable());
				}
				if (finderParameterValues.containsKey("cifs.internal_path")) {
					finderParameterValues.remove("cifs.internal_path");
					logFindChartNodeChange(workflow.getName(), findChart.getName(), findChartNode.getVariable());
				}
				if (finderParameterValues
						.containsKey("cifs.array.ip")) {
					addOrReplaceWithNewKey(finderParameterValues,
							"cifs.array.ip",
							"cifs_share.vfiler.array.ip",
							null);
					logFindChartNodeChange(workflow.getName(), findChart.getName(), findChartNode.getVariable());
				}
				finderParameterValues.put(
						"cifs_share.vfiler.name", "'vfiler0'");
				logFinderNodeParameterAdditionChange(workflow.getName(), findChart.getName(), findChartNode.getVariable(),
						finderParameterByName.get("cifs_share.vfiler.name").getLabel());

			} else if ("IGroup by key".equals(filter.getName())) {
				// Only the array IP moves under vfiler here, plus the added vfiler name. No share
				// attributes are involved.
				if (finderParameterValues.containsKey("array.ip")) {
					addOrReplaceWithNewKey(finderParameterValues, "array.ip",
							"vfiler.array.ip", null);
					logFindChartNodeChange(workflow.getName(), findChart.getName(), findChartNode.getVariable());
				}
				finderParameterValues.put("vfiler.name", "'vfiler0'");
				logFinderNodeParameterAdditionChange(workflow.getName(), findChart.getName(), findChartNode.getVariable(),
						finderParameterByName.get("vfiler.name").getLabel());

			} else if ("LUN Map by key".equals(filter.getName())) {
				// LUN maps refer to the igroup, so the igroup's array IP and vfiler name are
				// updated under the igroup prefix.
				if (finderParameterValues.containsKey("igroup.array.ip")) {
					addOrReplaceWithNewKey(finderParameterValues, "igroup.array.ip",
							"igroup.vfiler.array.ip", null);
					logFindChartNodeChange(workflow.getName(), findChart.getName(), findChartNode.getVariable());
				}
				finderParameterValues.put("igroup.vfiler.name", "'vfiler0'");
				logFinderNodeParameterAdditionChange(workflow.getName(), findChart.getName(), findChartNode.getVariable(),
						finderParameterByName.get("igroup.vfiler.name").getLabel());
			}
		}

	}

	/**
	 * Renames finder return attributes and may add one vfiler-name attribute per finder. That
	 * attribute copies the filter and sorting order of the array-IP attribute it was built from.
	 */
	private void upgradeFinders() {
		for (Finder finder : getUserCreatedFinders()) {
			List<FinderAttribute> returnAttributes = finder.getAttributes();
			FinderAttribute vfilerAttribute = null;

			// Finders with either of these two dictionary UUIDs use bare column names, so the
			// checks below use exact equality. All other finders get substring checks on prefixed
			// names.
			if (finder.getDictionaryEntry().getUuid().equals("1776b80c-6e57-4a9e-84e8-d21080495a8c")
					|| finder.getDictionaryEntry().getUuid().equals("466dd30c-022f-4727-a1d2-d6c6524d5622")
					) {
				for (FinderAttribute attribute : returnAttributes) {
					String columnName = attribute.getColumnName();
					if (columnName.equals("array.ip")) {
						attribute.setColumnName("vfiler.array.ip");
						attribute.setAlias("vfiler.array.ip");
						logFinderAttributeRenameChange(finder.getName(), columnName, "vfiler.array.ip");
						// Only the last attribute created is kept. A finder whose loop matches
						// several array-IP columns still gains a single new attribute.
						vfilerAttribute = new FinderAttribute(attribute.getFilter(), "vfiler.name",
								"vfiler.name", attribute.getSortingOrder());
					}
					// The name-to-share_name rename runs only for the CIFS UUID. The other UUID in
					// this branch gets only the array-IP change.
					if (finder.getDictionaryEntry().getUuid().equals("466dd30c-022f-4727-a1d2-d6c6524d5622")
							&& columnName.equals("name")) {
						attribute.setColumnName("share_name");
						attribute.setAlias("share_name");
						logFinderAttributeRenameChange(finder.getName(), columnName, "share_name");
					}
				}
			} else {
				for (FinderAttribute attribute : returnAttributes) {
					// columnName is taken before any rename. Every check below tests the original
					// name, not a name set by an earlier check in the same iteration.
					String columnName = attribute.getColumnName();
					if (columnName.contains("igroup.array.ip")) {
						String newColumnName = columnName.replace("igroup.array.ip", "igroup.vfiler.array.ip");
						attribute.setColumnName(newColumnName);
						attribute.setAlias(newColumnName);
						logFinderAttributeRenameChange(finder.getName(), columnName, newColumnName);
						vfilerAttribute = new FinderAttribute(attribute.getFilter(), "igroup.vfiler.name",
								"igroup.vfiler.name", attribute.getSortingOrder());
					}
					// Contains, not equals, so prefixed names such as cifs_share.name.x are
					// rewritten too; only the matched part is replaced.
					if (columnName.contains("cifs_share.name")) {
						String newColumnName =
								columnName.replace("cifs_share.name",
										"cifs_share.share_name");
						attribute.setColumnName(newColumnName);
						attribute.setAlias(newColumnName);
						logFinderAttributeRenameChange(finder.getName(), columnName, newColumnName);
					}
					if (columnName.contains("cifs.name")) {
						String newColumnName =
								columnName.replace("cifs.name",
										"cifs.share_name");
						attribute.setColumnName(newColumnName);
						attribute.setAlias(newColumnName);
						logFinderAttributeRenameChange(finder.getName(), columnName, newColumnName);
					}
					if (columnName.contains("cifs_share.array.ip")) {
						String newColumnName =
								columnName.replace("cifs_share.array.ip",
										"cifs_share.vfiler.array.ip");
						attribute.setColumnName(newColumnName);
						attribute.setAlias(newColumnName);
						logFinderAttributeRenameChange(finder.getName(), columnName, newColumnName);
						vfilerAttribute = new FinderAttribute(attribute.getFilter(), "cifs_share.vfiler.name",
								"cifs_share.vfiler.name", attribute.getSortingOrder());
					}
					if (columnName.contains("cifs.array.ip")) {
						String newColumnName =
								columnName.replace("cifs.array.ip",
										"cifs.vfiler.array.ip");
						attribute.setColumnName(newColumnName);
						attribute.setAlias(newColumnName);
						logFinderAttributeRenameChange(finder.getName(), columnName, newColumnName);
						vfilerAttribute = new FinderAttribute(attribute.getFilter(), "cifs.vfiler.name",
								"cifs.vfiler.name", attribute.getSortingOrder());
					}
				}
			}

			// The new attribute is appended only after the loop, so the list is not changed while
			// it is being iterated.
			if (vfilerAttribute != null) {
				returnAttributes.add(vfilerAttribute);
				finder.setAttributes(returnAttributes);
			}
		}
	}

	/**
	 * Renames returned attributes of filters and changes their SQL so the quoted aliases in the
	 * query match. Array-IP columns also gain a constant vfiler name column.
	 */
	private void upgradeFilters() {
		for (Filter filter : getUserCreatedFilters()) {
			Set<String> returnAttributes = filter.getReturnedAttributes();
			// The query is captured before any change, so each log call records the original text.
			String query = filter.getQuery();

			if (filter.getDictionaryEntry().getUuid().equals("1776b80c-6e57-4a9e-84e8-d21080495a8c")) {
				// Example: "... AS 'array.ip'" becomes "... AS 'vfiler.array.ip', 'vfiler0' AS
				// 'vfiler.name'". Only quoted occurrences are replaced.
				if (returnAttributes.contains("array.ip")) {
					returnAttributes.add("vfiler.array.ip");
					returnAttributes.remove("array.ip");

					String result =
							filter.getQuery().replace("'array.ip'",
									"'vfiler.array.ip', 'vfiler0' AS 'vfiler.name'");
					filter.setQuery(result);
					logFilterQueryChange(filter.getName(), query);
				}
			} else if (filter.getDictionaryEntry().getUuid().equals("466dd30c-022f-4727-a1d2-d6c6524d5622")) {
				// Each of these three replacements reads filter.getQuery() again, so the renames
				// chain on one query.
				if (returnAttributes.contains("name")) {
					returnAttributes.add("share_name");
					returnAttributes.remove("name");

					String result =
							filter.getQuery().replace("'name'",
									"'share_name'");
					filter.setQuery(result);
				}
				if (returnAttributes.contains("array.ip")) {
					returnAttributes.add("vfiler.array.ip");
					returnAttributes.remove("array.ip");

					String result =
							filter.getQuery().replace("'array.ip'",
									"'vfiler.array.ip', 'vfiler0' AS 'vfiler.name'");
					filter.setQuery(result);
				}
				if (returnAttributes.contains("internal_path")) {
					returnAttributes.add("actual_path");
					returnAttributes.remove("internal_path");

					String result =
							filter.getQuery().replace("'internal_path'", "'actual_path'");
					filter.setQuery(result);
				}
				// In this branch the log call runs for every CIFS filter, whether or not any of
				// the three renames applied.
				logFilterQueryChange(filter.getName(), query);
			} else {
				// Filters with any other UUID are checked for prefixed igroup and cifs columns.
				// Each rename that applies is logged separately.
				if (returnAttributes.contains("igroup.array.ip")) {
					returnAttributes.add("igroup.vfiler.array.ip");
					returnAttributes.remove("igroup.array.ip");

					String result =
							filter.getQuery().replace("'igroup.array.ip'",
									"'igroup.vfiler.array.ip', 'vfiler0' AS 'igroup.vfiler.name'");
					filter.setQuery(result);
					logFilterQueryChange(filter.getName(), query);
				}
				if (returnAttributes.contains("cifs.array.ip")) {
					returnAttributes.add("cifs.vfiler.array.ip");
					returnAttributes.remove("cifs.array.ip");

					String result =
							filter.getQuery().replace("'cifs.array.ip'",
									"'cifs.vfiler.array.ip', 'vfiler0' AS 'cifs.vfiler.name'");
					filter.setQuery(result);
					logFilterQueryChange(filter.getName(), query);
				}
				if (returnAttributes.contains("cifs.name")) {
					returnAttributes.add("cifs.share_name");
					returnAttributes.remove("cifs.name");

					String result =
							filter.getQuery().replace("'cifs.name'", "'cifs.share_name'");
					filter.setQuery(result);
					logFilterQueryChange(filter.getName(), query);
				}
				if (returnAttributes.contains("cifs.internal_path")) {
					returnAttributes.add("cifs.actual_path");
					returnAttributes.remove("cifs.internal_path");

					String result =
							filter.getQuery().replace("'cifs.internal_path'",
									"'cifs.actual_path'");
					filter.setQuery(result);
					logFilterQueryChange(filter.getName(), query);
				}

			}
		}
	}

	/**
	 * Rewrites CIFS references in the command parameter values of every table row. Null entries in
	 * a row's command list are skipped.
	 */
	private void updateWorkflowTable(TabularWorkflow workflow, Set<String> cifsNodeVariables) {

		for (Row row : workflow.getRows()) {
			for (CommandDetails commandDetails : row.getCommandDetailsList()) {
				if (commandDetails != null) {
					for (CommandParameterValue commandParameterValue : commandDetails.getOtherParameters()) {
						for (String cifsNodeVariable : cifsNodeVariables) {
							// As in the node pass, the value is read again for each variable so
							// rewrites build up. Unlike the node pass, these changes are not
							// logged.
							String newValue = getUpdatedEntryValueForCifs(commandParameterValue.getValue(), cifsNodeVariable);
							if (newValue != null) {
								commandParameterValue.setValue(newValue);
							}
						}
					}
				}
			}
		}

	}

}
