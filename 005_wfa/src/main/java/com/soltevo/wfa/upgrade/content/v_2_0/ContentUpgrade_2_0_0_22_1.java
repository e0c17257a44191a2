/*
 * Renames mapped objects of selected commands through a table keyed by command UUID that holds,
 * for each command, old object names and their replacements. upgrade fills that table, then walks
 * every command slot of each relevant workflow row. For a command that has an entry, it rewrites
 * each mapped object whose current name is a key and logs every rename with the workflow name and
 * row index.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.MapUtils;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.CommandMappedObject;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;
import com.seldania.util.MapOfMaps;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Renames the mapped object names of specific commands in all workflows
 */
public class ContentUpgrade_2_0_0_22_1 extends AbstractContentUpgrade {
    /**
     * Instance field mapping command UUID to a map of old object name to new name; it stays empty
     * until initObjectNameChanges runs.
     */
    private MapOfMaps<String, String, String> CMD_OBJECT_NAME_CHANGES = new MapOfMaps<String, String, String>();

    /**
     * Each string passed to MapUtils.asMap is written as old=new, and upgrade reads the resulting
     * map with Map.get on a mapped object's current name, so the left side is what gets matched.
     */
    private void initObjectNameChanges() {
        CMD_OBJECT_NAME_CHANGES.put("4d2a02e5-9484-4a67-8567-c5807615572e", MapUtils.asMap("CM_CifsShare=Cifs_Share"));
        CMD_OBJECT_NAME_CHANGES.put("586c3db0-c281-408f-b2c7-442bdadf50d0", MapUtils.asMap("CM_ExportRule=Export_Rule"));
        CMD_OBJECT_NAME_CHANGES.put("77724e87-6745-482b-96c9-8683e633bb8e", MapUtils.asMap("CM_Lun=Lun"));
        CMD_OBJECT_NAME_CHANGES.put("a2bcf0c3-599f-425c-9b10-eb8fd6950db7", MapUtils.asMap("CM_Igroup=Igroup"));
        CMD_OBJECT_NAME_CHANGES.put("dd8d02c1-b8d7-44af-b5a6-de7b7fe96f03", MapUtils.asMap("CM_VSM=VSM"));
        CMD_OBJECT_NAME_CHANGES.put("e82d25db-9f49-4129-9a3f-2a595d3891d5", MapUtils.asMap("CM_Lun=Lun"));

        // One command can rename several objects; each of its mapped objects is checked against
        // all three keys.
        CMD_OBJECT_NAME_CHANGES.put("f44c0e41-45d6-4e70-87e3-c93102b97c8c", MapUtils.asMap("CM_Vserver=Vserver", "CM_LogicalInterface=Logical_Interface", "CM_Aggregate=Aggregate"));
        CMD_OBJECT_NAME_CHANGES.put("f53aeeb3-fd3f-456f-b8ac-8ac82e002d9d", MapUtils.asMap("CM_SnapshotPolicy=Snapshot_Policy"));

        CMD_OBJECT_NAME_CHANGES.put("71aee522-55dd-4956-81dd-0aad32f16f43", MapUtils.asMap("Cifs=Cifs_Share"));
        CMD_OBJECT_NAME_CHANGES.put("56443621-0fbf-454f-bba8-fd97c87bf76d", MapUtils.asMap("Export=NFS_Export"));
        CMD_OBJECT_NAME_CHANGES.put("aed540ec-94db-43a7-81a1-a470a2e4aa8a", MapUtils.asMap("Cifs=Cifs_Share"));
        CMD_OBJECT_NAME_CHANGES.put("9d856879-8b71-4163-ac11-e8cf8569f8a8", MapUtils.asMap("Export=NFS_Export"));
    }

    @Override
    public void upgrade(Set<BaseEntity> content) {
        // Filling the table at the start of each upgrade call is what gives step 3 anything to
        // find.
        initObjectNameChanges();

        /** 1. For relevant workflows */
        for (TabularWorkflow workflow : getRelevantWorkFlows(content)) {
            /** 2. For each command in the workflow */
            for (int i = 0; i < workflow.getRows().size(); i++) {
                // Index loop so the row number i can be passed to the log below.
                List<CommandDetails> commandDetailsList = workflow.getRows().get(i).getCommandDetailsList();
                for (CommandDetails commandDetails : commandDetailsList) {
                    if (commandDetails == null) {
                        continue;
                    }

                    /** 3. Check if there are any changes required for the command */
                    Map<String, String> oldNameToNewNameMap = CMD_OBJECT_NAME_CHANGES.get(commandDetails.getCommandUuid());
                    // Commands without a table entry are left untouched.
                    if (oldNameToNewNameMap == null) {
                        continue;
                    }

                    /** 4. If so apply them */
                    for (CommandMappedObject commandMappedObject : commandDetails.getCommandMappedObjects()) {
                        String oldObjectName = commandMappedObject.getObjectName();
                        // Objects whose name is not a key get null and keep their name, so only
                        // actual renames are logged.
                        String newObjectName = oldNameToNewNameMap.get(oldObjectName);
                        if (newObjectName != null) {
                            commandMappedObject.setObjectName(newObjectName);
                            logWorkflowObjectNameChange(workflow.getName(), i, commandDetails.getWorkflowCommand()
                                    .getCommandAlias(), oldObjectName, newObjectName);
                        }
                    }
                }
            }
        }
    }
}
