package com.soltevo.wfa.cache.execution;

import com.soltevo.wfa.cache.model.CacheQuery;
import com.soltevo.wfa.cache.model.CacheTable;
import com.soltevo.wfa.cache.model.SqlDataProviderType;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.util.PropertiesExpander;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queries OCUM's change record table and uses that info to extract only changed tables.
 *
 */
public class OCUM6xExtractor extends SqlBasedExtractor {

    private static final String QUERY_UPDATE_TIMESTAMP = "SELECT DISTINCT updateTime FROM netapp_model_view.change_record ORDER BY updateTime DESC LIMIT 1";
    /**
     * PropertiesExpander fills the placeholder in preProcess with the last update time stored for
     * this data source.
     */
    private static final String QUERY_CHANGED_OBJECTS = "SELECT DISTINCT objectType FROM netapp_model_view.change_record WHERE updateTime > \" ${last_update_time_from_db} \" ORDER BY objectType DESC ";
    private static final String TABLE_PREFIX = "netapp_model_view.";
    private static final String CLUSTER_TABLE = TABLE_PREFIX + "cluster";
    private static final String OBJECT_NODE = "cluster_node";
    private static final String NODE_TABLE_NAME = "node";
    private static final String OCUM_VIEW_TABLE_PREFIX = "ocum_view.";

    //For each extractor(OCUM instance), the list of model view tables of ocum to be extracted.
    //If list is null, then extract all tables.
    private List<String> changedTableList = null;

    public OCUM6xExtractor(DataSourceInfo dataSourceInfo, SqlDataProviderType sqlDataProviderType) {
        super(dataSourceInfo, sqlDataProviderType);
    }

    /**
     * On failure, will go back to extracting all tables.
     */
    @Override
    public void preProcess() {
        // Reset first so a failure or early return always means extracting every table.
        changedTableList = null;
        try {
            //Get last update time from db.
            long lastUpdateTimeFromDB = dsDao.getConnectionDetailsByDataSourceId(dataSourceInfo.getId()).getLastUpdateTime();
            Map<String, String> properties = new HashMap<>();
            properties.put("last_update_time_from_db", String.valueOf(lastUpdateTimeFromDB));

            // Changed objects are read against the old timestamp before the new one is fetched and
            // saved below.
            List<String> changedObjectList = sqlShell.getResultList(new PropertiesExpander(properties).expand(QUERY_CHANGED_OBJECTS));
            List<String> resultList = sqlShell.getResultList(QUERY_UPDATE_TIMESTAMP);
            // No change record means no timestamp. The list stays null and every table is
            // extracted.
            if((resultList == null) || (resultList.isEmpty())) {
                return;
            }
            String updateTimeStampFromOCUMStr = resultList.get(0); //only need the first timestamp

            //Setup lastUpdateTime from OCUM in the database for next update
            Long lastUpdateTimeFromOCUM = new Long(updateTimeStampFromOCUMStr);
            // Saved before the decision below, so the next run compares against this timestamp
            // even when this run extracts everything.
            dataSourceInfo.getConnectionDetails().setLastUpdateTime(lastUpdateTimeFromOCUM);
            dsDao.saveDataSource(dataSourceInfo);

            //If last dB update timestamp is older than 1 hour, then it is assumed that this is a large time backlog
            //that needs a whole clean update, otherwise pick the changed tables list to be merged.
            long timeDiffinSecs = (lastUpdateTimeFromOCUM - lastUpdateTimeFromDB)/1000;
            // Zero means no time was stored yet. The values are divided by 1000 into seconds, so
            // e.g. 1,000,000 and 4,700,000 give 3700 s, which exceeds 3600 and forces a full
            // extraction.
            if( (lastUpdateTimeFromDB == 0) || (timeDiffinSecs > 3600) ) {
                return;
            } else {
                populateChangedTableList(changedObjectList);
            }
        } catch(Exception e){
            // Any failure, including an unparsable timestamp, falls back to extracting all tables.
            changedTableList = null;
        }
        super.preProcess();
    }

    private void populateChangedTableList(List<String> changedObjectList) {
        changedTableList = new ArrayList<>();
        //The resource pool tables are always extracted
        changedTableList.add(OCUM_VIEW_TABLE_PREFIX + "resource_pool_aggregates");
        changedTableList.add(OCUM_VIEW_TABLE_PREFIX + "resource_pool");
        // Maps change-record object types to model view table names. Unlisted types map directly
        // onto netapp_model_view.<type>.
        for (String objType : changedObjectList) {
            switch (objType) {
                case "vserver":
                    changedTableList.add(TABLE_PREFIX + objType);
                    changedTableList.add(OCUM_VIEW_TABLE_PREFIX + "vserver_destination");
                    break;

                case "network_lif":
                    changedTableList.add(TABLE_PREFIX + objType);
                    changedTableList.add(TABLE_PREFIX + "network_lif_derived");
                    break;

                case "fcp_lif":
                    changedTableList.add(TABLE_PREFIX + objType);
                    changedTableList.add(TABLE_PREFIX + "fcp_lif_derived");
                    break;

                case "cluster_node":
                    changedTableList.add(TABLE_PREFIX + NODE_TABLE_NAME);
                    break;

                case "infinitevol_storage_service":
                    changedTableList.add(TABLE_PREFIX + "storage_service");
                    break;

                case "ontap_job_schedule":
                    changedTableList.add(TABLE_PREFIX + "job_schedule");
                    break;

                case "portset_port":
                    changedTableList.add(TABLE_PREFIX + "portset_to_port");
                    break;

                case "portsetigroupref":
                    changedTableList.add(TABLE_PREFIX + "portset_to_igroup");
                    break;

                case "tree_quota":
                    changedTableList.add(TABLE_PREFIX + "qtree_quota");
                    break;

                case "vserveraggregaterelationship":
                    changedTableList.add(TABLE_PREFIX + "vserver_to_aggregate");
                    break;

                default:
                    changedTableList.add(TABLE_PREFIX + objType);
                    break;
            }
        }
    }

    /**
     * Checks if ANY of the tables referenced in the cache query exist in changedTableList,
     * @param cacheQuery
     * @return false, if and only if tables in cache query do not belong to changedTableList
     */
    private boolean checkIfCacheTableNeedsUpdation(String cacheQuery) {
        // A changed cluster forces every table to be refreshed.
        if (changedTableList == null || changedTableList.contains(CLUSTER_TABLE)) {
            //No list of changed tables, or the cluster changed: update everything
            return true;
        }

        for(String tableName : changedTableList) {
            // Plain substring test, so a changed "netapp_model_view.volume" also matches any query
            // naming a table that starts with that text.
            if(cacheQuery.contains(tableName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Skips tables whose cache query references no changed table.
     *
     * @param cacheTable target for population
     */
    @Override
    public File extract(CacheTable cacheTable) {
        CacheQuery cacheQueryForTable = sqlDataProviderType.getCacheQueryForTable(cacheTable);
        // Tables without a query fall through to the superclass, which returns null for them.
        if(cacheQueryForTable != null && cacheQueryForTable.getQuery()!= null) {
            String query = cacheQueryForTable.getQuery();
            if(!checkIfCacheTableNeedsUpdation(query)) {
                // Null tells the caller no file was produced for this table.
                return null;
            }
        }
        return super.extract(cacheTable);
    }

}
