/*
 * Holds UUID-format string constants named after dictionary entries, in plain and CM_STORAGE
 * forms, each with a distinct value.
 */
package com.soltevo.wfa.upgrade.content.consts;

public interface DictionaryEntryUuid {
	/**
	 * Declared public final without static, yet interface fields are implicitly static, so each is
	 * read as DictionaryEntryUuid.NAME with no instance.
	 */
	public final String CM_STORAGE_VOLUME_UUID				    = "54ad014d-062b-4c49-97f0-9e291646ec1a";
	public final String CM_STORAGE_VSERVER_UUID					= "27bfb32f-baa1-4571-abb5-c644c132ceea";
	public final String CM_STORAGE_EXPORT_POLICY_UUID			= "7ff72b2a-2a6f-430b-932d-eb1061233c22";
	public final String CM_STORAGE_CLUSTER_UUID					= "49f5f09e-dcae-4922-98aa-0b4a58f27fda";
	public final String STORAGE_VOLUME_UUID					    = "2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026";
	public final String STORAGE_ARRAY_UUID						= "b5bb532a-5c0b-4574-86e4-4aace343a653";
}
