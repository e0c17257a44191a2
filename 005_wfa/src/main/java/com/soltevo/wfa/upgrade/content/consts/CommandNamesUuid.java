/*
 * Holds UUID-format string constants named after commands and declares no methods, so other code
 * uses it only by reading these fields, either qualified by the interface name or unqualified
 * after implementing it. Names come in a plain STORAGE form and a CM_STORAGE form, and some also
 * in a PERL-suffixed form. Wherever two such forms of a name exist their values differ, so each
 * name stands for its own entry.
 */
package com.soltevo.wfa.upgrade.content.consts;

/**
 * Command Names and their UUIDs.
 */

public interface CommandNamesUuid {

    /**
     * An interface field is public, static and final whether or not these modifiers are written,
     * so they add nothing here and cannot be weakened. Each value is 36 characters, five
     * hexadecimal groups of 8, 4, 4, 4 and 12 joined by hyphens; keep that layout when adding a
     * constant.
     */
    public static final String CMD_STORAGE_CREATE_LUN_UUID                                     = "d9ca8431-7283-4cbf-ad25-07b2f040c936";
    /**
     * This PERL-suffixed qtree constant and CMD_STORAGE_CREATE_QTREE_UUID hold different strings,
     * so a value equal to one is never equal to the other.
     */
    public static final String CMD_STORAGE_CREATE_QTREE_PERL_UUID                              = "84d1b72e-edb7-4f00-ba9f-34710953d287";
    public static final String CMD_STORAGE_CREATE_IGROUP_UUID                                  = "81c19026-f106-4d6f-9789-9e904045c4b3";
    public static final String CMD_STORAGE_MAP_LUN_UUID                                        = "94cda37e-ceca-42d0-8523-8773da097d9c";
    public static final String CMD_STORAGE_REMOVE_VOLUME_FROM_VFILER_UUID                      = "e6d2e6db-adf6-4186-9d24-4919e7bd66f5";
    /**
     * A static final String set from a literal is a constant expression, so javac copies the text
     * into each class that names it; after editing a value, those classes must be rebuilt or they
     * keep the old text.
     */
    public static final String CMD_STORAGE_CREATE_VOLUME_UUID                                  = "4f7267a9-9733-4431-8855-f29b88db1577";
    public static final String CMD_STORAGE_ADD_VOLUME_TO_VFILER_UUID                           = "1ea190bc-313a-4607-a6a6-4883c89aa3ba";
    public static final String CMD_STORAGE_CREATE_CIFS_SHARE_UUID                              = "71aee522-55dd-4956-81dd-0aad32f16f43";

    /**
     * This CM_STORAGE create-LUN value differs from CMD_STORAGE_CREATE_LUN_UUID, and the same
     * holds for the other names present in both forms, such as the map, unmap and remove LUN,
     * igroup, qtree, clone, rename, resize and remove volume pairs.
     */
    public static final String CMD_CM_STORAGE_CREATE_LUN_UUID                                  = "e82d25db-9f49-4129-9a3f-2a595d3891d5";
    public static final String CMD_STORAGE_CLONE_VOLUME_UUID                                   = "374516a0-6a4f-4ba6-8162-b67f375fd34c";

    /**
     * Has its own value, separate from both the create-LUN and the map-LUN constants, even though
     * its name covers both steps.
     */
    public static final String CMD_STORAGE_CREATE_LUN_AND_MAP_LEGACY_UUID                      = "73cb5e0b-bc2d-4f3d-af4a-33ca16690449";
    public static final String CMD_CM_STORAGE_CREATE_IGROUP_UUID                               = "a2bcf0c3-599f-425c-9b10-eb8fd6950db7";
    public static final String CMD_STORAGE_REMOVE_VOLUME_UUID                                  = "41908ac5-d6dd-4b98-881e-7eb975651434";
    public static final String CMD_STORAGE_CREATE_EXPORT_UUID                                  = "56443621-0fbf-454f-bba8-fd97c87bf76d";
    public static final String CMD_STORAGE_REMOVE_EXPORT_UUID                                  = "cb163195-117c-426b-8285-80ef47f6240b";
    public static final String CMD_CM_STORAGE_CREATE_SNAPMIRROR_UUID                           = "dd8d02c1-b8d7-44af-b5a6-de7b7fe96f03";

    public static final String CMD_CM_STORAGE_CREATE_VOLUME_UUID                               = "88d58de7-b4db-4024-8696-32dd9ff48f0b";
    /**
     * Set by reference rather than by its own literal, so it always equals
     * CMD_CM_STORAGE_CREATE_VOLUME_UUID and editing that literal changes both names. No other
     * value in this interface repeats another, so these are the only two names that cannot be told
     * apart by value.
     */
    public static final String CMD_CM_STORAGE_CREATE_VOLUME_SNAPSHOT_POLICY_NULL_UUID          = CMD_CM_STORAGE_CREATE_VOLUME_UUID;
    public static final String CMD_STORAGE_CREATE_AND_CONFIGURE_VFILER_UUID                    = "6f9858b3-63ae-4df7-9156-86b0618537d7";
    public static final String CMD_CM_STORAGE_MAP_LUN_UUID                                     = "77724e87-6745-482b-96c9-8683e633bb8e";


    public static final String CMD_STORAGE_RESIZE_VOLUME_UUID                              = "a358e364-67cc-40c4-b574-7e3f238cac58";
    public static final String CMD_STORAGE_REMOVE_CIFS_SHARE_UUID                          = "449352e9-7277-45f0-8763-9a73a77f422d";
    public static final String CMD_CM_STORAGE_CREATE_AND_CONFIGURE_VSERVER_UUID            = "f44c0e41-45d6-4e70-87e3-c93102b97c8c";
    public static final String CMD_STORAGE_CREATE_QTREE_UUID                               = "bbff54f8-6b60-4a84-857e-4e8a63d33e74";
    /**
     * Declaration order has no effect, since nothing here reads the fields in sequence; this CM
     * remove-LUN constant pairs with CMD_STORAGE_REMOVE_LUN_UUID, which is declared further down.
     */
    public static final String CMD_CM_STORAGE_REMOVE_LUN_UUID                              = "6eec9d19-a329-412e-81af-99c0bdd2c337";
    public static final String CMD_CM_STORAGE_REMOVE_VOLUME_UUID                           = "69586ab7-20b0-4d89-9dca-872c5a8e5afd";
    public static final String CMD_STORAGE_RENAME_VOLUME_UUID                              = "421f9fd1-9803-44cb-a7d6-6a6dc79ee2e4";
    public static final String CMD_STORAGE_RESIZE_QTREE_QUOTA_UUID                         = "f959eba9-56da-4bb0-a7ef-039dd3bbd67e";
    public static final String CMD_STORAGE_SET_USER_QUOTA_UUID                             = "ab883fbe-8132-47e2-a171-293be3a36778";
    public static final String CMD_CM_STORAGE_CREATE_PORTSET_UUID                          = "109eb48a-d52d-4e66-904e-ad2f02a75c49";
    public static final String CMD_CM_STORAGE_CREATE_LOGICAL_INTERFACE_UUID                = "fb5a0ff9-816f-47d8-a800-ec86103b52d2";
    public static final String CMD_STORAGE_CREATE_LUN_CLONE_UUID                           = "891fd80a-48c2-4fe5-8ec6-202b0d1e16dd";
    public static final String CMD_CM_STORAGE_CREATE_QTREE_UUID                            = "4bd7b04b-3823-49a0-97fe-e348298ca0bd";
    public static final String CMD_CM_STORAGE_MIGRATE_LOGICAL_INTERFACE_UUID               = "37238418-7d05-4329-b657-c5a729690424";
    public static final String CMD_STORAGE_REMOVE_LUN_UUID                                 = "d1d456a0-64db-456d-bb75-acf2fe41bbd9";
    public static final String CMD_CM_STORAGE_REMOVE_LOGICAL_INTERFACE_UUID                = "81fc0c38-3d11-4485-b523-ce0af623b2e9";
    public static final String CMD_CM_STORAGE_SETUP_FCP_SERVICE_UUID                       = "6683c047-b747-4343-847b-3026f2e51151";
    public static final String CMD_CM_STORAGE_SETUP_ISCSI_SERVICE_UUID                     = "f8d85f2b-1f57-44b6-958a-1e91455b99f1";
    public static final String CMD_CM_STORAGE_SETUP_CIFS_SERVER_UUID                       = "af512285-bccb-4046-b5b6-7b17de93267f";
    public static final String CMD_CM_STORAGE_SETUP_NFS_SERVICE_UUID                       = "69dd8e43-cb5d-4d40-bb6e-29caac767af1";
    public static final String CMD_CM_STORAGE_CREATE_FCP_LOGICAL_INTERFACE_UUID            = "dcdd278f-676e-40d1-98b0-ec3618ae9567";
    public static final String CMD_STORAGE_UNMAP_LUN_UUID                                  = "14f37048-cd1f-4b33-afa8-e9195192570b";
    public static final String CMD_CM_STORAGE_UNMAP_LUN_UUID                               = "dd0a9f73-6bd8-4d1a-93f6-e8960520ffe5";
    public static final String CMD_STORAGE_REMOVE_QTREE_UUID                               = "c75d9edc-6546-416c-b877-c7d8ff3e5ef2";
    public static final String CMD_CM_STORAGE_REMOVE_QTREE_UUID                            = "0db1ff8c-234f-4df2-becb-72fcbf0ab0ff";
    public static final String CMD_CM_STORAGE_MODIFY_VSERVER_UUID                          = "7d37f829-862d-45db-9233-a582dc15a1a3";
    public static final String CMD_STORAGE_REMOVE_IGROUP_UUID                              = "671b0ed6-3014-4e70-b088-dd6b2a78ab17";
    public static final String CMD_CM_STORGE_REMOVE_IGROUP_UUID                            = "76eb6e39-5e8d-4427-b675-ba34886b97f6";
    public static final String CMD_STORAGE_REMOVE_VFILER_UUID                              = "4de5fb31-10f9-4827-95f1-d04c0452e4ff";
    public static final String CMD_CM_STORAGE_CLONE_VOLUME_UUID                            = "0e68901d-88a4-40e0-987d-559ce53cd6e1";
    public static final String CMD_CM_STORAGE_MODFIY_LOGICAL_INTERFACE_UUID                = "836668ce-3a03-4ec2-89d1-e83548dea569";
    public static final String CMD_CM_STORAGE_ADD_LOGICAL_INTERFACE_TO_PORTSET_UUID        = "362badf0-6ae9-42c6-8a4f-043fb0e57a07";
    public static final String CMD_CM_STORAGE_CREATE_QOS_POLICY_GROUP_UUID                 = "d1a3c257-3175-4030-80f7-e6077cad08f0";
    public static final String CMD_CM_STORAGE_REMOVE_LOGICAL_INTERFACE_FROM_PORTSET_UUID   = "b44d66f5-764d-4475-8260-e69a21046e74";
    public static final String CMD_CM_STORAGE_CREATE_EFFICIENCY_POLICY_UUID                = "e9097695-3d88-48d9-8b35-e14c805bc471";
    public static final String CMD_CM_STORAGE_REMOVE_NODE_FROM_CLUSTER_UUID                = "ee8880b0-c50f-4b3a-8969-b96f28646dca";
    /**
     * This schedule constant and its PERL-suffixed twin on the next line carry different values,
     * as do the snapmirror policy, add-rule and remove-snapmirror constants with and without PERL;
     * in this interface a PERL name never shares a value with its plain form.
     */
    public static final String CMD_CM_STORAGE_CREATE_SCHEDULE_UUID                         = "af68795a-1c46-441d-bc89-cce43d725ced";
    public static final String CMD_CM_STORAGE_CREATE_SCHEDULE_PERL_UUID                    = "fb66483a-155d-4e90-9d9b-53f135028aae";
    public static final String CMD_CM_STORAGE_CREATE_SNAPSHOT_POLICY_UUID                  = "0b55dd4d-0920-4f07-9402-d57f0b5679e6";
    public static final String CMD_CM_STORAGE_ADD_SCHEDULE_TO_SNAPSHOT_POLICY_UUID         = "3d37105a-90b1-4500-a3eb-ef96a0a04a95";
    public static final String CMD_CM_STORAGE_CREATE_DATA_CONSTITUENTS_UUID                = "4abe0a8b-7226-4931-b67e-9bd0e9734217";
    public static final String CMD_CM_STORAGE_CREATE_INFINITE_VOLUME_UUID                  = "f0bad1f6-4009-4f25-b311-7c3c59f684b6";
    public static final String CMD_CM_STORAGE_MODIFY_SCHEDULE_UUID                         = "bb24fecf-5cb6-41fc-ba05-0fca2bc7c6e0";
    public static final String CMD_CM_STORAGE_CREATE_SNAPMIRROR_POLICY_UUID                = "29954f74-ecff-48c1-a036-4d32299c1ae4";
    public static final String CMD_CM_STORAGE_CREATE_SNAPMIRROR_POLICY_PERL_UUID           = "141b031b-1e3a-4dbc-93fb-d6b4daaa8198";
    public static final String CMD_CM_STORAGE_ADD_RULE_TO_SNAPMIRROR_POLICY_UUID           = "6605d6d4-3a23-44ea-b742-f8d56cb3738f";
    public static final String CMD_CM_STORAGE_ADD_RULE_TO_SNAPMIRROR_POLICY_PERL_UUID      = "05a12bd9-b36f-4921-886e-fd0b57f3b5de";
    public static final String CMD_CM_STORAGE_REMOVE_SNAPMIRROR_UUID                       = "1223614e-f75b-406b-a329-88fdbafae661";
    /**
     * The name has no _UUID suffix, yet the value has the same layout as its neighbours; the
     * create-aggregate, cluster-peer and wait-for-aggregate-online constants below are named the
     * same way, so a search for names ending in _UUID misses these four.
     */
    public static final String CMD_CM_STORAGE_MOVE_VOLUME                                  = "4b9825c0-887c-44b8-94b4-65f038a01c86";
    public static final String CMD_CM_STORAGE_MODIFY_QOS_POLICY_GROUP_UUID                 = "d7acb846-ce6e-43e7-943c-ee2c69320986";
    public static final String CMD_CM_STORAGE_REMOVE_QOS_POLICY_GROUP_UUID                 = "b1666f18-4b46-4da9-a890-760d6133026c";
    public static final String CMD_CM_STORAGE_MODIFY_INFINITE_VOLUME_UUID                  = "c0d6b119-b29b-4723-bdc0-6a25900601f8";
    public static final String CMD_CM_STORAGE_CREATE_AGGREGATE                             = "d84316f6-f0c0-4372-9b57-81974019beff";
    public static final String CMD_CM_STORAGE_RESIZE_VOLUME_UUID                           = "a89bf95c-742e-49bb-b2a9-fc3822f4071b";
    public static final String CMD_CM_STORAGE_REMOVE_SNAPMIRROR_PERL_UUID                  = "8e8f6f2b-d121-4309-843a-06ac5fb381dc";
    public static final String CMD_CM_STORAGE_MODIFY_SNAPMIRROR_UUID                       = "45db8d3d-ecf2-4e85-80ee-6ed7f14c5039";
    public static final String CMD_CM_STORAGE_WAIT_FOR_SNAPMIRROR_INITIALIZE_UUID          = "b20a9ba5-e1de-43d9-a5b7-819c4e83df06";
    public static final String CMD_CM_STORAGE_CREATE_EXPORT_POLICY_UUID                    = "49883dd0-d762-404d-9b1f-0133e9ceb6c9";
    public static final String CMD_CM_STORAGE_RENAME_VOLUME_UUID                           = "ff90b1de-dfe2-4454-949a-dc5b4cf4692d";
    public static final String CMD_CM_STORAGE_SNAPMIRROR_PROMOTE_UUID                      = "6830f3cc-47c7-469b-9f30-7936e6e2b0a2";
    /**
     * Declared apart from CMD_CM_STORAGE_WAIT_FOR_SNAPMIRROR_INITIALIZE_UUID and given a different
     * value, so the two wait constants stay distinguishable by value.
     */
    public static final String CMD_CM_STORAGE_WAIT_FOR_SNAPMIRROR_INITIALIZE_LS_SET_UUID   = "5457d3c6-8598-4cd7-9bf1-43014d435045";
    public static final String CMD_CM_STORAGE_CREATE_CLUSTER_PEER                          = "bf4372b4-663e-441e-b103-c25386e55073";
    public static final String CMD_CM_STORAGE_WAIT_FOR_AGGREGATE_ONLINE                    = "3aabc312-6908-4085-ac99-093b4d2eab97";

    //NoOp
    public static final String CMD_STORAGE_NO_OP                                            = "b8a196d8-e4b7-4ea2-bd47-e091903d0501";
    // Cluster Mode NoOp
    public static final String CMD_CM_STORAGE_NO_OP                                         = "e0cc0692-2b7a-4862-9b59-03505f610922";
}
