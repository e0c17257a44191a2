package com.soltevo.wfa.finders.crud.impl;

import com.soltevo.wfa.common.MapUtils;

import java.util.Map;

/**
 * Defines filter related constants and maps like those between dictionary entries, etc.
 */
public interface FilterConsts {

    /**
     * The map between the filter by key dictionary entry UUIDs, where each key is the
     * UUID of the filter by key DE, then the value in that item is the UUID of the
     * transient FDE.
     */
    Map<String, String> FILTER_BY_KEY_DICTIONARY_ENTRY_UUID_MAP = MapUtils.asMap(new String[] {
            "fd5d9f15-f6d9-4e71-aaf4-024aaaa627f2=4620eb86-b2e9-4ff9-aae7-d4265c767131",
            "fedbceba-96ef-4cad-b2b9-510f38113f28=8a6b1db5-6a10-4319-b7da-889afc630e61",
            "b8bb208b-fb0f-4657-9a73-fb788f90487c=f0de972f-618b-4f01-a8d3-5d58b4342e91",
            "3853d9c4-3c62-40de-a5cd-a99be18059ae=a321826a-0825-4cca-a988-62732c2d948a",
            "fb3ac3bc-404a-4c10-aa53-c2fed36c0d0b=8e19622c-8c5d-4234-8419-05e2e2307476",
            "a3d628da-e8fa-438c-8b1b-a4920090a9c9=44038169-a68d-4538-a4d6-917e60aa63f6",
            "faa12a50-0dd5-4c84-917f-5d5c85ef62e2=42774a0a-5c98-4624-90a1-583212e99ff9",
            "be096c40-97b0-4a7b-b63a-d0dda2df0a99=a8437b8f-a5a5-4900-bc3c-e67f5b713057",
            "722ae1e1-f89d-46c4-9474-7c5448605741=389ef82b-a942-4857-86be-36f814dbef36",
            "e75f5c6c-a065-4ddb-815f-4ef9203f0b14=24303a52-268d-45fa-b357-2a98f46b81df",
            "cfa08f71-c746-4941-8768-75eff05ef4a4=15724bdf-6346-4c1c-82ea-40e58e0657b8",
            "679f1502-3e70-4edc-8253-b82d3f56c2cd=f2954edb-fec6-4500-8ad7-2d35f6ae9923",
            "21a5ba18-3c7e-40be-a101-bd9c5279f2df=466dd30c-022f-4727-a1d2-d6c6524d5622",
            "51899278-e4b7-4097-ba2a-b693e88baef4=48887e31-2678-4566-a5bd-24700be0eda9",
            "fa68badc-8cde-4866-950b-cb1852dd09b0=41bb54c6-30d7-489b-add0-bee00aaaa66a"});

    /**
     * The UUID of CM vserver filter that has 'ClusterName' and 'ClusterUuid' properties.
     */
    String FILTER_CM_VSERVER_BY_NAME_CLUSTER_UUID_TO_BE_DELETED = "8c0d4140-d41e-47b3-a735-8eea071bfc70";

    /**
     * The UUID of the filter by key that should replace the 'FILTER_CM_VSERVER_BY_NAME_CLUSTER_UUID_TO_BE_DELETED'
     * filter in case the latter filter is required to be removed.
     */
    String FILTER_CM_VSERVER_BY_KEY_TO_BE_RETAINED = "af2cd42f-a157-4dba-805b-5a5c71775d9a";

    /**
     * The UUID of CM aggregate filter that has name, vserver, output format and granularity properties.
     */
    String FILTER_CM_AGGREGATE_BY_NAME_NODE_CLUSTER_TOBE_DELETED = "97465985-4a90-4c15-851f-8ffdefaaa7f8";

    /**
     * The UUID of the filter by key that should replace the 'FILTER_CM_AGGREGATE_BY_NAME_NODE_CLUSTER_TOBE_DELETED'
     * filter in case the latter filter is required to be removed.
     */
    String FILTER_CM_AGGREGATE_BY_KEY_TO_BE_RETAINED = "e6ee693c-5707-4936-bf27-99d6c8b319db";

    /**
     * Map from the removed filter to be replaced by filter.
     */
    Map<String, String> REPLACEMENT_FILTER_BY_DELETED_FILTER_UUID = MapUtils.asMap(new String[] {
        FILTER_CM_VSERVER_BY_NAME_CLUSTER_UUID_TO_BE_DELETED + "=" + FILTER_CM_VSERVER_BY_KEY_TO_BE_RETAINED,
        FILTER_CM_AGGREGATE_BY_NAME_NODE_CLUSTER_TOBE_DELETED + "=" + FILTER_CM_AGGREGATE_BY_KEY_TO_BE_RETAINED
    });
}
