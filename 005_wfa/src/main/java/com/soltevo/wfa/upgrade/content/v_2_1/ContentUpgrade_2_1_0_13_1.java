/*
 * Rewrites stored workflow execution results so that each recorded command step carries a command
 * definition UUID, looked up by the command name recorded on that step. upgrade first builds one
 * name-to-UUID map in the field commandUuidByNameForPre21. It fills the map in two passes: a fixed
 * table of built-in command names, then every definition from commandDao whose certification is
 * not WFA. It then walks every result from workflowMonitoringDao, sets the UUID on each step whose
 * name is a key, and writes every result back. The map is the only state the three steps share, so
 * both fill methods must run before the update, and a later put for the same name wins.
 */
package com.soltevo.wfa.upgrade.content.v_2_1;

import com.soltevo.wfa.command.execution.CommandDao;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.engine.monitoring.model.plan.CommandExecutionArguments;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;

/**
 * Nothing ever clears the map, so entries put by one upgrade call stay in place for later calls on
 * the same instance.
 */
public class ContentUpgrade_2_1_0_13_1 extends AbstractContentUpgrade
{
    /**
     * Supplies the stored execution results and takes them back for saving; only
     * updateWorkflowExecutionResults uses it.
     */
    @EJB
    private WorkflowMonitoringDao workflowMonitoringDao;
    
    /**
     * Used only to list every command definition when custom commands are added to the map.
     */
    @EJB
    private CommandDao commandDao;

    /**
     * The key is a command name exactly as it is stored on an execution step, and the value is the
     * UUID to set. Several names can share one UUID.
     */
    private Map<String, String> commandUuidByNameForPre21 = new HashMap<>();

    /**
     * The order matters: the lookup in updateWorkflowExecutionResults only sees names that were
     * already put into the map.
     */
    @Override
    public void upgrade(Set<BaseEntity> content)
    {
        fillCommandUuidByOldNameMap();
        // Runs after the fixed table, so a custom command with the same name as a built-in entry
        // replaces that entry's UUID.
        fillCustomCommandUuidMap();
        updateWorkflowExecutionResults();
    }
    
    /**
     * Lookups are exact HashMap key matches, so the spelling, case and spacing of each name must
     * match what was recorded. That is why both "Create LUN" and "Create Lun" appear below, each
     * with the same UUID.
     */
    private void fillCommandUuidByOldNameMap(){
        commandUuidByNameForPre21.put("Resize QTree Quota", "f959eba9-56da-4bb0-a7ef-039dd3bbd67e");
        commandUuidByNameForPre21.put("Create VMFS Datastore", "1274a7a1-fc69-442f-a31a-911c762cabc9");
        commandUuidByNameForPre21.put("Create CM Logical Interface", "fb5a0ff9-816f-47d8-a800-ec86103b52d2");
        commandUuidByNameForPre21.put("Bind CM iGroup to Portset", "f4a57e8b-52af-4c22-9e7e-bb33c5f20178");
        commandUuidByNameForPre21.put("Create CM Snapshot Policy", "f53aeeb3-fd3f-456f-b8ac-8ac82e002d9d");
        commandUuidByNameForPre21.put("Remove CIFS Share", "449352e9-7277-45f0-8763-9a73a77f422d");
        commandUuidByNameForPre21.put("Log EMS Entry (C-Mode)", "c639a35a-27a0-4d05-b093-5d29b28891c0");
        commandUuidByNameForPre21.put("Remove Qtree", "c75d9edc-6546-416c-b877-c7d8ff3e5ef2");
        commandUuidByNameForPre21.put("Break VSM", "0b742fe3-9693-4752-aff6-5b9fbc3055f0");
        commandUuidByNameForPre21.put("Unmap CM LUN", "dd0a9f73-6bd8-4d1a-93f6-e8960520ffe5");
        commandUuidByNameForPre21.put("Delegate Vserver Administration", "2337f5cc-5b91-4714-b42f-3c83b57cdd3a");
        commandUuidByNameForPre21.put("Setup iSCSI service", "f8d85f2b-1f57-44b6-958a-1e91455b99f1");
        commandUuidByNameForPre21.put("Setup CIFS Service", "af512285-bccb-4046-b5b6-7b17de93267f");
        commandUuidByNameForPre21.put("Create Snapshot", "5b4414a0-ddae-4f8b-812f-83c13f433076");
        // Two names for one command: a step recorded as either "Create Snapshot" or "Create Volume
        // Snapshot" receives the same UUID.
        commandUuidByNameForPre21.put("Create Volume Snapshot", "5b4414a0-ddae-4f8b-812f-83c13f433076");
        commandUuidByNameForPre21.put("Create CM Igroup", "a2bcf0c3-599f-425c-9b10-eb8fd6950db7");
        commandUuidByNameForPre21.put("Setup CIFS Server", "56186d14-db46-4fc0-9a19-70d5f8e3d8ca");
        commandUuidByNameForPre21.put("Create CM LUN", "e82d25db-9f49-4129-9a3f-2a595d3891d5");
        commandUuidByNameForPre21.put("Create LUN", "d9ca8431-7283-4cbf-ad25-07b2f040c936");
        commandUuidByNameForPre21.put("Create FCP Logical Interface", "dcdd278f-676e-40d1-98b0-ec3618ae9567");
        commandUuidByNameForPre21.put("Create and configure CM Vserver", "f44c0e41-45d6-4e70-87e3-c93102b97c8c");
        commandUuidByNameForPre21.put("Create LUN with SDCLI", "8d867e88-964e-4767-9e77-31f2136987e3");
        commandUuidByNameForPre21.put("Map Lun", "94cda37e-ceca-42d0-8523-8773da097d9c");
        commandUuidByNameForPre21.put("Create Lun and Map legacy", "73cb5e0b-bc2d-4f3d-af4a-33ca16690449");
        commandUuidByNameForPre21.put("Remove CM VSM", "1223614e-f75b-406b-a329-88fdbafae661");
        commandUuidByNameForPre21.put("Increase LUN Size", "18bf1baf-d40b-4da6-a644-4815eda84836");
        commandUuidByNameForPre21.put("Remove igroup", "671b0ed6-3014-4e70-b088-dd6b2a78ab17");
        commandUuidByNameForPre21.put("Refresh Quotas on Volume", "c6c63cd0-7130-418f-b633-d6e6fcf426f4");
        commandUuidByNameForPre21.put("Set CIFS Share ACL", "68212550-8f58-40a8-bc6b-0bb151619503");
        commandUuidByNameForPre21.put("Remove LUN", "d1d456a0-64db-456d-bb75-acf2fe41bbd9");
        commandUuidByNameForPre21.put("Remove Volume from Vfiler", "e6d2e6db-adf6-4186-9d24-4919e7bd66f5");
        // The double space is part of the key. A step recorded as "No-Op Storage" with one space
        // would not match and would keep its current UUID.
        commandUuidByNameForPre21.put("No-Op  Storage", "b8a196d8-e4b7-4ea2-bd47-e091903d0501");
        commandUuidByNameForPre21.put("Remove CM Lun", "6eec9d19-a329-412e-81af-99c0bdd2c337");
        commandUuidByNameForPre21.put("Create CM Export Policy", "49883dd0-d762-404d-9b1f-0133e9ceb6c9");
        commandUuidByNameForPre21.put("Remove SnapVault", "16b81781-294f-4675-a642-30a030b6d610");
        commandUuidByNameForPre21.put("Remove CM igroup", "76eb6e39-5e8d-4427-b675-ba34886b97f6");
        commandUuidByNameForPre21.put("Modify Vserver", "7d37f829-862d-45db-9233-a582dc15a1a3");
        commandUuidByNameForPre21.put("Remove Initiators From IGroup", "d603f776-66fa-4fbc-a26f-069d617618d3");
        commandUuidByNameForPre21.put("Add member to Resource Group", "9e9a784d-559d-4bd0-a9f8-feede06d3304");
        commandUuidByNameForPre21.put("Wait CM Volume Clone Split", "29cc3181-7f8c-4e38-939f-aca2be51d255");
        commandUuidByNameForPre21.put("Add Volume to Vfiler", "1ea190bc-313a-4607-a6a6-4883c89aa3ba");
        commandUuidByNameForPre21.put("No-Op  Cluster-Mode", "e0cc0692-2b7a-4862-9b59-03505f610922");
        commandUuidByNameForPre21.put("Set QTree Options", "f792d3c4-3dae-4ad7-b646-5028426c8827");
        commandUuidByNameForPre21.put("Setup LDAP service", "245c0436-86c7-401f-a507-61be66be0075");
        commandUuidByNameForPre21.put("Clone CM Volume", "0e68901d-88a4-40e0-987d-559ce53cd6e1");
        commandUuidByNameForPre21.put("Create Volume", "4f7267a9-9733-4431-8855-f29b88db1577");
        commandUuidByNameForPre21.put("Create SnapVault", "889aa935-c04f-49b3-a8b5-c3d282881e0d");
        commandUuidByNameForPre21.put("Send Email", "1f3aea0b-bfbb-432b-a38a-8d635b899a4d");
        commandUuidByNameForPre21.put("Wait for VSM", "8717c19c-fb31-489d-9582-26f18cd8f8a8");
        commandUuidByNameForPre21.put("Create Dataset", "0f7c7083-666f-4232-a0f7-40cb3607a62a");
        commandUuidByNameForPre21.put("Clone Volume", "374516a0-6a4f-4ba6-8162-b67f375fd34c");
        commandUuidByNameForPre21.put("Create CM CIFS Share", "4d2a02e5-9484-4a67-8567-c5807615572e");
        commandUuidByNameForPre21.put("Create CM Volume", "88d58de7-b4db-4024-8696-32dd9ff48f0b");
        commandUuidByNameForPre21.put("Create Resize Aggregate", "36f9cf67-9cda-4777-b687-dd8bb0ee00ff");
        commandUuidByNameForPre21.put("Create CIFS Share", "71aee522-55dd-4956-81dd-0aad32f16f43");
        commandUuidByNameForPre21.put("Add Volume to Dataset", "a5b70726-fb8b-4043-bbe9-67e93c3fa3dd");
        commandUuidByNameForPre21.put("Create Export", "56443621-0fbf-454f-bba8-fd97c87bf76d");
        commandUuidByNameForPre21.put("Wait for CM Volume Move", "f50e3471-f97a-4aeb-9f05-87091500651e");
        commandUuidByNameForPre21.put("Add CM CIFS Share ACL", "5ea58f0c-193e-41b5-8f40-aa2e76906343");
        commandUuidByNameForPre21.put("Set LUN Share", "5e64dd93-e388-458c-88b2-49710676d3a6");
        commandUuidByNameForPre21.put("Assign IP to interface", "4bf50d50-9034-4e2d-82bd-02cb372c5a75");
        commandUuidByNameForPre21.put("Setup Deduplication", "bb9a62ce-146f-4432-9192-c881cfe2877e");
        commandUuidByNameForPre21.put("Setup CM Deduplication and Compression", "103d7ba6-c729-47a1-9e9a-0d525cf5395f");
        commandUuidByNameForPre21.put("Create Vfiler legacy", "71398fcb-dc7c-40ab-82a9-f390c64d03b9");
        commandUuidByNameForPre21.put("Create LUN Clone", "891fd80a-48c2-4fe5-8ec6-202b0d1e16dd");
        commandUuidByNameForPre21.put("Create CM Qtree", "4bd7b04b-3823-49a0-97fe-e348298ca0bd");
        commandUuidByNameForPre21.put("Remove Volume", "41908ac5-d6dd-4b98-881e-7eb975651434");
        commandUuidByNameForPre21.put("Move CM Volume", "4b9825c0-887c-44b8-94b4-65f038a01c86");
        commandUuidByNameForPre21.put("Map CM LUN", "77724e87-6745-482b-96c9-8683e633bb8e");
        commandUuidByNameForPre21.put("Remove Export", "cb163195-117c-426b-8285-80ef47f6240b");
        commandUuidByNameForPre21.put("Split Volume Clone", "ee46cfa6-3f17-4824-96fe-767e2a511239");
        commandUuidByNameForPre21.put("Remove CM LIF from portset", "b44d66f5-764d-4475-8260-e69a21046e74");
        commandUuidByNameForPre21.put("Set CIFS Share Multiple ACLs", "5c9a3d66-51f1-4d48-9536-f0ee42ae8e51");
        commandUuidByNameForPre21.put("Create CM Export Rule", "586c3db0-c281-408f-b2c7-442bdadf50d0");
        commandUuidByNameForPre21.put("Migrate CM Logical Interface", "37238418-7d05-4329-b657-c5a729690424");
        commandUuidByNameForPre21.put("Create QTree Perl", "84d1b72e-edb7-4f00-ba9f-34710953d287");
        commandUuidByNameForPre21.put("Add VLAN", "37945581-80e2-436e-888e-46d69398df04");
        commandUuidByNameForPre21.put("Remove Snapshot", "e2b83e4e-3636-4ddd-a428-51f36e3ff10e");
        commandUuidByNameForPre21.put("Create and configure Vfiler", "6f9858b3-63ae-4df7-9156-86b0618537d7");
        commandUuidByNameForPre21.put("Wait for Monitor Refresh", "dd577906-e0b0-4acb-a9b0-90146c4f662d");
        commandUuidByNameForPre21.put("Setup NIS service", "abf14274-5a52-4d20-9c36-6e41161627c2");
        commandUuidByNameForPre21.put("Create VLAN", "311a8e48-afc5-4760-a637-b16ee7601362");
        commandUuidByNameForPre21.put("Update SnapVault", "a60d72a2-cc7e-4f79-a773-3030ad44cbb5");
        commandUuidByNameForPre21.put("Create CM Cluster Peer", "bf4372b4-663e-441e-b103-c25386e55073");
        commandUuidByNameForPre21.put("Create NFS Datastore", "90dd5cea-02b6-472d-88ee-ed373ac8083e");
        commandUuidByNameForPre21.put("Create CM VSM", "dd8d02c1-b8d7-44af-b5a6-de7b7fe96f03");
        commandUuidByNameForPre21.put("Refresh Monitors on Array", "3afbaab4-ea5c-449d-bcb9-9f345c631fdd");
        commandUuidByNameForPre21.put("Create CM Portset", "109eb48a-d52d-4e66-904e-ad2f02a75c49");
        commandUuidByNameForPre21.put("Create VM Snapshot", "7f437a54-0150-4667-a27c-8dd7c2c47a9b");
        commandUuidByNameForPre21.put("Break QSM", "1d5e54f3-8af3-4d22-aa06-b12bcbf43fe6");
        commandUuidByNameForPre21.put("Add CM LIF to Portset", "362badf0-6ae9-42c6-8a4f-043fb0e57a07");
        commandUuidByNameForPre21.put("Add Route To LIF", "d757ea5d-055b-416f-96d1-4819bd8939ef");
        commandUuidByNameForPre21.put("Rename Qtree", "dec94137-3b03-4460-96d5-b2c2c59b8d3a");
        commandUuidByNameForPre21.put("Unmap LUN", "14f37048-cd1f-4b33-afa8-e9195192570b");
        commandUuidByNameForPre21.put("Remove VM Snapshot", "e50fb090-88a3-4eee-be02-1d23d2c23849");
        commandUuidByNameForPre21.put("Set Volume State", "f751fc2d-4e79-4c7a-839c-db69b04c718d");
        commandUuidByNameForPre21.put("Remove CIFS Share ACL", "aed540ec-94db-43a7-81a1-a470a2e4aa8a");
        commandUuidByNameForPre21.put("Resize Volume", "a358e364-67cc-40c4-b574-7e3f238cac58");
        commandUuidByNameForPre21.put("Add Volume To Dataset Via Perl", "21c35ed6-b3e2-4129-97cf-6bc7fb4f53d8");
        commandUuidByNameForPre21.put("Rename Volume", "421f9fd1-9803-44cb-a7d6-6a6dc79ee2e4");
        commandUuidByNameForPre21.put("Stop Dedupe Jobs", "11348083-fa41-4a21-b46b-a81202762a62");
        commandUuidByNameForPre21.put("Create QSM", "6d36f334-5290-4757-8bc0-5a1e7d001213");
        commandUuidByNameForPre21.put("Log EMS Entry (7-Mode)", "2af32620-97cd-4017-acb6-ab2bc139758c");
        commandUuidByNameForPre21.put("Increase CM Lun Size", "5e13a74e-7a06-4b90-a86b-b6359ae5be9c");
        commandUuidByNameForPre21.put("Remove CM Qtree", "0db1ff8c-234f-4df2-becb-72fcbf0ab0ff");
        commandUuidByNameForPre21.put("Mount CM Volume", "72e6f4ef-69e4-42ec-a025-9b3934674cf6");
        commandUuidByNameForPre21.put("Create VIF", "715fa995-a7e2-4448-a3fe-b2a51a9ea161");
        commandUuidByNameForPre21.put("Create VSM", "cfd7222c-c034-422b-8958-ab5a053747f2");
        commandUuidByNameForPre21.put("Update VSM", "b1be2ed9-b3a8-41ef-b4c8-88cc2abfefad");
        commandUuidByNameForPre21.put("Setup NFS service", "69dd8e43-cb5d-4d40-bb6e-29caac767af1");
        commandUuidByNameForPre21.put("Remove CM Volume", "69586ab7-20b0-4d89-9dca-872c5a8e5afd");
        commandUuidByNameForPre21.put("Clone VM", "8a15ae96-cc67-444d-aa9c-8dcc0684df2b");
        commandUuidByNameForPre21.put("Split CM Volume Clone", "0c6238f0-cd19-43a4-91b7-e79baabc5e1e");
        commandUuidByNameForPre21.put("Update Export", "9d856879-8b71-4163-ac11-e8cf8569f8a8");
        commandUuidByNameForPre21.put("Create Resource Group", "286d52d6-d47e-471e-8fe4-26fe9bfb755d");
        commandUuidByNameForPre21.put("Remove CM CIFS Share ACL", "fb78ca63-f10e-44a1-86da-593a32d317c1");
        commandUuidByNameForPre21.put("Create IGroup", "81c19026-f106-4d6f-9789-9e904045c4b3");
        commandUuidByNameForPre21.put("Wait CM VSM Initialization", "b20a9ba5-e1de-43d9-a5b7-819c4e83df06");
        commandUuidByNameForPre21.put("Copy FSID", "d0624729-b11b-4d8a-b6d7-227c71c9a3dc");
        commandUuidByNameForPre21.put("Add Initiators To IGroup", "e2fd0818-ec47-4d9f-a12b-e8adb1128081");
        commandUuidByNameForPre21.put("Remove NFS Datastore", "1be39fce-6482-4808-ad07-e07e4345adb1");
        commandUuidByNameForPre21.put("Setup FCP service", "6683c047-b747-4343-847b-3026f2e51151");
        commandUuidByNameForPre21.put("Create QTree", "bbff54f8-6b60-4a84-857e-4e8a63d33e74");
        commandUuidByNameForPre21.put("Remove vFiler", "4de5fb31-10f9-4827-95f1-d04c0452e4ff");
        commandUuidByNameForPre21.put("Set User Quota", "ab883fbe-8132-47e2-a171-293be3a36778");
        // Same UUID as "Create LUN" above, so the mixed-case spelling also resolves.
        commandUuidByNameForPre21.put("Create Lun", "d9ca8431-7283-4cbf-ad25-07b2f040c936");
        // Same UUID as "Create LUN with SDCLI"; both names lead to one definition.
        commandUuidByNameForPre21.put("Create LUN with local SDCLI", "8d867e88-964e-4767-9e77-31f2136987e3");
    }
    
    /**
     * Adds each definition that is not certified WFA under its current name, so executions of
     * those commands receive that definition's own UUID.
     */
    private void fillCustomCommandUuidMap()
    {
        // Loads all definitions at once. An empty list adds nothing, which leaves the fixed table
        // as the whole map.
        List<CommandDefinition> commandDefinitions = commandDao.getAll();
        for (CommandDefinition commandDefinition : commandDefinitions)
        {
            // This is a reference comparison on the enum constant, so a definition whose
            // certification is null also passes and is added.
            if (commandDefinition.getCertification() != Certification.WFA)
            {
                // HashMap accepts a null name or a null UUID here. A step whose name maps to a
                // null value later has its UUID set to null, because containsKey is still true.
                commandUuidByNameForPre21.put(commandDefinition.getName(), commandDefinition.getUuid());
            }
        }
    }

    /**
     * Replaces a step's UUID only when the step's recorded name is a key in the map; unknown names
     * leave the existing UUID untouched. For example, a step recorded as "Create Lun" receives the
     * UUID mapped for that name, which is the same one as "Create LUN".
     */
    private void updateWorkflowExecutionResults()
    {
        // All results are held in memory in one list before any of them is updated.
        List<WorkflowExecutionResult> workflowExecutionResults = workflowMonitoringDao.getAllWorkflowExecutionResults();
        for (WorkflowExecutionResult workflowExecutionResult : workflowExecutionResults)
        {
            for (CommandExecutionArguments commandExecutionArguments : workflowExecutionResult.getCommandExecutionArguments())
            {
                // The recorded name is the only key used; the step's current UUID plays no part in
                // the lookup.
                String commandOldName = commandExecutionArguments.getCommandDefinitionName();
                // Checking containsKey instead of testing get for null means only listed names are
                // touched, including names mapped to a null value.
                if (commandUuidByNameForPre21.containsKey(commandOldName))
                {
                    commandExecutionArguments.setCommandDefinitionUuid(commandUuidByNameForPre21.get(commandOldName));
                }
            }
            // Every result is written back, even one where no step matched, so there is one update
            // call per result loaded.
            workflowMonitoringDao.updateWorkflowExecutionResult(workflowExecutionResult);
        }
    }

}
