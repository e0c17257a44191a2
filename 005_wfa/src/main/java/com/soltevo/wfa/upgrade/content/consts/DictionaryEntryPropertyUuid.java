/*
 * Holds a fixed table of identifiers: one public String constant per dictionary entry property,
 * each value a lower-case hyphenated UUID, and each line labelled by a trailing comment naming the
 * entry and property. The class holds no logic, state or methods, and no call order applies; other
 * code reads the constants by name. Heading comments split the constants into groups. The CM
 * Storage group uses lower-case hyphenated labels such as qtree.name, and the remaining groups use
 * dotted mixed-case labels such as Qtree.Name. Where labels in the two styles match apart from
 * case and punctuation, the values still differ.
 */
package com.soltevo.wfa.upgrade.content.consts;

/**
 * Each field is a compile-time constant String, so javac copies its value into every class that
 * reads it. After a value is changed here, each referencing class must be recompiled, or it keeps
 * using the old value.
 */
public class DictionaryEntryPropertyUuid {
    
    //CM Storage
    public static final String CM_STORAGE_EXPORT_RULE_POLICY_NAME_UUID = "a19b0a97-6470-4a19-b39c-a405567d5e67"; // export-rule.policy-name
    /**
     * In the CM Storage group no value repeats one from the later groups, even for matching
     * labels. For example, qtree.name is a34b927e-… while Qtree.Name is 44b22ef0-…, so a CM
     * constant cannot stand in for its look-alike further down.
     */
    public static final String CM_STORAGE_EXPORT_RULE_VSERVER_UUID = "94a679ed-4419-4700-bfb4-9cf30a4a531d"; // export-rule.vserver
    public static final String CM_STORAGE_VSERVER_ROOT_VOLUME_UUID = "b18a352d-03c9-4f77-9a7e-6aff8fca077c"; // vserver.root-volume
    public static final String CM_STORAGE_VSERVER_SECURITY_STYLE_UUID = "c3539535-11bb-4d24-8b2b-987e93f4b7fe"; // vserver.security-style
    public static final String CM_STORAGE_QTREE_NAME_UUID = "a34b927e-8c48-40bf-8c4a-f563e6f272ae"; // qtree.name
    public static final String CM_STORAGE_QTREE_VOLUME_UUID = "7cb7276a-db83-4bbb-8c2d-d9885bb0e182"; // qtree.volume
    public static final String CM_STORAGE_IGROUP_NAME_UUID = "247b925d-72a3-4ec9-9d8b-8eaad0f10741"; // initiator-group.name
    public static final String CM_STORAGE_IGROUP_PORTSET_NAME_UUID = "ed4a7d32-d7fb-4b96-9507-968d6733c067"; //initiator-group.portset-name
    /**
     * initiator-group.portset-name and initiator-group.portset-uuid are separate properties with
     * separate values. Picking the wrong one of the pair addresses the other property.
     */
    public static final String CM_STORAGE_IGROUP_PORTSET_UUID = "ea768983-da8d-41eb-87f3-43d9250a44bb"; //initiator-group.portset-uuid     
    public static final String CM_STORAGE_IGROUP_VSERVER_UUID = "eeafec22-1c86-4f0a-886e-a788ae858c33"; // initiator-group.vserver   
    public static final String CM_STORAGE_PORTSET_NAME_UUID = "c34bd773-eced-48ab-8df9-55923720fd59"; // portset.name
    public static final String CM_STORAGE_PORTSET_TYPE_UUID = "07535481-0635-4542-b528-4c28970e5f62"; // portset.portset-type
    public static final String CM_STORAGE_PORTSET_VSERVER_UUID = "c82073af-1bf8-45c0-9cef-052935d9311b"; // portset.vserver
    /**
     * export-rule.policy has its own value, distinct from export-rule.policy-name at the top of
     * this group and from export-policy.policy-name just below, so all three are kept apart.
     */
    public static final String CM_STORAGE_EXPORT_RULE_POLICY_UUID = "e2363928-8f16-4a8e-a448-b7215e6ad62e"; //export-rule.policy
    public static final String CM_STORAGE_EXPORT_POLICY_NAME_UUID = "00fffc9c-3036-495b-840e-06744d64c658"; //export-policy.policy-name
    public static final String CM_STORAGE_EXPORT_POLICY_VSERVER_UUID = "dbd1a713-d0cf-478a-bb93-19b6b82dde48"; //export-policy.vserver    
    public static final String CM_STORAGE_VOLUME_NAME_UUID = "0589dd69-6f72-4986-b703-72acdb7b7ccd"; //volume.name
    public static final String CM_STORAGE_CIFS_SHARE_COMMENT_UUID = "e736c8a1-1515-4b5a-9272-0d443570fc9a"; //cifs-share.comment
    public static final String CM_STORAGE_LUN_QTREE_NAME_UUID = "2851f31c-889a-11e1-a135-cd2a6c9fd961"; //lun.qtree-name
    /**
     * lun.qtree and lun.qtree-name are two properties of the same entry, and each has its own
     * identifier.
     */
    public static final String CM_STORAGE_LUN_QTREE_UUID = "7da1fb00-2dbc-4c60-b6e2-095c9d9fa801"; //lun.qtree
    public static final String CM_STORAGE_LUN_VOLUME_UUID = "dcb55727-c68a-40de-9041-a41d48df4ea5"; //lun.volume    
    public static final String CM_STORAGE_LOGICAL_INTERFACE_HOME_PORT_UUID = "e861bedf-7c73-445b-b306-195948122367"; //logical-interface.home-port
    /**
     * home-port and current-port are separate properties of logical-interface, so a port lookup
     * must choose the matching constant.
     */
    public static final String CM_STORAGE_LOGICAL_INTERFACE_CURRENT_PORT_UUID = "60a20bb6-968d-47ca-95d5-fe62ece4faa7"; //logical-interface.current-port
    public static final String CM_STORAGE_PORT_NAME_UUID = "546cb625-373e-42ae-9ff0-afcb468cb7c2"; //port.name
    public static final String CM_STORAGE_PORT_NODE_UUID = "9f4d464a-1157-4fb3-9761-634066548a03"; //port.node     

    // Storage VSM        
    public static final String STORAGE_VSM_DESTINATION_INTERFACE_UUID = "4f3ba44c-abad-49b3-9df5-6009c7255c2e"; // VSM.Destination.Interface
    /**
     * Values are plain Strings, not java.util.UUID objects, so comparing them needs equals.
     * Because they are stored in lower case, "1504D586-6CB4-4BAD-A2DF-85CCAD488426" compared with
     * STORAGE_VSM_SECONDARY_VOLUME_UUID by equals gives false unless it is normalised first, for
     * example through UUID.fromString(...).toString().
     */
    public static final String STORAGE_VSM_SECONDARY_VOLUME_UUID = "1504d586-6cb4-4bad-a2df-85ccad488426"; // VSM.Secondary.Volume
    public static final String STORAGE_VSM_SOURCE_INTERFACE_UUID = "048638d8-4e98-475f-9f41-a508827e1442"; // VSM.Source.Interface
    public static final String STORAGE_VSM_VOLUME_UUID = "d1203ebd-423b-4198-86c5-c8166461b0e6"; // VSM.Volume      
    
          
    //Storage
    public static final String STORAGE_AGGREGATE_ARRAY_UUID = "86ee9656-d893-4c88-984f-ba0abce21220"; // Aggregate.Array
    /**
     * Aggregate.Array and Interface.Array both refer to an array, but they belong to different
     * entries, so each has its own value.
     */
    public static final String STORAGE_INTERFACE_ARRAY_UUID = "2c8c07e6-b3f1-482e-9ead-092cd5b860dc"; // Interface.Array
    public static final String STORAGE_INTERFACE_NAME_UUID = "61731734-47c7-42ae-a59c-7c87fdbb550c"; // Interface.Name
    public static final String STORAGE_ARRAY_IP_UUID = "f4a46e7d-3d60-44ff-a13e-c0dea78fe246"; // Array.IP
    
    // Storage LUN  
    public static final String STORAGE_LUN_VOLUME_UUID = "6f97be8f-a96e-455a-84e3-0981f011cd05"; // LUN.Volume
    /**
     * LUN.Qtree here and lun.qtree in the CM group carry different values, as do LUN.Volume and
     * lun.volume.
     */
    public static final String STORAGE_LUN_QTREE_UUID = "8a0b28a0-8b85-4ef4-ac53-e62dc6c7eed3"; // LUN.Qtree
    public static final String STORAGE_LUN_SIZE_MB_UUID = "66ecc277-5a8c-4abf-9b2a-bdf12af6dfa6"; // LUN.SizeMB
    public static final String STORAGE_LUN_NAME_UUID = "37265586-71fb-4a9e-a6c2-5344ad3f9cf7"; // LUN.Name
    public static final String STORAGE_LUN_COMMENT_UUID = "28f73d0e-4451-40d6-a2a1-b6ae9b44ea40"; // LUN.Comment       
    
    //Storage NFS Export
    public static final String STORAGE_NFS_EXPORT_ACTUAL_PATH_UUID = "e79bd2ba-5e16-48dc-ba33-37acdbc8bae9"; // NFS.Export.ActualPath
    /**
     * ActualPath and ExportPath are separate properties of the NFS export entry, and so are the
     * three host lists for read-only, read-write and root access below.
     */
    public static final String STORAGE_NFS_EXPORT_EXPORT_PATH_UUID = "b2041d98-0d97-4614-b1a6-4b0b5821c3ac"; // NFS.Export.ExportPath
    public static final String STORAGE_NFS_EXPORT_ARRAY_UUID = "e907f83b-783f-4c31-88b8-f531928e6837"; // NFS.Export.Array
    public static final String STORAGE_NFS_EXPORT_VFILER_UUID = "e04541ef-98a2-489f-8011-fe45074b940b"; // NFS.Export.vFiler
    public static final String STORAGE_NFS_EXPORT_RO_HOSTS_UUID = "fbe885f7-e4b0-4dea-9e0f-61d95f884665"; // NFS.Export.RO_Hosts
    public static final String STORAGE_NFS_EXPORT_ROOT_HOSTS_UUID = "d185d88d-9e3d-4985-89a6-742e339b4609"; // NFS.Export.Root_Hosts
    public static final String STORAGE_NFS_EXPORT_RW_HOSTS_UUID = "c5100a13-b020-41af-8962-59bc55dd2c38"; // NFS.Export.RW_Hosts    
    
    //Storage SnapVault        
    public static final String STORAGE_SNAPVAULT_PRIMARY_ARRAY_UUID = "bfd7a6c9-4864-428a-9f15-0736be39bc93"; // SnapVault.Primary.Array
    /**
     * SnapVault properties come in primary and secondary sets. The secondary set has no
     * ScheduleName entry, so the group lists five primary and four secondary name-style constants
     * before the two Qtree ones.
     */
    public static final String STORAGE_SNAPVAULT_PRIMARY_QTREE_NAME_UUID = "55e9c4cb-c23d-44c0-9a21-96ba09ddcf09"; // SnapVault.Primary.QtreeName
    public static final String STORAGE_SNAPVAULT_PRIMARY_SCHEDULE_NAME_UUID = "4c431ea7-bb10-46fb-ad7f-c4c133173e7b"; // SnapVault.Primary.ScheduleName
    public static final String STORAGE_SNAPVAULT_PRIMARY_VFILER_NAME_UUID = "a95fd0a8-f6f5-4184-be31-74e52dacec6d"; // SnapVault.Primary.vFilerName
    public static final String STORAGE_SNAPVAULT_PRIMARY_VOLUME_NAME_UUID = "4b77dff5-afc3-42a5-a99f-4149c1eca1f7"; // SnapVault.Primary.VolumeName
    public static final String STORAGE_SNAPVAULT_SECONDARY_ARRAY_UUID = "5c8d273e-91d7-4aff-b968-feb0e9354862"; // SnapVault.Secondary.Array
    public static final String STORAGE_SNAPVAULT_SECONDARY_QTREE_NAME_UUID = "d9599ab7-a066-44d7-85ac-aeeaf8561849"; // SnapVault.Secondary.QtreeName
    public static final String STORAGE_SNAPVAULT_SECONDARY_VFILER_NAME_UUID = "9c23c5f9-5b8d-4d3e-aa33-e337a84b6dbd"; // SnapVault.Secondary.vFilerName
    public static final String STORAGE_SNAPVAULT_SECONDARY_VOLUME_NAME_UUID = "be53d338-adb9-4404-992a-acb9476b9b5e"; // SnapVault.Secondary.VolumeName        
    /**
     * SnapVault.Primary.Qtree and SnapVault.Secondary.Qtree are different properties from the
     * QtreeName entries above, with their own values.
     */
    public static final String STORAGE_SNAPVAULT_PRIMARY_QTREE_UUID = "9802dd3e-c89f-4ddb-9c80-6ca1bf50f895"; // SnapVault.Primary.Qtree
    public static final String STORAGE_SNAPVAULT_SECONDARY_QTREE_UUID = "d76e9de4-e2be-4655-9555-c2f590ca34a3"; // SnapVault.Secondary.Qtree
    
    /**
     * These four Qtree entries have no heading of their own and follow the SnapVault group. Their
     * labels begin with Qtree, and their values differ from the CM qtree.name and qtree.volume
     * constants.
     */
    public static final String STORAGE_QTREE_NAME_UUID = "44b22ef0-fcb4-4068-9a9a-708220b7366c"; // Qtree.Name
    public static final String STORAGE_QTREE_VOLUME_UUID = "2847fcf4-1e96-4557-a1f9-8355a283ed04"; // Qtree.Volume
    public static final String STORAGE_QTREE_SECURITY_STYLE_UUID = "e1e63ae2-c94b-4156-8966-04b3dea0fac2"; // Qtree.Security_Style
    public static final String STORAGE_QTREE_OP_LOCKS_UUID = "f95db2b7-8884-4306-876d-28aa0fc23876"; // Qtree.OpLocks

    //Storage QSM
    public static final String STORAGE_QSM_DEST_INTERFACE_UUID = "5bc35078-b212-41f7-bb9f-b20cc863c5ad"; // QSM.Dest.Interface
    public static final String STORAGE_QSM_DEST_VOLUME_UUID = "41e09ae5-dfcd-4c7f-9bf6-9da0b6fd3027"; // QSM.Dest.Volume
    public static final String STORAGE_QSM_SRC_INTERFACE_UUID = "649f06eb-3497-429f-8688-4fa11e65bc67"; // QSM.Src.Interface
    public static final String STORAGE_QSM_SRC_QTREE_UUID = "6f23a5a0-8ea7-4937-974e-b2387302de6e"; // QSM.Src.Qtree
    public static final String STORAGE_QSM_SRC_VOLUME_UUID = "48f0b242-49d2-4619-9eb4-65d0f27e78af"; // QSM.Src.Volume   
    /**
     * No trailing label is given here, so the constant name is the only hint of which property
     * this value identifies.
     */
    public static final String STORAGE_QSM_DEST_QTREE_UUID = "5c5cc135-8899-11e1-a135-cd2a6c9fd961";    

    //Storage vFiler
    public static final String STORAGE_VFILER_NAME_UUID = "6106f8ec-ffa8-4182-8237-7297720f6412"; // vFiler.Name
    /**
     * IP_Address and IP_Address_Bindings are separate properties of the vFiler entry, each with
     * its own value.
     */
    public static final String STORAGE_VFILER_IP_ADDRESS_UUID = "51bac9ae-141a-4c65-a351-b8b59faefb1b"; // vFiler.IP_Address
    public static final String STORAGE_VFILER_IP_ADDRESS_BINDINGS_UUID = "705c9822-76a8-436a-a68e-57d2d3ea9991"; // vFiler.IP_Address_Bindings
    public static final String STORAGE_VFILER_STORAGE_UUID = "f9480917-aed7-4d67-8ff6-e7c3444e392e"; // vFiler.Storage
    
    
    // Storage CIFS Share ACL        
    public static final String STORAGE_CIFS_SHARE_ACL_CIFS_SHARE_UUID = "af1a258b-b97d-4ea5-90f2-33fd56c0b866"; // CIFSShareAcl.CifsShare
    /**
     * The three CIFSShareAcl constants cover the share, the user or group and the access level.
     * The ACL entry's CifsShare property is not the same as any CIFSShare property below.
     */
    public static final String STORAGE_CIFS_SHARE_ACL_USER_OR_GROUP_UUID = "34ab27d9-2aec-42b5-86b8-a460d9652c45"; // CIFSShareAcl.UserOrGroup
    public static final String STORAGE_CIFS_SHARE_ACL_ACCESS_LEVEL_UUID = "05de3b5b-25bd-445a-aca5-32615964cc26"; // CIFSShareAcl.AccessLevel
    
    //Storage CIFS Share
    public static final String STORAGE_CIFS_SHARE_VFILER_UUID = "1675ddcf-e135-4659-b9fa-a215b8038f0b"; // CIFSShare.vFiler
    /**
     * CIFSShare.Volume here is distinct from Volume.Name in the Volume group, although both point
     * at a volume.
     */
    public static final String STORAGE_CIFS_SHARE_VOLUME_UUID = "a928429a-0375-4427-909d-d55841ad1f81"; // CIFSShare.Volume
    public static final String STORAGE_CIFS_SHARE_SHARE_NAME_UUID = "6e638ab5-1863-4e0e-beb5-33f30c400e82"; // CIFSShare.ShareName
    public static final String STORAGE_CIFS_SHARE_ACTUAL_PATH_UUID = "07f08e30-d507-44d8-b451-4f6cbe4751e9"; // CIFSShare.ActualPath
    /**
     * CIFSShare.Comment and the CM group's cifs-share.comment have different values and are not
     * interchangeable.
     */
    public static final String STORAGE_CIFS_SHARE_COMMENT_UUID = "f36e90d8-b35e-411f-995a-8baa9478172a"; // CIFSShare.Comment
    
    // Storage Volume        
    public static final String STORAGE_VOLUME_NAME_UUID = "94332847-0566-4496-9231-75f4cc5a71b6"; // Volume.Name
    /**
     * Volume_Guarantee has its own identifier, separate from the size and autosize properties that
     * follow.
     */
    public static final String STORAGE_VOLUME_VOLUME_GUARANTEE_UUID = "d27a777f-7073-49b8-8cc8-3f3f1cf37032"; // Volume.Volume_Guarantee
    public static final String STORAGE_VOLUME_VFILER_UUID = "c28f046e-dc24-4e3f-9992-55bf92285a88"; // Volume.vFiler
    public static final String STORAGE_VOLUME_ARRAY_UUID = "42ad52ad-ccc6-4ddd-a6d9-addc1d2e891b"; // Volume.Array
    public static final String STORAGE_VOLUME_AGGREGATE_UUID = "206e39de-f916-4ea1-8a6b-b35b167ba7e4"; // Volume.Aggregate
    /**
     * From here to the end of the Volume group, the constant names drop the _UUID suffix, yet the
     * values are UUIDs of the same form. Search for both spellings when looking for a Volume
     * property.
     */
    public static final String STORAGE_VOLUME_SIZE_MB = "ebf0f93c-cd85-48d6-bfd9-6bc36557662a"; // Volume.SizeMB
    public static final String STORAGE_VOLUME_AUTOSIZE_GROW_MB = "66375bba-8234-4a1a-9224-34dea8f1bd24"; // Volume.Autosize_Grow_MB
    public static final String STORAGE_VOLUME_AUTOSIZE_MAX_MB = "7ffba6c0-1be2-4b70-9d55-c7ea1188951a"; // Volume.Autosize_Max_MB
    public static final String STORAGE_VOLUME_SNAPSHOT_RESERVED_PERCENT = "08ae1a3e-f012-413d-8202-e8d09e852294"; // Volume.Snapshot_Reserved_Percent
    
    // Virtual Machine             
    public static final String VC_VIRTUAL_MACHINE_DATA_STORE_UUID = "c54ef384-a8cb-478e-8186-5179d3b3e1bd"; // Virtual.DataStore
    /**
     * The Virtual group's DataStore and Host properties are separate from Datastore.Name and
     * Host.Name in the two groups below.
     */
    public static final String VC_VIRTUAL_MACHINE_HOST_UUID = "d1335fe1-6aba-43de-bdc4-80702690cca3"; // Virtual.Host    
    public static final String VC_VIRTUAL_MACHINE_NAME_UUID = "ccc53b30-75ab-40a4-a607-3da72fe96331"; // Virtual.Name        
    
    // VC Data Store             
    public static final String VC_DATA_STORE_NAME_UUID = "970f7b32-ef32-4284-a800-38b6e4ee668b"; // Datastore.Name
    
    // VC Host        
    public static final String VC_HOST_NAME_UUID = "29a8b92f-cb1c-4a4c-801f-ab32814f7569"; // Host.Name
    /**
     * Host.VirtualCenterIP is a property of the Host entry and has its own value, distinct from
     * Host.Name above.
     */
    public static final String VC_HOST_VIRTUAL_CENTER_IP_UUID = "2af7583d-7305-4074-a2b7-ebf4c8ef4b1b"; // Host.VirtualCenterIP  
    /**
     * The trailing label reads ClusterName, without a Host. prefix; the VC_HOST_ constant name is
     * what places it with the VC Host entries.
     */
    public static final String VC_HOST_CLUSTER_NAME_UUID = "6c64c626-a69e-4641-bcc4-6f4ad18273e4"; // ClusterName    

}
