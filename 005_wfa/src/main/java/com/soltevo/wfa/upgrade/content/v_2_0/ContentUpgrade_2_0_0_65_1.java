/*
 * Upgrades user content in three passes that run in a fixed order. First, each user-created policy
 * has keys removed from or added to its value map, depending on its dictionary entry UUID. Second,
 * each user-created command definition has its parameter mapping attributes renamed, such as
 * "qtree" to "qtree.name", and each rename is logged. Third, in every relevant workflow, each
 * define node with one of three dictionary entries gets a new define node built from two of its
 * property values. That new node is placed in a new find chart and linked back through a property
 * on the original node that holds the new node's variable name.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandParameterMapping;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.findchart.DefineNode;
import com.soltevo.wfa.engine.findchart.DefineNodeProperty;
import com.soltevo.wfa.engine.findchart.FindChart;
import com.soltevo.wfa.engine.findchart.FindChartNode;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.model.policies.Policy;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;

/**
 * Upgrades the templates, commands and the workflows of the user defined content. The Following templates are upgraded:
 * 1) Qtree - Adds the attributes "disk_limit_mb", "disk_soft_limit_mb" and "files_limit"
 * 2) Node - Removes the attributes "eligibility" and "asset_tag"
 * 3) Vserver - Adds the attributes "cifs_is_up", "fcp_is_up", "iscsi_is_up", "nfs_is_up" and "max_volumes"
 * 4) Export Rule - Removes the attribute "policy_name"
 * 5) Logical Interface - Removes the attribute "routing_group_name" and adds the attribute "protocols"
 * 6) Lun - Removes the attribute "qtree"
 * 7) Initiator Group - Removes the attribute "portset"
 *
 * The following commands are upgraded:
 * 1) Export Rule Commands - Replaces the old attribute - "policy_name" to the new name, "policy.name"
 * 2) Lun Commands - Replaces the old attribute - "qtree" to the new name "qtree.name"
 * 3) Initiator Group - Replaces the old attribute - "portset" to the new name "portset.name"
 *
 * The following workflows are upgraded:
 * 1) Creates a new portset defineNode from the properties of the initiator group defineNode, adds it in a new
 * find chart "fc_portset" and references its variable from the initiator group defineNode.
 * 2) Creates a new export policy defineNode from the properties of the export rule defineNode, adds it in a new
 * find chart "fc_export_policy" and references its variable from the export rule defineNode.
 * 3) Creates a new qtree defineNode from the properties of the lun defineNode, adds it in a new
 * find chart "fc_qtree" and references its variable from the lun defineNode.
 *
 */
public class ContentUpgrade_2_0_0_65_1 extends AbstractContentUpgrade {
	
	@EJB
	private DictionaryDao dictionaryDao;

	/**
	 * Templates, then commands, then workflows; the passes read disjoint sets of objects, and each
	 * pass finishes before the next begins.
	 */
	@Override
	public void upgrade(Set<BaseEntity> content) {
		
		upgradeTemplates();
		upgradeCommands();
		upgradeWorkflows(content);				
	}
	
	public void upgradeCommands() {
		
		Set<CommandDefinition> commandDefinitions = getUserCreatedCommandDefinitions();
		Set<CommandParameterMapping> commandParameterMappings;
		
		for(CommandDefinition commandDefinition: commandDefinitions) {
			
			commandParameterMappings = commandDefinition.getCommandParameterMappings();
			
			// Every mapping goes through all three checks. Each check requires a different type
			// UUID, so at most one of them can change a given mapping.
			for(CommandParameterMapping commandParameterMapping :commandParameterMappings) {
				
				upgradeExportRuleCommandParameters(commandDefinition,commandParameterMapping);
				upgradeLUNCommandParameters(commandDefinition,commandParameterMapping);
				upgradeIGroupCommandParameters(commandDefinition,commandParameterMapping);
				
			}
		}
	}

	private void upgradeIGroupCommandParameters(
			CommandDefinition commandDefinition,
			CommandParameterMapping commandParameterMapping) {
		
		// A mapping with no type is skipped. A mapping matches only if both its type UUID and its
		// exact attribute "portset" match, so a mapping already renamed to "portset.name" is not
		// renamed again on a later run.
		if(commandParameterMapping.getType() != null 
		 	&& commandParameterMapping.getType().getUuid().equals("9a969a44-ced7-4ff2-8db7-d6968b85f4fb")
		 	&& commandParameterMapping.getAttribute().equals("portset")) {
			commandParameterMapping.setAttribute("portset.name");
			// The log entry names the command definition and the parameter whose mapping changed.
			logCommandParameterMappingChange(commandDefinition.getName(),commandParameterMapping.getParameterName());
		}		
	}

	private void upgradeLUNCommandParameters(
			CommandDefinition commandDefinition,
			CommandParameterMapping commandParameterMapping) {
		
		// The same rename rule applies to a different type UUID, with the attribute "qtree"
		// becoming "qtree.name".
		if(commandParameterMapping.getType() != null 
		 	&& commandParameterMapping.getType().getUuid().equals("52cf0a49-eafa-4175-857c-374af6108fbe")
		 	&& commandParameterMapping.getAttribute().equals("qtree")) {
			commandParameterMapping.setAttribute("qtree.name");
			logCommandParameterMappingChange(commandDefinition.getName(),commandParameterMapping.getParameterName());
		}
	}

	private void upgradeExportRuleCommandParameters(
			CommandDefinition commandDefinition,
			CommandParameterMapping commandParameterMapping) {
		
		// The same rule applies again, here turning "policy_name" into "policy.name" for its own
		// type UUID.
		if(commandParameterMapping.getType() != null 
		 	&& commandParameterMapping.getType().getUuid().equals("3ffbf447-2523-43ff-ba64-f45b8f1e3b36")
		 	&& commandParameterMapping.getAttribute().equals("policy_name")) {
			commandParameterMapping.setAttribute("policy.name"); 			
			logCommandParameterMappingChange(commandDefinition.getName(),commandParameterMapping.getParameterName());
		}
	}

	/**
	 * Scans every node of every find chart in the relevant workflows. Nodes that are not define
	 * nodes are ignored.
	 */
	public void upgradeWorkflows(Set<BaseEntity> content) {
		
		DefineNode defineNode;
		
		for(TabularWorkflow workflow: getRelevantWorkFlows(content)) {
			
			for(FindChart findChart: workflow.getFindCharts()) {
				
				for(FindChartNode node: findChart.getNodes()) {
					if(node instanceof DefineNode) {
						defineNode = (DefineNode) node;
						
						// These are separate ifs rather than else-ifs, but the three UUIDs differ,
						// so a define node triggers at most one upgrade.
						if(defineNode.getDictionaryEntry().getUuid().equals("3ffbf447-2523-43ff-ba64-f45b8f1e3b36")) 
							upgradeExportRuleWorkflows(workflow,defineNode);
						
						if(defineNode.getDictionaryEntry().getUuid().equals("52cf0a49-eafa-4175-857c-374af6108fbe")) 
							upgradeLUNWorkflows(workflow,defineNode);
						
						if(defineNode.getDictionaryEntry().getUuid().equals("9a969a44-ced7-4ff2-8db7-d6968b85f4fb")) 
							upgradeIGroupWorkflows(workflow,defineNode);
						
					}					
				}				
			}			
		}		
	}

	private void upgradeExportRuleWorkflows(TabularWorkflow workflow,
			DefineNode exportRuleDefineNode) {
		
		// Computed once and used both as the new node's variable and as the value of the reference
		// property added at the end, so the two always match.
		String variableName = getVariableName(getDictionaryEntryByUuid("7ff72b2a-2a6f-430b-932d-eb1061233c22"),"export_policy");	
		
		// Builds the properties map by position. The first key UUID receives the first value read
		// from the export rule node, and the second key receives the second value.
		DefineNode exportPolicyNode = createDefineNodeWithPropertiesMap(
  									     getDictionaryEntryByUuid("7ff72b2a-2a6f-430b-932d-eb1061233c22"), 
  									     variableName, 
  									     keyAndValueOrderedListAsMap(
  									    		 Arrays.asList("00fffc9c-3036-495b-840e-06744d64c658","dbd1a713-d0cf-478a-bb93-19b6b82dde48"), 
  									    		 Arrays.asList(getPropertyValueFromDefineNode(exportRuleDefineNode,"a19b0a97-6470-4a19-b39c-a405567d5e67"), 
  									    				 	   getPropertyValueFromDefineNode(exportRuleDefineNode,"94a679ed-4419-4700-bfb4-9cf30a4a531d"))));
		
		// The find chart's name comes from getVariableName with the base "fc_export_policy". The
		// new node is passed in two argument positions, and the other two are null.
		buildAndAddFindChartToWorkflow(workflow, null, 
				              getVariableName(getDictionaryEntryByUuid("7ff72b2a-2a6f-430b-932d-eb1061233c22"), "fc_export_policy"), 
				              exportPolicyNode, null, exportPolicyNode);
		
		// Adds a property to the original node, taken from its own dictionary entry by UUID, whose
		// value is the new node's variable name; this property is the link between the two nodes.
		exportRuleDefineNode.addProperty(new DefineNodeProperty(exportRuleDefineNode.getDictionaryEntry().getDictionaryEntryPropertyByUuid("e2363928-8f16-4a8e-a448-b7215e6ad62e"),variableName));		
	}
	
	private void upgradeIGroupWorkflows(TabularWorkflow workflow,
            DefineNode iGroupDefineNode) {
		
		// Follows the same pattern as the export rule upgrade, with the base variable name
		// "portset".
		String variableName = getVariableName(getDictionaryEntryByUuid("46f0c004-54c3-4816-9094-1b0285f05510"),"portset");
		
		// Two property values of the initiator group node are copied, by position, under the new
		// entry's two key UUIDs.
		DefineNode portSetNode = createDefineNodeWithPropertiesMap(
										getDictionaryEntryByUuid("46f0c004-54c3-4816-9094-1b0285f05510"), 
										variableName, 
										keyAndValueOrderedListAsMap(
												Arrays.asList("c34bd773-eced-48ab-8df9-55923720fd59","c82073af-1bf8-45c0-9cef-052935d9311b"), 
												Arrays.asList(getPropertyValueFromDefineNode(iGroupDefineNode,"ed4a7d32-d7fb-4b96-9507-968d6733c067"), 
														      getPropertyValueFromDefineNode(iGroupDefineNode,"eeafec22-1c86-4f0a-886e-a788ae858c33"))));
		
		buildAndAddFindChartToWorkflow(workflow, null, 
            		  getVariableName(getDictionaryEntryByUuid("46f0c004-54c3-4816-9094-1b0285f05510"), "fc_portset"), 
            		  portSetNode, null, portSetNode);
		
		// Links the original node to the new portset node through the reference property set to
		// variableName.
		iGroupDefineNode.addProperty(new DefineNodeProperty(iGroupDefineNode.getDictionaryEntry().getDictionaryEntryPropertyByUuid("ea768983-da8d-41eb-87f3-43d9250a44bb"),variableName));
	}

	private void upgradeLUNWorkflows(TabularWorkflow workflow,
			DefineNode lunDefineNode) {
		
		// Follows the same pattern again, with the base variable name "qtree" and the chart base
		// "fc_qtree".
		String variableName = getVariableName(getDictionaryEntryByUuid("b519dd5f-e346-4f08-bc8b-60837783a319"),"qtree");
		
		DefineNode qTreeNode =  createDefineNodeWithPropertiesMap(
										getDictionaryEntryByUuid("b519dd5f-e346-4f08-bc8b-60837783a319"), 
										variableName, 
										keyAndValueOrderedListAsMap(
												Arrays.asList("a34b927e-8c48-40bf-8c4a-f563e6f272ae","7cb7276a-db83-4bbb-8c2d-d9885bb0e182"), 
												Arrays.asList(getPropertyValueFromDefineNode(lunDefineNode,"2851f31c-889a-11e1-a135-cd2a6c9fd961"), 
														   	  getPropertyValueFromDefineNode(lunDefineNode,"dcb55727-c68a-40de-9041-a41d48df4ea5"))));
		
		buildAndAddFindChartToWorkflow(workflow, null, 
	              getVariableName(getDictionaryEntryByUuid("b519dd5f-e346-4f08-bc8b-60837783a319"), "fc_qtree"), 
	              qTreeNode, null, qTreeNode);
		
		// The LUN node receives the reference property holding the new qtree node's variable name.
		lunDefineNode.addProperty(new DefineNodeProperty(lunDefineNode.getDictionaryEntry().getDictionaryEntryPropertyByUuid("7da1fb00-2dbc-4c60-b6e2-095c9d9fa801"),variableName));		
	}

	/**
	 * Each user-created policy goes through all seven template methods. Each method checks a
	 * different dictionary entry UUID, so at most one of them changes a given policy.
	 */
	public void upgradeTemplates() {
		
		Set<Policy> policies = getUserCreatedPolicies();		
		
		for(Policy policy: policies) {
			upgradeExportRuleTemplate(policy);
			upgradeLUNTemplate(policy);	
			upgradeIGroupTemplate(policy);
			upgradeQtreeTemplate(policy);
			upgradeVServerTemplate(policy);
			upgradeLogicalInterfaceTemplate(policy);
			upgradeNodeTemplate(policy);
		}
	}

	private void upgradeExportRuleTemplate(Policy policy) {
		if(policy.getDictionaryEntry().getUuid().equals("3ffbf447-2523-43ff-ba64-f45b8f1e3b36")) {
			Map<String,String> attributes = policy.getValues();
			// Removing a key the map does not contain has no effect, so running this again is
			// harmless.
			attributes.remove("policy_name");
		}
	}
	
	private void upgradeNodeTemplate(Policy policy) {

		if (policy.getDictionaryEntry().getUuid()
				.equals("a8437b8f-a5a5-4900-bc3c-e67f5b713057")) {

			Map<String, String> attributes = policy.getValues();

			attributes.remove("eligibility");
			attributes.remove("asset_tag");
		}
	}

	private void upgradeLogicalInterfaceTemplate(Policy policy) {
		if(policy.getDictionaryEntry().getUuid().equals("42774a0a-5c98-4624-90a1-583212e99ff9")) {
			Map<String,String> attributes = policy.getValues();
			attributes.remove("routing_group_name");
			// Passes only the new key, with null for both the old key and the value, so that the
			// template gains a "protocols" entry.
			addOrReplaceWithNewKey(attributes,null, "protocols",null);
		}
		
	}

	private void upgradeLUNTemplate(Policy policy) {
		if(policy.getDictionaryEntry().getUuid().equals("52cf0a49-eafa-4175-857c-374af6108fbe")) {
			Map<String,String> attributes = policy.getValues();
			attributes.remove("qtree");
		}
	}
	
	private void upgradeIGroupTemplate(Policy policy) {
		if(policy.getDictionaryEntry().getUuid().equals("9a969a44-ced7-4ff2-8db7-d6968b85f4fb")) {
			Map<String,String> attributes = policy.getValues();
			attributes.remove("portset");
		}
	}
	
	private void upgradeQtreeTemplate(Policy policy) {
		if(policy.getDictionaryEntry().getUuid().equals("b519dd5f-e346-4f08-bc8b-60837783a319")) {
			Map<String,String> attributes = policy.getValues();
			// Three new keys are added, each with a null old key and a null value.
			addOrReplaceWithNewKey(attributes,null, "disk_limit_mb",null);
			addOrReplaceWithNewKey(attributes,null, "disk_soft_limit_mb",null);
			addOrReplaceWithNewKey(attributes,null, "files_limit",null);
		}
	}
	
	private void upgradeVServerTemplate(Policy policy) {
		if(policy.getDictionaryEntry().getUuid().equals("27bfb32f-baa1-4571-abb5-c644c132ceea")) {
			Map<String,String> attributes = policy.getValues();
			// Five new keys are added in the same way as for the qtree template.
			addOrReplaceWithNewKey(attributes,null, "cifs_is_up",null);
			addOrReplaceWithNewKey(attributes,null, "fcp_is_up",null);
			addOrReplaceWithNewKey(attributes,null, "iscsi_is_up",null);
			addOrReplaceWithNewKey(attributes,null, "nfs_is_up",null);
			addOrReplaceWithNewKey(attributes,null, "max_volumes",null);
		}
	}
}
