/*
 * Rewrites stored workflow content so that command parameters that used to carry plain names
 * become define nodes grouped into find charts, or mapped objects become parameters. upgrade fills
 * a uuid-keyed cache of dictionary entries from the DAO, then walks every row of each workflow
 * that getRelevantWorkFlows returns and is not certified as samples. For each command it switches
 * on the command uuid and calls one handler. Most handlers read values from the command's other
 * parameters, build a chain of define nodes that point to one another through reference values,
 * attach them as a find chart under a mapped object name, and then remove the parameters they
 * read. A few handlers instead move an existing mapping into other parameters or add a parameter
 * mapping to an existing object. After all workflows, upgradeTemplates adds a "comment" attribute
 * to two dictionary entries.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.common.MapUtils;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.engine.findchart.DefineNode;
import com.soltevo.wfa.engine.findchart.DefineNodeProperty;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.CommandParameterValue;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;

/**
 * Content upgrade step whose behaviour is driven entirely by fixed uuids for commands, parameters,
 * dictionary entries and their attributes; shared helpers come from AbstractContentUpgrade.
 */
public class ContentUpgrade_2_0_0_63_1 extends AbstractContentUpgrade {

	/**
	 * Injected by the EJB container; the shown code reads it only in initDictionaryEntryByUuidMap,
	 * to load every dictionary entry once.
	 */
	@EJB
	private DictionaryDao dictionaryDao;

	/**
	 * Cache filled by initDictionaryEntryByUuidMap and read by every handler that builds define
	 * nodes; a uuid missing from it yields null, and that null is passed on unchanged to
	 * createDefineNodeWithPropertiesMap and getVariableName.
	 */
	private Map<String, DictionaryEntry> dictionaryEntryByUuid = new HashMap<>();

	/**
	 * Must run before any handler, since the handlers only look entries up in the cache and never
	 * query the DAO themselves.
	 */
	private void initDictionaryEntryByUuidMap() {
		for (DictionaryEntry dictionaryEntry : dictionaryDao.getAll()) {
			// Keyed by entry uuid; if two entries share a uuid, HashMap.put keeps the one returned
			// later by getAll.
			dictionaryEntryByUuid.put(dictionaryEntry.getUuid(), dictionaryEntry);
		}
	}

	/**
	 * Order matters here: the cache is filled first, then commands are rewritten workflow by
	 * workflow, and templates are changed last, after every workflow has been handled.
	 */
	@Override
	public void upgrade(Set<BaseEntity> content) {
		// init map of dictionaryEntries
		initDictionaryEntryByUuidMap();

		// upgrade the commands of every non-sample workflow
		for (TabularWorkflow workflow : getRelevantWorkFlows(content)) {
			// Workflows certified as samples are skipped entirely, so none of their commands are
			// changed; the enum constant is compared by identity.
			if (Certification.SAMPLES == workflow.getCertification()) {
				continue;
			}
			// Rows are walked by index and each row's command list in turn, so every command in
			// the workflow is considered once, in row order.
			for (int i = 0; i < workflow.getRows().size(); i++) {
				for (final CommandDetails commandDetails : workflow.getRows().get(i).getCommandDetailsList()) {
					// dispatch by command uuid

					String commandUuid = commandDetails == null ? "" : commandDetails.getCommandUuid();
					// A null entry in the command list is turned into the empty string because a
					// switch on a null String throws NullPointerException; the empty string
					// matches no case, so such entries are passed over.
					switch (commandUuid) {

						// Both command uuids go to the same handler, which tells the two apart by
						// checking the uuid again.
						case "71398fcb-dc7c-40ab-82a9-f390c64d03b9":
						case "6f9858b3-63ae-4df7-9156-86b0618537d7":
							// clean up mapped vfiler
							handleWorkflowsWithCreateVfilerCommands(workflow, commandDetails);
							break;
						// The three array-and-interface cases share one handler and differ only in
						// the two parameter uuids that hold the array name and the interface name
						// for that command.
						case "37945581-80e2-436e-888e-46d69398df04":
							// add array and interface find charts
							handleWorkflowsWithCommandsThatNeedInterfaceAndArray(workflow, commandDetails,
								"e9205f9b-09f0-4dbf-babf-5932189033fb", "3b15bc50-ef8f-4cd4-9639-510cf8f3c56a");
							break;
						case "4bf50d50-9034-4e2d-82bd-02cb372c5a75":
							// add array and interface find charts
							handleWorkflowsWithCommandsThatNeedInterfaceAndArray(workflow, commandDetails,
								"443145cc-bc9f-410c-8820-767194b72f89", "3b955b61-94d0-413d-8e71-e386273bbdc9");
							break;
						case "311a8e48-afc5-4760-a637-b16ee7601362":
							// add array and interface find charts
							handleWorkflowsWithCommandsThatNeedInterfaceAndArray(workflow, commandDetails,
								"399904c2-66ba-4089-bef1-11bdc6acd596", "70d045b6-3645-4ed3-8bf1-fc51b7408951");
							break;
						// Same single-node pattern as the three cases above, but only an array
						// node is built, from the one parameter uuid given here.
						case "715fa995-a7e2-4448-a3fe-b2a51a9ea161":
							// add array find chart
							handleWorkflowsWithCommandsThatNeedArray(workflow, commandDetails,
								"6989d332-d5c5-43de-a3db-727b3e4b93aa");
							break;
						// Builds the Clone and Parent charts only for the sides that are not
						// already mapped.
						case "374516a0-6a4f-4ba6-8162-b67f375fd34c":
							// clean up has command mapped object parent and has command mapped object clone
							handleWorkflowsWithCloneVolumeCommand(workflow, commandDetails);
							break;
						case "1ea190bc-313a-4607-a6a6-4883c89aa3ba":
							// add command mapped object vfiler
							handleWorkflowsWithAddVolumeToVfilerCommand(workflow, commandDetails);
							break;
						// Moves the NFS_Export mapping into other parameters rather than building
						// new nodes.
						case "9d856879-8b71-4163-ac11-e8cf8569f8a8":
							// clean up have mapped NFS_Export
							handleWorkflowsWithUpdateExportCommand(workflow, commandDetails);
							break;
						case "f792d3c4-3dae-4ad7-b646-5028426c8827":
							// clean up have mapped parameter Qtree
							handleWorkflowsWithSetQtreeOptionsCommand(workflow, commandDetails);
							break;
						// Builds an array, aggregate and clone-volume chain and removes the two
						// parameters it reads.
						case "ee46cfa6-3f17-4824-96fe-767e2a511239":
							// add array, aggregate and clone volume find charts
							handleWorkflowsWithSplitVolumeCloneCommand(workflow, commandDetails);
							break;
						case "11348083-fa41-4a21-b46b-a81202762a62":
							// make parameter Volume object
							handleWorkflowsWithStopDedupeJobsCommand(workflow, commandDetails);
							break;
						case "68212550-8f58-40a8-bc6b-0bb151619503":
							// add find charts up to Cifs_Share_Acl
							handleWorkflowsWithSetCifsShareAclCommand(workflow, commandDetails);
							break;
						// Returns early if an NFS_Export object is already mapped, so commands
						// already upgraded are left as they are.
						case "cb163195-117c-426b-8285-80ef47f6240b":
							// clean up have mapped parameter NFS_Export
							handleWorkflowsWithRemoveExportCommand(workflow, commandDetails);
							break;
						// Returns early if a Cifs_Share object is already mapped.
						case "449352e9-7277-45f0-8763-9a73a77f422d":
							// clean up have mapped parameter Cifs_Share
							handleWorkflowsWithRemoveCifsShareCommand(workflow, commandDetails);
							break;
						case "8d867e88-964e-4767-9e77-31f2136987e3":
							// add command mapped object array, volume, qtree, aggregate, lun
							handleWorkflowsWithCreateLUNWithLocalSdcliCommand(workflow, commandDetails);
							break;
						// The plain and cluster create-share commands (this case and the one under
						// Create Cluster Cifs Share) use the same helper with different entry and
						// attribute uuids.
						case "71aee522-55dd-4956-81dd-0aad32f16f43":
							// add parameter mapping to the existing Cifs_Share object
							handleWorkflowsWithCreateCifsShareCommand(workflow, commandDetails);
							break;
						case "8a15ae96-cc67-444d-aa9c-8dcc0684df2b":
							// clean up have command mapped object Parent(virtual_machine) and ha command mapped object Clone
							handleWorkflowsWithCloneVMCommand(workflow, commandDetails);
							break;
						// Three commands share this handler; it picks the parameter uuids for
						// cluster name, datastore name and vCenter address by command uuid.
						case "90dd5cea-02b6-472d-88ee-ed373ac8083e":
						case "1274a7a1-fc69-442f-a31a-911c762cabc9":
						case "1be39fce-6482-4808-ad07-e07e4345adb1":
							// add command mapped object datastore and command mapped object Host
							handleWorkflowsWithNfsVmfsDatastoreCommands(workflow, commandDetails);
							break;
						// Two commands share this handler; it picks the VM-name and vCenter
						// parameter uuids by command uuid.
						case "e50fb090-88a3-4eee-be02-1d23d2c23849":
						case "7f437a54-0150-4667-a27c-8dd7c2c47a9b":
							// add Virtual_Machine find chart with its host
							handleWorkflowsWithVMSnapshotCommands(workflow, commandDetails);
							break;
						case "4d2a02e5-9484-4a67-8567-c5807615572e":
							// add parameter mapping to the existing Cifs_Share object
							handleWorkflowsWithCreateClusterCifsShareCommand(workflow, commandDetails);
							break;
						case "f44c0e41-45d6-4e70-87e3-c93102b97c8c":
							// clean up mapped Vserver and root volume
							handleWorkflowsWithCreateVserverCommand(workflow, commandDetails);
							break;
					}
				}
			}
		}

		// add attributes to templates
		upgradeTemplates();
	}

	/**
	 * Fixes the dictionary entry, its name attribute, the object name "Array" and the variable
	 * prefix "array"; only the uuid of the parameter that holds the array name varies per command.
	 */
	private void handleWorkflowsWithCommandsThatNeedArray(TabularWorkflow workflow, CommandDetails commandDetails, String arrayParameterUUID) {
		addSingleDefineNodeFindChartToWorkflow("b5bb532a-5c0b-4574-86e4-4aace343a653",
				workflow, commandDetails, "f4a46e7d-3d60-44ff-a13e-c0dea78fe246", "Array", "array", arrayParameterUUID);
	}

	/**
	 * Builds the array node first because the interface node stores a reference to it; the find
	 * chart then lists the nodes in that same order, dependency before dependent.
	 */
	private void handleWorkflowsWithCommandsThatNeedInterfaceAndArray(TabularWorkflow workflow, CommandDetails commandDetails,
			String arrayParameterUUID, String interfaceNameParameterUuid) {
		// add find charts for the array and for its interface
		DefineNode arrayDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("b5bb532a-5c0b-4574-86e4-4aace343a653"),
			getVariableName(dictionaryEntryByUuid.get("b5bb532a-5c0b-4574-86e4-4aace343a653"), "array"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("f4a46e7d-3d60-44ff-a13e-c0dea78fe246"),
					Arrays.asList(getOtherParameterValueByUuid(commandDetails, arrayParameterUUID))));
		// The interface node gets two properties, paired by position with the two attribute uuids:
		// a reference to the array node, then the interface name read from the command.
		DefineNode interfaceDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("fbf30bd5-8e7a-4af9-bd36-ccee8f3259af"),
			getVariableName(dictionaryEntryByUuid.get("fbf30bd5-8e7a-4af9-bd36-ccee8f3259af"), "interface"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("2c8c07e6-b3f1-482e-9ead-092cd5b860dc", "61731734-47c7-42ae-a59c-7c87fdbb550c"),
					Arrays.asList(getDefineNodeReferenceValue(arrayDefineNode), getOtherParameterValueByUuid(commandDetails, interfaceNameParameterUuid))));

		// The chart's variable name is derived from the interface entry with prefix
		// "fc_interface", its result node is the interface node, and it is exposed to the command
		// as the mapped object "Interface".
		buildAndAddFindChartToWorkflow(workflow, commandDetails,
			getVariableName(dictionaryEntryByUuid.get("fbf30bd5-8e7a-4af9-bd36-ccee8f3259af"), "fc_interface"),
			interfaceDefineNode, "Interface", arrayDefineNode, interfaceDefineNode);
	}

	/**
	 * Each string given to MapUtils.asMap pairs two uuids joined by '='; the pair sets differ per
	 * create-vfiler variant, and the uuid starting 705c9822 maps to a different right-hand uuid in
	 * each variant.
	 */
	private void handleWorkflowsWithCreateVfilerCommands(TabularWorkflow workflow, CommandDetails commandDetails) {
		// if the vfiler template (Create vfiler) has vfiler mapped object, exchange it accordingly
		if (commandDetails.getCommandUuid().equals("71398fcb-dc7c-40ab-82a9-f390c64d03b9")) {
			removeMappingAndAddToOtherParameters(workflow,
					commandDetails, "Vfiler",
					MapUtils.asMap(

							"705c9822-76a8-436a-a68e-57d2d3ea9991=5e3e1bd1-ec85-46fd-8183-eaa40c46428c",
							"51bac9ae-141a-4c65-a351-b8b59faefb1b=5e3e1bd1-ec85-46fd-8183-eaa40c46428c"
					));
		} else {
			removeMappingAndAddToOtherParameters(workflow,
				commandDetails, "Vfiler",
				MapUtils.asMap(
					"f9480917-aed7-4d67-8ff6-e7c3444e392e=7c6c33d3-740d-46d2-8ac0-375f17bc16d8",
					"705c9822-76a8-436a-a68e-57d2d3ea9991=62a71a33-64c4-43da-9eab-8a70f2cb41d1"
				));
		}
	}

	/**
	 * Same single-node helper as for the array, here building a vfiler node from one parameter
	 * under the object name "Vfiler" with prefix "vfiler".
	 */
	private void handleWorkflowsWithAddVolumeToVfilerCommand(TabularWorkflow workflow, CommandDetails commandDetails) {
		addSingleDefineNodeFindChartToWorkflow("610cace9-4eef-4f4c-9164-c8513dbd27cc",
				workflow, commandDetails, "6106f8ec-ffa8-4182-8237-7297720f6412", "Vfiler", "vfiler", "3d1aab07-84c5-4422-b338-dc3ed4945448");
	}

	/**
	 * Three uuid pairs are passed, one per value that moves from the NFS_Export object into the
	 * command's other parameters.
	 */
	private void handleWorkflowsWithUpdateExportCommand(TabularWorkflow workflow, CommandDetails commandDetails) {
		// change the parameter to find chart NFS_Export and map them to other parameters that appears in the findchart
		removeMappingAndAddToOtherParameters(workflow,
			commandDetails, "NFS_Export",
			MapUtils.asMap(
				"fbe885f7-e4b0-4dea-9e0f-61d95f884665=45cc4e17-bfae-4214-a28b-235c09fbe8a0",
				"c5100a13-b020-41af-8962-59bc55dd2c38=8ea30919-19c4-4ec5-a84e-6a6b43b15900",
				"d185d88d-9e3d-4985-89a6-742e339b4609=c1b421d5-32da-4e2f-a268-5d4f60d85abc"
			));
	}

	/**
	 * Two uuid pairs are passed for the Qtree object, so two values are carried over into other
	 * parameters.
	 */
	private void handleWorkflowsWithSetQtreeOptionsCommand(TabularWorkflow workflow, CommandDetails commandDetails) {
		//change the parameter from find chart Qtree and map them to other parameters that appears in the findchart
		removeMappingAndAddToOtherParameters(workflow,
			commandDetails, "Qtree",
			MapUtils.asMap(
				"f95db2b7-8884-4306-876d-28aa0fc23876=6d1a1b43-e85b-4411-8a4a-fe5c5cba26b4",
				"e1e63ae2-c94b-4156-8966-04b3dea0fac2=3a0f6166-c4cc-4bf6-9980-dd57267a4b01"
			));
	}

	private void handleWorkflowsWithSplitVolumeCloneCommand(TabularWorkflow workflow, CommandDetails commandDetails) {
		// Chain built in dependency order: the array node takes its name from a parameter, the
		// aggregate node holds only a reference to the array, and the clone-volume node holds a
		// name plus a reference to the aggregate.
		DefineNode arrayDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("b5bb532a-5c0b-4574-86e4-4aace343a653"),
			getVariableName(dictionaryEntryByUuid.get("b5bb532a-5c0b-4574-86e4-4aace343a653"), "array"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("f4a46e7d-3d60-44ff-a13e-c0dea78fe246"),
					Arrays.asList(getOtherParameterValueByUuid(commandDetails, "c63306c6-e1ac-462a-8842-4a26a30f505d"))));
		DefineNode aggregateDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("3e82510b-0048-4e75-a589-b6e407f894ff"),
			getVariableName(dictionaryEntryByUuid.get("3e82510b-0048-4e75-a589-b6e407f894ff"), "aggregate"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("86ee9656-d893-4c88-984f-ba0abce21220"),
					Arrays.asList(getDefineNodeReferenceValue(arrayDefineNode))));
		// The two values line up by position with the two attribute uuids: the clone name
		// parameter first, then the aggregate reference.
		DefineNode cloneVolDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026"),
			getVariableName(dictionaryEntryByUuid.get("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026"), "cloneVol"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("94332847-0566-4496-9231-75f4cc5a71b6", "206e39de-f916-4ea1-8a6b-b35b167ba7e4"),
					Arrays.asList(getOtherParameterValueByUuid(commandDetails, "48978eda-49c3-4e55-a736-7c9c5536ed2d"), getDefineNodeReferenceValue(aggregateDefineNode))));

		// All three nodes go into one chart under "CloneVolume", with the clone-volume node as its
		// result.
		buildAndAddFindChartToWorkflow(workflow, commandDetails,
			getVariableName(dictionaryEntryByUuid.get("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026"), "fc_clone"),
			cloneVolDefineNode, "CloneVolume", arrayDefineNode, aggregateDefineNode, cloneVolDefineNode);
		// Runs after every value has been read, so the removed parameters are the same two that
		// fed the array and clone-volume nodes.
		removeOtherParameters(commandDetails, "c63306c6-e1ac-462a-8842-4a26a30f505d", "48978eda-49c3-4e55-a736-7c9c5536ed2d");
	}

	/**
	 * Each of the two charts is built only when its object name has no mapping yet, so rerunning
	 * on an already-upgraded command adds nothing.
	 */
	private void handleWorkflowsWithCloneVolumeCommand(TabularWorkflow workflow, CommandDetails commandDetails) {
		// command has two variables "cloneVol", "parentVol" from Volume, the mapping is to two attributes where one is the parent
		// first do Clone
		if (commandDetails.getCommandMappedObjectByObjectName("Clone") == null) {
			// The array and aggregate nodes here exist only to anchor the clone chain; the parent
			// chart below does not use them.
			DefineNode arrayDefineNode = createDefineNodeWithPropertiesMap(
					dictionaryEntryByUuid.get("b5bb532a-5c0b-4574-86e4-4aace343a653"),
					getVariableName(dictionaryEntryByUuid.get("b5bb532a-5c0b-4574-86e4-4aace343a653"), "array"),
					keyAndValueOrderedListAsMap(
							Arrays.asList("f4a46e7d-3d60-44ff-a13e-c0dea78fe246"),
							Arrays.asList(getOtherParameterValueByUuid(commandDetails, "2835323c-3313-437f-a32f-a1389f852ced"))));
			DefineNode aggregateDefineNode = createDefineNodeWithPropertiesMap(
					dictionaryEntryByUuid.get("3e82510b-0048-4e75-a589-b6e407f894ff"),
					getVariableName(dictionaryEntryByUuid.get("3e82510b-0048-4e75-a589-b6e407f894ff"), "aggregate"),
					keyAndValueOrderedListAsMap(
							Arrays.asList("86ee9656-d893-4c88-984f-ba0abce21220"),
							Arrays.asList(getDefineNodeReferenceValue(arrayDefineNode))));
			// Three properties line up with three values: clone name, a second value read from
			// another parameter, and the aggregate reference.
			DefineNode cloneVolDefineNode = createDefineNodeWithPropertiesMap(
					dictionaryEntryByUuid.get("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026"),
					getVariableName(dictionaryEntryByUuid.get("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026"), "cloneVol"),
					keyAndValueOrderedListAsMap(
							Arrays.asList("94332847-0566-4496-9231-75f4cc5a71b6", "d27a777f-7073-49b8-8cc8-3f3f1cf37032", "206e39de-f916-4ea1-8a6b-b35b167ba7e4"),
							Arrays.asList(getOtherParameterValueByUuid(commandDetails, "26d46283-24cb-4030-a214-8a3f75dc4950"),
									getOtherParameterValueByUuid(commandDetails, "716eb799-3461-4e4e-904d-d6caf25654ef"),
									getDefineNodeReferenceValue(aggregateDefineNode))));
			buildAndAddFindChartToWorkflow(workflow, commandDetails,
					getVariableName(dictionaryEntryByUuid.get("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026"), "fc_clone"),
					cloneVolDefineNode, "Clone", arrayDefineNode, aggregateDefineNode, cloneVolDefineNode);
		}

		// then do Parent
		if (commandDetails.getCommandMappedObjectByObjectName("Parent") == null) {
			// The parent volume node has a single name property and no array or aggregate chain,
			// so its chart holds just this one node.
			DefineNode parentVolDefineNode = createDefineNodeWithPropertiesMap(
				dictionaryEntryByUuid.get("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026"),
				getVariableName(dictionaryEntryByUuid.get("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026"), "parentVol"),
				keyAndValueOrderedListAsMap(
						Arrays.asList("94332847-0566-4496-9231-75f4cc5a71b6"),
						Arrays.asList(getOtherParameterValueByUuid(commandDetails, "161151f9-17d5-488e-961a-798c2ece60ed"))));
			buildAndAddFindChartToWorkflow(workflow, commandDetails,
				getVariableName(dictionaryEntryByUuid.get("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026"), "fc_parent"),
				parentVolDefineNode, "Parent", parentVolDefineNode);
		}
		// Runs whether or not either chart was built, so all four parameters are removed even when
		// Clone and Parent were already mapped.
		removeOtherParameters(commandDetails, "2835323c-3313-437f-a32f-a1389f852ced", "26d46283-24cb-4030-a214-8a3f75dc4950", "161151f9-17d5-488e-961a-798c2ece60ed", "716eb799-3461-4e4e-904d-d6caf25654ef");
	}

	/**
	 * Builds the longest chain in this class: array, aggregate, volume, vfiler, cifs_share,
	 * cifs_share_acl. Each node is created after the nodes it references.
	 */
	private void handleWorkflowsWithSetCifsShareAclCommand(TabularWorkflow workflow, CommandDetails commandDetails) {
		DefineNode arrayDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("b5bb532a-5c0b-4574-86e4-4aace343a653"),
			getVariableName(dictionaryEntryByUuid.get("b5bb532a-5c0b-4574-86e4-4aace343a653"), "array"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("f4a46e7d-3d60-44ff-a13e-c0dea78fe246"),
					Arrays.asList(getOtherParameterValueByUuid(commandDetails, "78c9aa32-5bbb-452f-a150-48dbb4d4eb6c"))));
		DefineNode aggregateDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("3e82510b-0048-4e75-a589-b6e407f894ff"),
			getVariableName(dictionaryEntryByUuid.get("3e82510b-0048-4e75-a589-b6e407f894ff"), "aggregate"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("86ee9656-d893-4c88-984f-ba0abce21220"),
					Arrays.asList(getDefineNodeReferenceValue(arrayDefineNode))));
		// The volume node's only property is the aggregate reference; no volume name is read from
		// the command for it.
		DefineNode volumeDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026"),
			getVariableName(dictionaryEntryByUuid.get("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026"), "volume"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("206e39de-f916-4ea1-8a6b-b35b167ba7e4"),
					Arrays.asList(getDefineNodeReferenceValue(aggregateDefineNode))));
		// The vfiler node does not reference the array chain; it is tied in only through the
		// cifs_share node, which references both volume and vfiler.
		DefineNode vfilerDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("610cace9-4eef-4f4c-9164-c8513dbd27cc"),
			getVariableName(dictionaryEntryByUuid.get("610cace9-4eef-4f4c-9164-c8513dbd27cc"), "vfiler"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("6106f8ec-ffa8-4182-8237-7297720f6412"),
					Arrays.asList(getOtherParameterValueByUuid(commandDetails, "353f6f5e-1a31-4e3d-b8e3-4f5b2730d4f7"))));

		DefineNode cifsShareDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("466dd30c-022f-4727-a1d2-d6c6524d5622"),
			getVariableName(dictionaryEntryByUuid.get("466dd30c-022f-4727-a1d2-d6c6524d5622"), "cifs_share"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("6e638ab5-1863-4e0e-beb5-33f30c400e82", "a928429a-0375-4427-909d-d55841ad1f81", "1675ddcf-e135-4659-b9fa-a215b8038f0b"),
					Arrays.asList(getOtherParameterValueByUuid(commandDetails, "94b52a70-8b12-4cd2-ab9c-30d48c4800ae"), getDefineNodeReferenceValue(volumeDefineNode), getDefineNodeReferenceValue(vfilerDefineNode))));

		// The ACL node pairs three attributes with a parameter value, the cifs_share reference and
		// a second parameter value, in that order.
		DefineNode cifsShareAclDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("24303a52-268d-45fa-b357-2a98f46b81df"),
			getVariableName(dictionaryEntryByUuid.get("24303a52-268d-45fa-b357-2a98f46b81df"), "cifs_share_acl"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("05de3b5b-25bd-445a-aca5-32615964cc26", "af1a258b-b97d-4ea5-90f2-33fd56c0b866", "34ab27d9-2aec-42b5-86b8-a460d9652c45"),
					Arrays.asList(getOtherParameterValueByUuid(commandDetails, "ce507735-8a0a-479a-8ab3-1a5ab73aba61"), getDefineNodeReferenceValue(cifsShareDefineNode), getOtherParameterValueByUuid(commandDetails, "35a82a1d-fed6-4616-9e75-063b5b58413e"))));

		// The node list passed here follows creation order, so every node appears after any node
		// it references.
		buildAndAddFindChartToWorkflow(workflow, commandDetails,
			getVariableName(dictionaryEntryByUuid.get("24303a52-268d-45fa-b357-2a98f46b81df"), "fc_cifs_share_acl"),
			cifsShareAclDefineNode, "Cifs_Share_Acl", arrayDefineNode, aggregateDefineNode, volumeDefineNode, vfilerDefineNode, cifsShareDefineNode , cifsShareAclDefineNode);

		// Removes the five parameters whose values were copied into the array, vfiler, cifs_share
		// and ACL nodes.
		removeOtherParameters(commandDetails,
			"ce507735-8a0a-479a-8ab3-1a5ab73aba61", "78c9aa32-5bbb-452f-a150-48dbb4d4eb6c", "94b52a70-8b12-4cd2-ab9c-30d48c4800ae", "35a82a1d-fed6-4616-9e75-063b5b58413e", "353f6f5e-1a31-4e3d-b8e3-4f5b2730d4f7");
	}

	/**
	 * Produces two separate charts, "Array" and "Volume", instead of one chain; the volume node
	 * still refers to the array node through a reference value.
	 */
	private void handleWorkflowsWithStopDedupeJobsCommand(TabularWorkflow workflow, CommandDetails commandDetails) {
		DefineNode arrayDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("b5bb532a-5c0b-4574-86e4-4aace343a653"),
			getVariableName(dictionaryEntryByUuid.get("b5bb532a-5c0b-4574-86e4-4aace343a653"), "array"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("f4a46e7d-3d60-44ff-a13e-c0dea78fe246"),
					Arrays.asList(getOtherParameterValueByUuid(commandDetails, "1951bad2-910d-4f47-be28-7199b98dd77b"))));
		// the find chart appears twice, one with name vol and the other with fc_vol
		DefineNode volDefineNode = createDefineNodeWithPropertiesMap(
				dictionaryEntryByUuid.get("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026"),
				getVariableName(dictionaryEntryByUuid.get("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026"), "vol"),
				keyAndValueOrderedListAsMap(
						Arrays.asList("94332847-0566-4496-9231-75f4cc5a71b6", "42ad52ad-ccc6-4ddd-a6d9-addc1d2e891b"),
						Arrays.asList(getOtherParameterValueByUuid(commandDetails, "89dd5696-09d1-47c5-b7c9-e5d1fa94573b"), getDefineNodeReferenceValue(arrayDefineNode))));

		// The array chart is added first; the volume chart added next contains only the volume
		// node, whose reference points to the node in this earlier chart.
		buildAndAddFindChartToWorkflow(workflow, commandDetails,
			getVariableName(dictionaryEntryByUuid.get("b5bb532a-5c0b-4574-86e4-4aace343a653"), "fc_array"),
			arrayDefineNode, "Array", arrayDefineNode);
		buildAndAddFindChartToWorkflow(workflow, commandDetails,
			getVariableName(dictionaryEntryByUuid.get("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026"), "fc_vol"),
			volDefineNode, "Volume", volDefineNode);

		// The two removed parameters are the volume name and the array name read above.
		removeOtherParameters(commandDetails, "89dd5696-09d1-47c5-b7c9-e5d1fa94573b", "1951bad2-910d-4f47-be28-7199b98dd77b");
	}

/**
 * The array node is always built; the vfiler parameter then decides whether a vfiler node joins
 * the chain.
 */
private void handleWorkflowsWithRemoveExportCommand(TabularWorkflow workflow, CommandDetails commandDetails) {
	if (commandDetails.getCommandMappedObjectByObjectName("NFS_Export") != null) {
		// already mapped, nothing to do
		return;
	}
	// if its not, add new objects accordingly
	DefineNode arrayDefineNode = createDefineNodeWithPropertiesMap(
		dictionaryEntryByUuid.get("b5bb532a-5c0b-4574-86e4-4aace343a653"),
		getVariableName(dictionaryEntryByUuid.get("b5bb532a-5c0b-4574-86e4-4aace343a653"), "array"),
		keyAndValueOrderedListAsMap(
				Arrays.asList("f4a46e7d-3d60-44ff-a13e-c0dea78fe246"),
				Arrays.asList(getOtherParameterValueByUuid(commandDetails, "632258e3-bfb7-4548-82b6-479f9fe3cb64"))));
	// check if new vfiler object needs to be added
	String vfilerName = getOtherParameterValueByUuid(commandDetails, "3fe9d4d9-d58a-4a7e-a10f-7cacc5fb6ac0");
	// A null or empty vfiler name selects the shorter chain: the export node gets three
	// properties, and the chart holds only array and nfs_export.
	if (vfilerName == null || vfilerName.isEmpty()) {
		DefineNode nfsExportDefineNode = createDefineNodeWithPropertiesMap(
				dictionaryEntryByUuid.get("87c6a370-d8b7-4c5f-b1a1-8b088b77280d"),
				getVariableName(dictionaryEntryByUuid.get("87c6a370-d8b7-4c5f-b1a1-8b088b77280d"), "nfs_export"),
				keyAndValueOrderedListAsMap(
						Arrays.asList("e79bd2ba-5e16-48dc-ba33-37acdbc8bae9", "b2041d98-0d97-4614-b1a6-4b0b5821c3ac", "e907f83b-783f-4c31-88b8-f531928e6837"),
						Arrays.asList(getOtherParameterValueByUuid(commandDetails, "337dbf8f-35eb-4ae5-a057-0565b6929b99"), getOtherParameterValueByUuid(commandDetails, "b08825e7-e360-4d9d-86a2-8b06b2b6b10d"), getDefineNodeReferenceValue(arrayDefineNode))));

		buildAndAddFindChartToWorkflow(workflow, commandDetails,
				getVariableName(dictionaryEntryByUuid.get("87c6a370-d8b7-4c5f-b1a1-8b088b77280d"), "fc_nfs_export"),
				nfsExportDefineNode, "NFS_Export", arrayDefineNode, nfsExportDefineNode);
	} else {
		// With a vfiler name, such as "vf1", a vfiler node is built from it and the export node
		// gains a fourth property that references it.
		DefineNode vfilerDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("610cace9-4eef-4f4c-9164-c8513dbd27cc"),
			getVariableName(dictionaryEntryByUuid.get("610cace9-4eef-4f4c-9164-c8513dbd27cc"), "vfiler"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("6106f8ec-ffa8-4182-8237-7297720f6412"),
					Arrays.asList(vfilerName)));
		DefineNode nfsExportDefineNode = createDefineNodeWithPropertiesMap(
				dictionaryEntryByUuid.get("87c6a370-d8b7-4c5f-b1a1-8b088b77280d"),
				getVariableName(dictionaryEntryByUuid.get("87c6a370-d8b7-4c5f-b1a1-8b088b77280d"), "nfs_export"),
				keyAndValueOrderedListAsMap(
						Arrays.asList("e79bd2ba-5e16-48dc-ba33-37acdbc8bae9", "b2041d98-0d97-4614-b1a6-4b0b5821c3ac", "e907f83b-783f-4c31-88b8-f531928e6837", "e04541ef-98a2-489f-8011-fe45074b940b"),
						Arrays.asList(getOtherParameterValueByUuid(commandDetails, "337dbf8f-35eb-4ae5-a057-0565b6929b99"), getOtherParameterValueByUuid(commandDetails, "b08825e7-e360-4d9d-86a2-8b06b2b6b10d"), getDefineNodeReferenceValue(arrayDefineNode), getDefineNodeReferenceValue(vfilerDefineNode))));
		// Node order array, vfiler, nfs_export matches the creation order, with each node listed
		// after the nodes it points to.
		buildAndAddFindChartToWorkflow(workflow, commandDetails,
				getVariableName(dictionaryEntryByUuid.get("87c6a370-d8b7-4c5f-b1a1-8b088b77280d"), "fc_nfs_export"),
				nfsExportDefineNode, "NFS_Export", arrayDefineNode, vfilerDefineNode, nfsExportDefineNode);
	}

	// Runs on both branches and includes the vfiler parameter, so that parameter is removed even
	// when it was empty and no vfiler node was built.
	removeOtherParameters(commandDetails, "337dbf8f-35eb-4ae5-a057-0565b6929b99", "632258e3-bfb7-4548-82b6-479f9fe3cb64", "b08825e7-e360-4d9d-86a2-8b06b2b6b10d", "3fe9d4d9-d58a-4a7e-a10f-7cacc5fb6ac0");
}

	/**
	 * Same chain shape as the Cifs_Share part of the ACL handler; only the parameter uuids differ
	 * and an extra fourth share property is filled.
	 */
	private void handleWorkflowsWithRemoveCifsShareCommand(TabularWorkflow workflow, CommandDetails commandDetails) {
		if (commandDetails.getCommandMappedObjectByObjectName("Cifs_Share") != null) {
			// already mapped, nothing to do
			return;
		}
		// if its not, add new objects accordingly
		DefineNode arrayDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("b5bb532a-5c0b-4574-86e4-4aace343a653"),
			getVariableName(dictionaryEntryByUuid.get("b5bb532a-5c0b-4574-86e4-4aace343a653"), "array"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("f4a46e7d-3d60-44ff-a13e-c0dea78fe246"),
					Arrays.asList(getOtherParameterValueByUuid(commandDetails, "aeefd64e-ce43-4c61-ae55-5ea78e4faf37"))));
		DefineNode aggregateDefineNode = createDefineNodeWithPropertiesMap(
				dictionaryEntryByUuid.get("3e82510b-0048-4e75-a589-b6e407f894ff"),
				getVariableName(dictionaryEntryByUuid.get("3e82510b-0048-4e75-a589-b6e407f894ff"), "aggregate"),
				keyAndValueOrderedListAsMap(
						Arrays.asList("86ee9656-d893-4c88-984f-ba0abce21220"),
						Arrays.asList(getDefineNodeReferenceValue(arrayDefineNode))));
		DefineNode volumeDefineNode = createDefineNodeWithPropertiesMap(
				dictionaryEntryByUuid.get("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026"),
				getVariableName(dictionaryEntryByUuid.get("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026"), "volume"),
				keyAndValueOrderedListAsMap(
						Arrays.asList("206e39de-f916-4ea1-8a6b-b35b167ba7e4"),
						Arrays.asList(getDefineNodeReferenceValue(aggregateDefineNode))));
		DefineNode vfilerDefineNode = createDefineNodeWithPropertiesMap(
				dictionaryEntryByUuid.get("610cace9-4eef-4f4c-9164-c8513dbd27cc"),
				getVariableName(dictionaryEntryByUuid.get("610cace9-4eef-4f4c-9164-c8513dbd27cc"), "vfiler"),
				keyAndValueOrderedListAsMap(
						Arrays.asList("6106f8ec-ffa8-4182-8237-7297720f6412"),
						Arrays.asList(getOtherParameterValueByUuid(commandDetails, "8c3eb00b-75ff-403f-9c39-fcc6667c672c"))));
		// Four share attributes are paired by position with: share name, volume reference, vfiler
		// reference, and one more value read from the command.
		DefineNode cifsShareDefineNode = createDefineNodeWithPropertiesMap(
				dictionaryEntryByUuid.get("466dd30c-022f-4727-a1d2-d6c6524d5622"),
				getVariableName(dictionaryEntryByUuid.get("466dd30c-022f-4727-a1d2-d6c6524d5622"), "cifs_share"),
				keyAndValueOrderedListAsMap(
						Arrays.asList("6e638ab5-1863-4e0e-beb5-33f30c400e82", "a928429a-0375-4427-909d-d55841ad1f81", "1675ddcf-e135-4659-b9fa-a215b8038f0b", "07f08e30-d507-44d8-b451-4f6cbe4751e9"),
						Arrays.asList(getOtherParameterValueByUuid(commandDetails, "8721b0c9-9479-47e6-887d-8637198381bb"),  getDefineNodeReferenceValue(volumeDefineNode), getDefineNodeReferenceValue(vfilerDefineNode), getOtherParameterValueByUuid(commandDetails, "69d3d471-ed1d-43db-b0fd-31568d909bca"))));

		// The chart is exposed as "Cifs_Share"; its presence is what the early return above checks
		// on the next run.
		buildAndAddFindChartToWorkflow(workflow, commandDetails,
				getVariableName(dictionaryEntryByUuid.get("466dd30c-022f-4727-a1d2-d6c6524d5622"), "fc_cifs_share"),
				cifsShareDefineNode, "Cifs_Share", arrayDefineNode, aggregateDefineNode, volumeDefineNode, vfilerDefineNode, cifsShareDefineNode);

		removeOtherParameters(commandDetails, "69d3d471-ed1d-43db-b0fd-31568d909bca", "aeefd64e-ce43-4c61-ae55-5ea78e4faf37", "8c3eb00b-75ff-403f-9c39-fcc6667c672c", "8721b0c9-9479-47e6-887d-8637198381bb");
	}

	/**
	 * Builds array, aggregate, volume, qtree and LUN nodes; the qtree node stands alone with one
	 * name property, and the LUN node joins the volume and qtree branches.
	 */
	private void handleWorkflowsWithCreateLUNWithLocalSdcliCommand(TabularWorkflow workflow, CommandDetails commandDetails) {
		DefineNode arrayDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("b5bb532a-5c0b-4574-86e4-4aace343a653"),
			getVariableName(dictionaryEntryByUuid.get("b5bb532a-5c0b-4574-86e4-4aace343a653"), "array"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("f4a46e7d-3d60-44ff-a13e-c0dea78fe246"),
					Arrays.asList(getOtherParameterValueByUuid(commandDetails, "64f78d59-ca9f-479f-9521-cde6e4f5815f"))));

		DefineNode aggregateDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("3e82510b-0048-4e75-a589-b6e407f894ff"),
			getVariableName(dictionaryEntryByUuid.get("3e82510b-0048-4e75-a589-b6e407f894ff"), "aggregate"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("86ee9656-d893-4c88-984f-ba0abce21220"),
					Arrays.asList(getDefineNodeReferenceValue(arrayDefineNode))));

		DefineNode volDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026"),
			getVariableName(dictionaryEntryByUuid.get("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026"), "vol"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("94332847-0566-4496-9231-75f4cc5a71b6", "206e39de-f916-4ea1-8a6b-b35b167ba7e4"),
					Arrays.asList(getOtherParameterValueByUuid(commandDetails, "845684eb-55a0-48ad-a5eb-975b5a0530dc"), getDefineNodeReferenceValue(aggregateDefineNode))));

		DefineNode qtreeDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("72aac535-b38c-40b3-a4f5-848243200abb"),
			getVariableName(dictionaryEntryByUuid.get("72aac535-b38c-40b3-a4f5-848243200abb"), "qtree"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("44b22ef0-fcb4-4068-9a9a-708220b7366c"),
					Arrays.asList(getOtherParameterValueByUuid(commandDetails, "611d2d88-f020-4cbd-ab1e-972ac49a86bf"))));

		// Four LUN attributes are paired with a parameter value, the volume reference, the qtree
		// reference and a second parameter value, in that order.
		DefineNode lunDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("e818e9c2-3fc4-4b33-8a6c-a303e95809b1"),
			getVariableName(dictionaryEntryByUuid.get("e818e9c2-3fc4-4b33-8a6c-a303e95809b1"), "lun"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("37265586-71fb-4a9e-a6c2-5344ad3f9cf7", "6f97be8f-a96e-455a-84e3-0981f011cd05", "8a0b28a0-8b85-4ef4-ac53-e62dc6c7eed3", "66ecc277-5a8c-4abf-9b2a-bdf12af6dfa6"),
					Arrays.asList(getOtherParameterValueByUuid(commandDetails, "230ae6f2-9b1e-4922-835c-529cf726122d"), getDefineNodeReferenceValue(volDefineNode), getDefineNodeReferenceValue(qtreeDefineNode), getOtherParameterValueByUuid(commandDetails, "126d01fe-60e0-4b0e-a6b6-aa588875604d"))));

		// Five nodes go into one chart named "LUN", with the LUN node as result and the nodes
		// listed before anything that references them.
		buildAndAddFindChartToWorkflow(workflow, commandDetails,
			getVariableName(dictionaryEntryByUuid.get("e818e9c2-3fc4-4b33-8a6c-a303e95809b1"), "fc_lun"),
			lunDefineNode, "LUN", arrayDefineNode, aggregateDefineNode, volDefineNode, qtreeDefineNode, lunDefineNode);
		// Removes the five parameters read above: volume name, array name, qtree name and the two
		// LUN values.
		removeOtherParameters(commandDetails, "845684eb-55a0-48ad-a5eb-975b5a0530dc", "64f78d59-ca9f-479f-9521-cde6e4f5815f", "611d2d88-f020-4cbd-ab1e-972ac49a86bf", "230ae6f2-9b1e-4922-835c-529cf726122d", "126d01fe-60e0-4b0e-a6b6-aa588875604d");

	}

	/**
	 * The first uuid is the same dictionary entry that upgradeTemplates extends with a "comment"
	 * attribute.
	 */
	private void handleWorkflowsWithCreateCifsShareCommand(TabularWorkflow workflow, CommandDetails commandDetails) {
		addParameterMappingToExistingObject(workflow, commandDetails, "Cifs_Share",
			"466dd30c-022f-4727-a1d2-d6c6524d5622", "45db4820-29f7-481f-a8c1-8d1e6e53b150",
			"f36e90d8-b35e-411f-995a-8baa9478172a");
	}

	/**
	 * Unlike the clone-volume handler, this one does not check for existing Clone or Parent
	 * mappings, so both charts are added every time it runs.
	 */
	private void handleWorkflowsWithCloneVMCommand(TabularWorkflow workflow, CommandDetails commandDetails) {
		DefineNode parentVmDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("8e19622c-8c5d-4234-8419-05e2e2307476"),
			getVariableName(dictionaryEntryByUuid.get("8e19622c-8c5d-4234-8419-05e2e2307476"), "parentVm"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("ccc53b30-75ab-40a4-a607-3da72fe96331"),
					Arrays.asList(getOtherParameterValueByUuid(commandDetails, "627bcbce-1e62-4a0d-a14a-3e19eb939443"))));
		// The host node pairs two attributes with two separate parameter values and references no
		// other node.
		DefineNode vcHostDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("f2954edb-fec6-4500-8ad7-2d35f6ae9923"),
			getVariableName(dictionaryEntryByUuid.get("f2954edb-fec6-4500-8ad7-2d35f6ae9923"), "host"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("29a8b92f-cb1c-4a4c-801f-ab32814f7569", "2af7583d-7305-4074-a2b7-ebf4c8ef4b1b"),
					Arrays.asList(getOtherParameterValueByUuid(commandDetails, "eadafd96-6880-4f3f-a5f4-895819681505"), getOtherParameterValueByUuid(commandDetails, "9fa878dd-956a-4780-9680-8fd5006a1832"))));
		DefineNode cloneDatastoreDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("48887e31-2678-4566-a5bd-24700be0eda9"),
			getVariableName(dictionaryEntryByUuid.get("48887e31-2678-4566-a5bd-24700be0eda9"), "datastore"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("970f7b32-ef32-4284-a800-38b6e4ee668b"),
					Arrays.asList(getOtherParameterValueByUuid(commandDetails, "13f73db4-7def-4cf4-890d-1bc3fc982d67"))));
		// The clone VM node references the datastore and host nodes, which is why those two are
		// created first.
		DefineNode cloneVmDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("8e19622c-8c5d-4234-8419-05e2e2307476"),
			getVariableName(dictionaryEntryByUuid.get("8e19622c-8c5d-4234-8419-05e2e2307476"), "cloneVm"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("ccc53b30-75ab-40a4-a607-3da72fe96331", "c54ef384-a8cb-478e-8186-5179d3b3e1bd", "d1335fe1-6aba-43de-bdc4-80702690cca3"),
					Arrays.asList(getOtherParameterValueByUuid(commandDetails, "0a7b05a0-8b0a-4378-80de-e033991fa7a5"), getDefineNodeReferenceValue(cloneDatastoreDefineNode), getDefineNodeReferenceValue(vcHostDefineNode))));

		// The clone chart holds host, datastore and clone VM and is added before the single-node
		// parent chart.
		buildAndAddFindChartToWorkflow(workflow, commandDetails,
			getVariableName(dictionaryEntryByUuid.get("8e19622c-8c5d-4234-8419-05e2e2307476"), "fc_clone_vm"),
			cloneVmDefineNode, "Clone", vcHostDefineNode, cloneDatastoreDefineNode, cloneVmDefineNode);
		buildAndAddFindChartToWorkflow(workflow, commandDetails,
			getVariableName(dictionaryEntryByUuid.get("8e19622c-8c5d-4234-8419-05e2e2307476"), "fc_parent_vm"),
			parentVmDefineNode, "Parent", parentVmDefineNode);
		// Five parameters are removed, covering parent name, clone name, the two host values and
		// the datastore name.
		removeOtherParameters(commandDetails, "627bcbce-1e62-4a0d-a14a-3e19eb939443", "0a7b05a0-8b0a-4378-80de-e033991fa7a5", "eadafd96-6880-4f3f-a5f4-895819681505", "9fa878dd-956a-4780-9680-8fd5006a1832", "13f73db4-7def-4cf4-890d-1bc3fc982d67");
	}

	/**
	 * The three locals are set by the switch and used in every step below, including the final
	 * removal.
	 */
	private void handleWorkflowsWithNfsVmfsDatastoreCommands(TabularWorkflow workflow, CommandDetails commandDetails) {
		String clusterNameParameterUuid;
		String datastoreNameParameterUuid;
		String viCenterIpParameterUuid;
		// the parameter uuids differ per command
		switch (commandDetails.getCommandUuid()) {
			case "90dd5cea-02b6-472d-88ee-ed373ac8083e":
				clusterNameParameterUuid = "924be238-8f69-4a34-95d2-b8ecb597ad06";
				datastoreNameParameterUuid = "d4eb23d7-da4d-4918-9f61-3d7b60adfd04";
				viCenterIpParameterUuid = "46f0f21d-d55b-4e42-ac9e-eda3c135bc86";
				break;
			case "1274a7a1-fc69-442f-a31a-911c762cabc9":
				clusterNameParameterUuid = "c3d0c8e9-fb2e-4162-8286-c66aa86d7ffd";
				datastoreNameParameterUuid = "f829716f-e403-4512-a515-4fe64020abc6";
				viCenterIpParameterUuid = "6974001b-df61-4f68-89d5-00d8d739478f";
				break;
			case "1be39fce-6482-4808-ad07-e07e4345adb1":
				clusterNameParameterUuid = "1448079e-77f6-4340-acce-4d996c9537c8";
				datastoreNameParameterUuid = "60b0219d-e10b-41cc-80ea-326b5c874f8b";
				viCenterIpParameterUuid = "4ee1e827-8e4c-47e4-ad14-de508eab30d4";
				break;
			// Needed for Java's definite-assignment rules; upgrade only dispatches the three uuids
			// above, so this branch returns without changes.
			default:
				return;
		}
		// The host node takes cluster name and vCenter address from the command-specific
		// parameters chosen above.
		DefineNode vcHostDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("f2954edb-fec6-4500-8ad7-2d35f6ae9923"),
			getVariableName(dictionaryEntryByUuid.get("f2954edb-fec6-4500-8ad7-2d35f6ae9923"), "host"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("6c64c626-a69e-4641-bcc4-6f4ad18273e4", "2af7583d-7305-4074-a2b7-ebf4c8ef4b1b"),
					Arrays.asList(getOtherParameterValueByUuid(commandDetails, clusterNameParameterUuid), getOtherParameterValueByUuid(commandDetails, viCenterIpParameterUuid))));
		DefineNode datastoreDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("48887e31-2678-4566-a5bd-24700be0eda9"),
			getVariableName(dictionaryEntryByUuid.get("48887e31-2678-4566-a5bd-24700be0eda9"), "datastore"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("970f7b32-ef32-4284-a800-38b6e4ee668b"),
					Arrays.asList(getOtherParameterValueByUuid(commandDetails, datastoreNameParameterUuid))));

		// The host node is mapped on the command directly as "Host", in addition to being listed
		// in the DataStore chart built next.
		addCommandMappedObject(commandDetails, "f2954edb-fec6-4500-8ad7-2d35f6ae9923", vcHostDefineNode.getVariable(), "Host");
		// The chart holds host then datastore and is exposed as "DataStore".
		buildAndAddFindChartToWorkflow(workflow, commandDetails,
			getVariableName(dictionaryEntryByUuid.get("48887e31-2678-4566-a5bd-24700be0eda9"), "fc_datastore"),
			datastoreDefineNode, "DataStore", vcHostDefineNode, datastoreDefineNode);
		removeOtherParameters(commandDetails, clusterNameParameterUuid, datastoreNameParameterUuid, viCenterIpParameterUuid);
	}

	/**
	 * Builds a host node from the vCenter parameter and a VM node that references it, then removes
	 * both parameters.
	 */
	private void handleWorkflowsWithVMSnapshotCommands(TabularWorkflow workflow, CommandDetails commandDetails) {
		String vmNameParameterUuid;
		String viCenterParameterUuid;
		// the parameter uuids differ per command
		switch (commandDetails.getCommandUuid()) {
			case "7f437a54-0150-4667-a27c-8dd7c2c47a9b":
				vmNameParameterUuid = "c0b208a3-168f-4142-84e2-e7ae4f3c0f35";
				viCenterParameterUuid = "5b16b25c-baec-4298-9be8-6244b25a28d0";
				break;
			case "e50fb090-88a3-4eee-be02-1d23d2c23849":
				vmNameParameterUuid = "0aca8926-edc8-4ec4-bd1f-e6dc32710442";
				viCenterParameterUuid = "faeff482-f9e6-44e5-8b30-947b11966e4c";
				break;
			// Keeps both locals definitely assigned; not reached from upgrade, which passes only
			// the two uuids above.
			default:
				return;
		}
		// Here the host node has only the vCenter property, unlike the datastore handler, which
		// also sets a cluster name.
		DefineNode vcHostDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("f2954edb-fec6-4500-8ad7-2d35f6ae9923"),
			getVariableName(dictionaryEntryByUuid.get("f2954edb-fec6-4500-8ad7-2d35f6ae9923"), "host"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("2af7583d-7305-4074-a2b7-ebf4c8ef4b1b"),
					Arrays.asList(getOtherParameterValueByUuid(commandDetails, viCenterParameterUuid))));
		DefineNode vmDefineNode = createDefineNodeWithPropertiesMap(
			dictionaryEntryByUuid.get("8e19622c-8c5d-4234-8419-05e2e2307476"),
			getVariableName(dictionaryEntryByUuid.get("8e19622c-8c5d-4234-8419-05e2e2307476"), "virtual_machine"),
			keyAndValueOrderedListAsMap(
					Arrays.asList("ccc53b30-75ab-40a4-a607-3da72fe96331", "d1335fe1-6aba-43de-bdc4-80702690cca3"),
					Arrays.asList(getOtherParameterValueByUuid(commandDetails, vmNameParameterUuid), getDefineNodeReferenceValue(vcHostDefineNode))));

		buildAndAddFindChartToWorkflow(workflow, commandDetails,
			getVariableName(dictionaryEntryByUuid.get("8e19622c-8c5d-4234-8419-05e2e2307476"), "fc_virtual_machine"),
			vmDefineNode, "Virtual_Machine", vcHostDefineNode, vmDefineNode);
		removeOtherParameters(commandDetails, vmNameParameterUuid, viCenterParameterUuid);
	}

	/**
	 * Same helper as the plain create-share command but with the cluster share entry, which
	 * upgradeTemplates also extends.
	 */
	private void handleWorkflowsWithCreateClusterCifsShareCommand(TabularWorkflow workflow, CommandDetails commandDetails) {
		addParameterMappingToExistingObject(workflow, commandDetails, "Cifs_Share",
			"5b03d3d7-667f-423c-bbb9-a71fd41ff661", "55d20ad2-65a8-44c9-a37a-2cfd3b6c1039",
			"e736c8a1-1515-4b5a-9272-0d443570fc9a");
	}

	private void handleWorkflowsWithCreateVserverCommand(TabularWorkflow workflow, CommandDetails commandDetails) {
		// Moves the Vserver mapping's single uuid pair into parameters before the root-volume step
		// below.
		removeMappingAndAddToOtherParameters(workflow,
			commandDetails, "Vserver",
			MapUtils.asMap(
				"c3539535-11bb-4d24-8b2b-987e93f4b7fe=4b8eb17c-ba5a-48b0-aed0-aea468440aab"
			));
		// Each step from here on can find nothing; any miss skips straight to the final check that
		// the parameter exists.
		String vserverVariableName = commandDetails.getCommandMappedObjectByObjectName("Vserver") != null
				? commandDetails.getCommandMappedObjectByObjectName("Vserver").getVariableName() : null;
		if (vserverVariableName != null) {
			DefineNode vserverDefineNode = getDefineNodeByVariableName(workflow, vserverVariableName);
			if (vserverDefineNode != null) {
				Map<String, DefineNodeProperty> defineNodePropertyMap = getDefineNodePropertiesByUuidAsMap(vserverDefineNode);
				// The Vserver node's property with this uuid holds a variable name, and that name
				// is used to find the root volume's define node in the same workflow.
				DefineNodeProperty rootVolDefineNodeProperty = defineNodePropertyMap.get("b18a352d-03c9-4f77-9a7e-6aff8fca077c");
				if (rootVolDefineNodeProperty != null) {
					String rootVolValue = rootVolDefineNodeProperty.getValue();
					if (rootVolValue != null) {
						DefineNode rootVolDefineNode = getDefineNodeByVariableName(workflow, rootVolValue);
						if (rootVolDefineNode != null) {
							// Copies one property of the root volume node into the command
							// parameter with uuid a0634959, the same uuid the fallback below
							// checks.
							removeMappingAndAddToOtherParameter(getDefineNodePropertiesByUuidAsMap(rootVolDefineNode),
									"0589dd69-6f72-4986-b703-72acdb7b7ccd", commandDetails,
									"a0634959-dfbc-4e8a-b56c-0a91d710160c");
						}
					}
				}
			}
		}
		// make sure the parameter exists, with an empty value if nothing was mapped
		if (commandDetails.getOtherParameterByUuid("a0634959-dfbc-4e8a-b56c-0a91d710160c") == null) {
			// The definition is taken from the command definition of this workflow command, so the
			// added value is tied to the same parameter uuid.
			ParameterDefinition parameterDefinition = commandDetails.getWorkflowCommand().getCommandDefinition()
					.getParameterByUuid("a0634959-dfbc-4e8a-b56c-0a91d710160c");
			CommandParameterValue commandParameterValue = new CommandParameterValue();
			commandParameterValue.setParameterDefinition(parameterDefinition);
			commandParameterValue.setValue("");
			// Appended to other parameters, so later reads by uuid find this entry.
			commandDetails.getOtherParameters().add(commandParameterValue);
		}
	}

	/**
	 * Protected, so a subclass can change which templates gain attributes; each call names a
	 * dictionary entry uuid and the attribute name.
	 */
	protected void upgradeTemplates() {
		addAttributesToTemplates("466dd30c-022f-4727-a1d2-d6c6524d5622","comment");
		addAttributesToTemplates("5b03d3d7-667f-423c-bbb9-a71fd41ff661","comment");
	}

	/**
	 * Create and add define node of that represent dictionaryEntry with a find chart
	 *  by using given parameter from relevant command
	 */
	private void addSingleDefineNodeFindChartToWorkflow(
		String dictionaryEntryUuid,
		TabularWorkflow workflow,
		CommandDetails commandDetails,
		String dictionaryEntryAttributeUuid,
		String newObjectName,
		String defineNodeVariablePrefix,
		String parameterUUID) {

		// Entry may be null if the uuid is missing from the cache; the parameter may be absent, in
		// which case the node property value becomes null.
		DictionaryEntry dictionaryEntry = dictionaryEntryByUuid.get(dictionaryEntryUuid);
		CommandParameterValue parameterValue = commandDetails.getOtherParameterByUuid(parameterUUID);
		DefineNode newObjectDefineNode = createDefineNodeWithPropertiesMap(dictionaryEntry,
			getVariableName(dictionaryEntry, defineNodeVariablePrefix),
			keyAndValueOrderedListAsMap(
				Arrays.asList(dictionaryEntryAttributeUuid),
				Arrays.asList(parameterValue == null ? null : parameterValue.getValue())));
		// The chart name uses the prefix with "fc_" in front, for example "array" becomes
		// "fc_array", and the chart contains the one new node.
		buildAndAddFindChartToWorkflow(workflow, commandDetails,
			getVariableName(dictionaryEntry, "fc_" + defineNodeVariablePrefix),
			newObjectDefineNode, newObjectName, newObjectDefineNode);
		// Runs after the value has been copied into the node, so the parameter is removed only
		// once it has been read.
		removeOtherParameters(commandDetails, parameterUUID);
	}
}
