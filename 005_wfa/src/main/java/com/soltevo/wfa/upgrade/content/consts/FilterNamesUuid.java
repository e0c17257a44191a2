/*
 * Holds fixed UUID strings that identify filters, grouped under three section comments. The
 * content upgrade compares some of them with Filter.getUuid() using String.equals, so each value
 * must match the stored identifier exactly, including case and hyphens.
 */
package com.soltevo.wfa.upgrade.content.consts;

/**
 * This interface defines a final static values of filters
 *
 */
public interface FilterNamesUuid {
	//Unified Storage
	public final static String FILTER_STORAGE_VOLUME_BY_NAME_PREFIX_IN_A_SPECIFIC_AGGREGATE_UUID = "3f5982c2-374f-4a16-9406-f518d631e50e";
	/**
	 * A finder that contains a filter with this UUID gets its old vol_name value copied into
	 * vol_name_suffix by the content upgrade. The entry just above leads to vol_name_prefix
	 * instead.
	 */
	public final static String FILTER_STORAGE_VOLUME_BY_NAME_SUFFIX_IN_A_SPECIFIC_AGGREGATE_UUID = "5cc78aa4-5127-48aa-b383-05cbd81f1cae";
	/**
	 * This writes to the same key, vol_name_prefix, as the aggregate prefix filter above. A finder
	 * holding both filters therefore writes the same value to that key twice, and nothing
	 * conflicts.
	 */
	public final static String FILTER_STORAGE_VOLUME_BY_NAME_PREFIX_IN_A_SPECIFIC_VFILER_UUID = "21bc0551-61e0-4eb5-bb68-21920598636d";
	/**
	 * This triggers a copy into vol_name_pattern. The copied value is the whole old vol_name
	 * string, unchanged, not turned into a pattern.
	 */
	public final static String FILTER_STORAGE_VOLUME_IN_ARRAY_BY_NAME_PATTERN_UUID = "0786738d-b277-412f-8fde-61cdf0c4600a";
	/**
	 * This filter is outside the four volume-name UUIDs the upgrade checks. If a finder's filter
	 * with this UUID declares a parameter named vol_name, the finder keeps its original vol_name
	 * entry.
	 */
	public final static String FILTER_STORAGE_VOLUME_IN_VFILER_BY_NAME_UUID = "6471314c-0f73-4083-a9e5-11206129b1ae";
	public final static String FILTER_STORAGE_VOLUME_BY_KEY_UUID = "5a1676ff-0d97-4c0f-9c00-03760a45adaa";
	public final static String FILTER_STORAGE_VOLUME_BY_NAME_IN_THE_ENVIRONMENT_UUID = "137ce821-010f-41f9-85ad-7cfa5bd3882f";
	public final static String FILTER_STORAGE_VOLUME_BY_NAME_IN_ARRAY_UUID = "8fbbbced-8763-4a26-abae-6991a185f68b";
	public final static String FILTER_STORAGE_ARRAY_BY_KEY_UUID = "054fdd98-9dc4-44f5-9cfb-8ba15a2dde55";
	public final static String FILTER_STORAGE_ARRAY_BY_NAME_UUID = "19e64000-c05d-4359-8c21-4e9f3da35b8d";
	public final static String FILTER_STORAGE_ARRAY_BY_NAME_OR_IP_UUID = "33c409ea-3761-4a2e-af0f-07eca691405d";
	public final static String FILTER_STORAGE_AGGREGATE_BY_AVAILABLE_CAPACITY_PERCENTAGE_UUID = "14fed6d6-e245-49cd-9e5a-977ebce7af8b";
	public final static String FILTER_STORAGE_AGGREGATE_IN_ARRAY_BY_NAME_AND_IP_UUID = "788ea47a-1a70-4feb-a563-2173055d4ecb";
	public final static String FILTER_STORAGE_AGGREGATE_BY_KEY_UUID = "87473504-5776-4715-98b8-5046f89add65";
	public final static String FILTER_STORAGE_AGGREGATE_BY_NAME_PATTERN_UUID = "c1b1c779-9ff4-4672-b602-6d5ceb8afaac";
	public final static String FILTER_STORAGE_IGROUP_BY_NAME_IN_ARRAY_UUID = "564cf8a9-dd26-49d9-a28a-0423aba5efe3";
	public final static String FILTER_STORAGE_IGROUP_BY_KEY_UUID = "f1135545-a522-4b08-bc5d-dc7d6f31d936";
	public final static String FILTER_STORAGE_QTREE_IN_VOLUME_BY_NAME_PREFIX_UUID = "57f51801-3837-43c8-a495-4549cc20e449";
	public final static String FILTER_STORAGE_QTREE_BY_KEY_UUID = "f32b5a26-8ec6-4253-a87e-155e014ec035";
	public final static String FILTER_STORAGE_VFILER_BY_KEY_UUID = "b0aa9470-044c-4618-ba5a-5e4f4c98745d";
	public final static String FILTER_STORAGE_VFILER_BY_NAME_IN_HOST_UUID = "f5a22b4f-e389-4b93-8d58-701c0f1f3c26";
	public final static String FILTER_STORAGE_USER_QUOTA_BY_USER_NAME_ON_A_SPECIFIC_VFILER_QUOTA_SOURCE_UUID = "621c9860-0cc8-428d-bb20-9dda89a8c49b";
	public final static String FILTER_STORAGE_LUN_BY_KEY_UUID = "d81bbc60-1e96-4f7f-916d-0336662656d2";
	
	//Cluster Mode
	public final static String FILTER_CM_STORAGE_CLUSTER_BY_KEY_UUID = "152b7630-feea-42ee-9425-7ec761cc7e97";
	/**
	 * The values are plain strings, so nothing ties a key to its section. If one UUID appeared in
	 * two sections, equals-based lookups could not tell those filters apart.
	 */
	public final static String FILTER_CM_STORAGE_PORT_BY_CLUSTER_NODE_AND_NAME_UUID = "174cb3c1-9c99-4271-8ce0-16fa618fb534";
	public final static String FILTER_CM_STORAGE_AGGREGATE_BY_AVAILABLE_CAPACITY_UUID = "3586eb7c-126c-465a-a016-f7d46cf7c684";
	public final static String FILTER_CM_STORAGE_AGGREGATE_BY_A_GIVEN_OVERCOMMITMENT_THRESHOLD_UUID = "682d1083-d20b-4a69-91c8-2026cc52f266";
	public final static String FILTER_CM_STORAGE_AGGREGATE_BY_AVAILABLE_CAPACITY_MB_IN_ALL_CLUSTERS_UUID = "8e859ebc-2d3f-4eb7-b9db-c8e142d6e630";
	public final static String FILTER_CM_STORAGE_AGGREGATE_BY_DELEGATION_TO_VSERVER_UUID = "e2ee0ef4-c7b2-44a9-8e11-e5ee2c13cf28";
	public final static String FILTER_CM_STORAGE_AGGREGATE_BY_KEY_UUID = "e6ee693c-5707-4936-bf27-99d6c8b319db";
	public final static String FILTER_CM_STORAGE_EXPORT_POLICY_BY_VSERVER_UUID = "50aeb49d-1562-4b2f-bc20-6855ba739074";
	public final static String FILTER_CM_STORAGE_EXPORT_POLICY_BY_VOLUME_UUID = "62bbd4cd-a458-4c81-b60f-3fa8edbc6729";
	public final static String FILTER_CM_STORAGE_EXPORT_POLICY_BY_KEY_UUID = "65a25bc2-b4c7-4102-81a3-63685cc7224e";
	public final static String FILTER_CM_STORAGE_NODE_BY_NAME_UUID = "86cc84c3-5a8b-4ede-9e86-727934853d41";
	public final static String FILTER_CM_STORAGE_CLONE_VOLUMES_BY_PARENT_VOLUME_UUID = "9119a668-5587-4953-806a-9ce0ec74ab98";
	public final static String FILTER_CM_STORAGE_VOLUME_BY_KEY_UUID = "cd8d5c1c-9125-49ef-995a-7740b02b9f6b";
	public final static String FILTER_CM_STORAGE_VSERVER_BY_KEY_UUID = "af2cd42f-a157-4dba-805b-5a5c71775d9a";
	public final static String FILTER_CM_STORAGE_LOGICAL_INTERFACE_BY_VSERVER_UUID = "b34c4392-2ff8-4400-86f5-339525bcbacf";
	public final static String FILTER_CM_STORAGE_PORTSET_BY_NAME_UUID = "ec9ffa42-2b68-4a35-9e2e-c53a42e4c216";
	public final static String FILTER_CM_STORAGE_EXPORT_RULE_BY_EXPORT_POLICY_UUID = "ff108d78-0468-46cc-9b1a-4d8f14e245f1";
	
	//Virtual Center
	public final static String FILTER_VC_VC_HOST_BY_CLUSTER_NAME_AND_VIRTUAL_CENTER_IP_UUID = "f17222b1-9da7-4ce0-a6bd-8a1d5371fe0a";
}
