/*
 * Holds identifier strings, written in UUID form, as public static final String constants with no
 * methods or other state. Each constant name joins a command name with one of its parameter names,
 * such as CLONE_VOLUME_ with SOURCE_VOLUME_NAME or VOLUME_GUARANTEE. Constants that share a prefix
 * therefore belong to the same command. Callers read the values directly. The value under
 * CREATE_AND_CONFIGURE_CM_VSERVER_LIF_ROUTE_GATEWAY also appears as a plain literal in
 * ContentUpgrade_1_1_1_22_1, so the two copies must be changed together.
 */
package com.soltevo.wfa.upgrade.content.consts;

/**
 * Every field is a static final String set from a literal, so Java treats it as a compile-time
 * constant and copies its value into each class that references it. Changing a value here reaches
 * those classes only after they are recompiled too.
 */
public class ParameterNamesUuid
{
    /**
     * In this first group, each command's _ARRAY constant sits next to an interface or name
     * parameter of the same command, for example ADD_VLAN_ARRAY with ADD_VLAN_INTERFACE.
     */
    public static final String ADD_VLAN_ARRAY = "e9205f9b-09f0-4dbf-babf-5932189033fb";
    public static final String ADD_VLAN_INTERFACE = "3b15bc50-ef8f-4cd4-9639-510cf8f3c56a";
    public static final String ASSIGN_IP_TO_INTERFACE_ARRAY = "443145cc-bc9f-410c-8820-767194b72f89";
    public static final String ASSIGN_IP_TO_INTERFACE_INTERFACE = "3b955b61-94d0-413d-8e71-e386273bbdc9";
    public static final String CREATE_VLAN_ARRAY = "399904c2-66ba-4089-bef1-11bdc6acd596";
    public static final String CREATE_VLAN_INTERFACE = "70d045b6-3645-4ed3-8bf1-fc51b7408951";
    /**
     * The field name keeps its mixed case. Java field names are case-sensitive, so references must
     * use Create_VIF_ARRAY exactly. It is the only constant with this command prefix.
     */
    public static final String Create_VIF_ARRAY = "6989d332-d5c5-43de-a3db-727b3e4b93aa";
    /**
     * This block covers volume, clone, dedupe job, CIFS share ACL, export, CIFS share and LUN
     * commands. Most of them have an _ARRAY constant next to their name, path or size parameters.
     */
    public static final String ADD_VOLUME_TO_VFILER_VFILER_NAME = "3d1aab07-84c5-4422-b338-dc3ed4945448";
    public static final String CLONE_VOLUME_ARRAY = "2835323c-3313-437f-a32f-a1389f852ced";
    public static final String CLONE_VOLUME_CLONE_VOLUME_NAME = "26d46283-24cb-4030-a214-8a3f75dc4950";
    public static final String CLONE_VOLUME_SOURCE_VOLUME_NAME = "161151f9-17d5-488e-961a-798c2ece60ed";
    public static final String CLONE_VOLUME_VOLUME_GUARANTEE = "716eb799-3461-4e4e-904d-d6caf25654ef";
    public static final String SPLIT_VOLUME_CLONE_ARRAY = "c63306c6-e1ac-462a-8842-4a26a30f505d";
    public static final String SPLIT_VOLUME_CLONE_CLONE_VOLUME_NAME = "48978eda-49c3-4e55-a736-7c9c5536ed2d";
    public static final String STOP_DEDUPE_JOBS_VOLUME_NAME = "89dd5696-09d1-47c5-b7c9-e5d1fa94573b";
    public static final String STOP_DEDUPE_JOBS_ARRAY = "1951bad2-910d-4f47-be28-7199b98dd77b";
    public static final String SET_CIFS_SHARE_ACL_ACCESSLEVEL = "ce507735-8a0a-479a-8ab3-1a5ab73aba61";
    public static final String SET_CIFS_SHARE_ACL_ARRAY = "78c9aa32-5bbb-452f-a150-48dbb4d4eb6c";
    public static final String SET_CIFS_SHARE_ACL_SHARENAME = "94b52a70-8b12-4cd2-ab9c-30d48c4800ae";
    public static final String SET_CIFS_SHARE_ACL_USERORGROUP = "35a82a1d-fed6-4616-9e75-063b5b58413e";
    public static final String SET_CIFS_SHARE_ACL_VFILERNAME = "353f6f5e-1a31-4e3d-b8e3-4f5b2730d4f7";
    public static final String REMOVE_EXPORT_ACTUALPATH = "337dbf8f-35eb-4ae5-a057-0565b6929b99";
    public static final String REMOVE_EXPORT_ARRAY = "632258e3-bfb7-4548-82b6-479f9fe3cb64";
    public static final String REMOVE_EXPORT_EXPORTPATH = "b08825e7-e360-4d9d-86a2-8b06b2b6b10d";
    public static final String REMOVE_EXPORT_VFILERNAME = "3fe9d4d9-d58a-4a7e-a10f-7cacc5fb6ac0";
    public static final String REMOVE_CIFS_SHARE_ARRAY = "aeefd64e-ce43-4c61-ae55-5ea78e4faf37";
    public static final String REMOVE_CIFS_SHARE_INTERNALPATH = "69d3d471-ed1d-43db-b0fd-31568d909bca";
    public static final String REMOVE_CIFS_SHARE_SHARENAME = "8721b0c9-9479-47e6-887d-8637198381bb";
    public static final String REMOVE_CIFS_SHARE_VFILERNAME = "8c3eb00b-75ff-403f-9c39-fcc6667c672c";
    public static final String CREATE_LUN_WITH_LOCAL_SDCLI_VOLUMENAME = "845684eb-55a0-48ad-a5eb-975b5a0530dc";
    public static final String CREATE_LUN_WITH_LOCAL_SDCLI_ARRAY = "64f78d59-ca9f-479f-9521-cde6e4f5815f";
    public static final String CREATE_LUN_WITH_LOCAL_SDCLI_QTREENAME = "611d2d88-f020-4cbd-ab1e-972ac49a86bf";
    public static final String CREATE_LUN_WITH_LOCAL_SDCLI_LUNNAME = "230ae6f2-9b1e-4922-835c-529cf726122d";
    public static final String CREATE_LUN_WITH_LOCAL_SDCLI_LUNSIZE = "126d01fe-60e0-4b0e-a6b6-aa588875604d";
    /**
     * Each command prefix from CLONE_VM through REMOVE_VM_SNAPSHOT has exactly one VICENTERIP
     * constant, alongside VM, host, cluster or datastore name parameters.
     */
    public static final String CLONE_VM_SOURCEVM = "627bcbce-1e62-4a0d-a14a-3e19eb939443";
    public static final String CLONE_VM_VMNAME = "0a7b05a0-8b0a-4378-80de-e033991fa7a5";
    public static final String CLONE_VM_VMHOST = "eadafd96-6880-4f3f-a5f4-895819681505";
    public static final String CLONE_VM_VICENTERIP = "9fa878dd-956a-4780-9680-8fd5006a1832";
    public static final String CLONE_VM_DATASTORENAME = "13f73db4-7def-4cf4-890d-1bc3fc982d67";
    public static final String CREATE_NFS_DATASTORE_CLUSTERNAME = "924be238-8f69-4a34-95d2-b8ecb597ad06";
    public static final String CREATE_NFS_DATASTORE_DATASTORENAME = "d4eb23d7-da4d-4918-9f61-3d7b60adfd04";
    public static final String CREATE_NFS_DATASTORE_VICENTERIP = "46f0f21d-d55b-4e42-ac9e-eda3c135bc86";
    public static final String CREATE_VMFS_DATASTORE_CLUSTERNAME = "c3d0c8e9-fb2e-4162-8286-c66aa86d7ffd";
    public static final String CREATE_VMFS_DATASTORE_DATASTORENAME = "f829716f-e403-4512-a515-4fe64020abc6";
    public static final String CREATE_VMFS_DATASTORE_VICENTERIP = "6974001b-df61-4f68-89d5-00d8d739478f";
    public static final String REMOVE_NFS_DATASTORE_CLUSTERNAME = "1448079e-77f6-4340-acce-4d996c9537c8";
    public static final String REMOVE_NFS_DATASTORE_DATASTORENAME = "60b0219d-e10b-41cc-80ea-326b5c874f8b";
    public static final String REMOVE_NFS_DATASTORE_VICENTERIP = "4ee1e827-8e4c-47e4-ad14-de508eab30d4";
    public static final String CREATE_VM_SNAPSHOT_VMNAME = "c0b208a3-168f-4142-84e2-e7ae4f3c0f35";
    public static final String CREATE_VM_SNAPSHOT_VICENTERIP = "5b16b25c-baec-4298-9be8-6244b25a28d0";
    public static final String REMOVE_VM_SNAPSHOT_VMNAME = "0aca8926-edc8-4ec4-bd1f-e6dc32710442";
    public static final String REMOVE_VM_SNAPSHOT_VICENTERIP = "faeff482-f9e6-44e5-8b30-947b11966e4c";

    /**
     * None of the commands in this block has an _ARRAY constant. They name single parameters such
     * as RAID type, export host lists and qtree options.
     */
    public static final String CREATE_RESIZE_AGGREGATE_RAID_TYPE = "ad52a235-d6b0-4e99-8918-769b888cce6e";
    public static final String UPDATE_EXPORT_ROHOSTS = "45cc4e17-bfae-4214-a28b-235c09fbe8a0";
    public static final String UPDATE_EXPORT_RWHOSTS = "8ea30919-19c4-4ec5-a84e-6a6b43b15900";
    public static final String UPDATE_EXPORT_ROOTHOSTS = "c1b421d5-32da-4e2f-a268-5d4f60d85abc";
    public static final String SET_QTREE_OPTIONS_OPLOCKS = "6d1a1b43-e85b-4411-8a4a-fe5c5cba26b4";
    public static final String SET_QTREE_OPTIONS_SECURITYSTYLE = "3a0f6166-c4cc-4bf6-9980-dd57267a4b01";

    /**
     * This last block covers vFiler, CIFS share comment, CM vserver, SnapVault, volume resize,
     * LUN, igroup, QSM and port set parameters. None of its constants ends in _ARRAY.
     */
    public static final String CREATE_VFILER_LEGACY_IPADDRESSES = "5e3e1bd1-ec85-46fd-8183-eaa40c46428c";
    public static final String CREATE_AND_CONFIGURE_VFILER_IPADDRESSBINDINGS = "62a71a33-64c4-43da-9eab-8a70f2cb41d1";
    public static final String CREATE_AND_CONFIGURE_VFILER_STORAGE = "7c6c33d3-740d-46d2-8ac0-375f17bc16d8";
    public static final String CREATE_CIFS_SHARE_COMMENT = "45db4820-29f7-481f-a8c1-8d1e6e53b150";
    /**
     * Its value differs from CREATE_CIFS_SHARE_COMMENT, so the two comment parameters are told
     * apart by value, not by their shared suffix.
     */
    public static final String CREATE_CM_CIFS_SHARE_COMMENT = "55d20ad2-65a8-44c9-a37a-2cfd3b6c1039";
    public static final String CREATE_AND_CONFIGURE_CM_VSERVER_SECURITYSTYLE = "4b8eb17c-ba5a-48b0-aed0-aea468440aab";
    public static final String CREATE_AND_CONFIGURE_CM_VSERVER_ROOTVOLUMENAME = "a0634959-dfbc-4e8a-b56c-0a91d710160c";
    /**
     * ContentUpgrade_1_1_1_22_1 looks up this same string as a literal when it adds an empty
     * gateway parameter, so both copies must stay identical.
     */
    public static final String CREATE_AND_CONFIGURE_CM_VSERVER_LIF_ROUTE_GATEWAY = "d6090bee-9f79-41ff-9009-06445cf0de05";
    public static final String UPDATE_SNAPVAULT_SCHEDULE_NAME = "9e6d3dcc-3c21-4615-a4b9-b067e9d690ab";
    public static final String UPDATE_SNAPVAULT_SECONDARY_QTREE_NAME = "ab474ff9-3967-4176-86ac-9a3c3d9e0b3f";
    public static final String REMOVE_SNAPVAULT_SCHEDULE_NAME = "f86f55c4-9d6a-41a2-8729-d0fab75adc84";
    public static final String REMOVE_SNAPVAULT_SECONDARY_QTREE_NAME = "521a5c11-9fd6-40c6-8747-997892e02bcb";
    public static final String RESIZE_VOLUME_TARGET_SIZE = "44994677-637f-4ca7-843b-eca1d834b33e";
    public static final String RESIZE_VOLUME_AUTO_SIZE_INCREMENT_SIZE = "600a1d14-dd3a-4fc2-bfda-b5ff11d6acd2";
    public static final String RESIZE_VOLUME_AUTO_SIZE_MAX_SIZE = "78cdd99e-56ec-4c3b-9047-9dce7cc490ef";
    public static final String RESIZE_VOLUME_SNAP_RESERVE_PERCENTAGE = "aa852a2a-3ef1-40eb-b6af-0c8f74161cff";
    public static final String CREATE_LUN_LUNCOMMENT = "705ee116-006f-4c36-bed0-41c79f00c78b";
    public static final String MAP_CM_LUN_IGROUPNAME = "e2d3b035-3957-4aea-baee-fadf859bd70b";
    public static final String CREATE_QSM_DEST_QTREE = "30c1fea8-ac44-4abd-8e54-a6f2dba7d614";
    public static final String CREATE_CM_PORT_SET_PROTOCOL = "daf41c39-d2f4-4d18-8f22-6f297f0f6929";
}
