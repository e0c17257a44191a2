/*
 * Stages cache-table data from extracted dump files into lowercase temporary tables under
 * wfa_staging, cleans it, and merges it into the public cache tables. Each step fills a property
 * map and either runs a named SQL script through SqlShell or runs one of the query templates here,
 * with PropertiesExpander filling the ${...} placeholders. extractToFiles records which tables
 * produced a dump file. extractFromFiles then loads each file into a temp table and removes rows
 * whose natural key is duplicated. Later steps repair broken foreign keys, translate keys against
 * the global object table, and merge or unload the rows. All of these steps share the dump-file
 * map and the set of tables without files.
 */
package com.soltevo.wfa.cache.execution;

import com.soltevo.wfa.cache.model.CacheTable;
import com.soltevo.wfa.cache.model.CacheTableColumn;
import com.soltevo.wfa.cache.model.ForeignKey;
import com.soltevo.wfa.common.CollectionPrinter;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.stats.MethodInvocationTimer;
import com.soltevo.wfa.util.PropertiesExpander;
import com.soltevo.wfa.util.SqlShell;
import com.seldania.util.MapOfLists;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds per-run state in its maps and sets, so one instance is meant to serve every table of one
 * run.
 */
public class TableProcessorImpl {

    /**
     * Name of the column that holds the translated primary key in temp tables; load selects it in
     * place of the primary key column.
     */
    private static final String GUID = "guid";
    /**
     * Left-joins the temp table to the referenced temp table and keeps rows whose non-null FK
     * value has no match, so a null FK never counts as broken.
     */
    private static final String FIND_BROKEN_FOREIGN_KEYS_QUERY =
            "SELECT t.*\n" +
                    "FROM ${temp_table} t\n" +
                    "LEFT JOIN ${referenced_temp_table} rt\n" +
                    "ON t.${fk_col} = rt.${referenced_col}\n" +
                    "WHERE rt.${referenced_col} IS NULL AND t.${fk_col} IS NOT NULL";

    /**
     * Groups on the natural key expression cut to 255 characters, so keys that differ only after
     * character 255 count as duplicates; the collation decides whether case matters.
     */
    private static final String FIND_DUPLICATES_QUERY =
            "SELECT ${natural_key_expr_with_substr} AS unique_key_expr, COUNT(*) AS number_of_rows_with_unique_key\n" +
                    "FROM ${temp_table}\n" +
                    "GROUP BY ${natural_key_expr_with_substr} COLLATE ${collation}\n" +
                    "HAVING number_of_rows_with_unique_key > 1";

    /**
     * Fetches every row in one duplicate group; the caller must escape the group value, because it
     * is inlined inside single quotes.
     */
    private static final String FIND_DUPLICATES_VALUES_QUERY =
            "SELECT * FROM ${temp_table}\n" +
                    "WHERE ${natural_key_expr_with_substr} = '${unique_key_expr_value}' COLLATE ${collation}";

    private SqlShell sqlShell;
    /**
     * Names (CacheTable.getName) of tables whose extractor returned no file; extractFromFiles uses
     * it to tell an empty extraction apart from a lost file.
     */
    private Set<String> tablesWithoutExtractedFile = new HashSet<String>();
    /**
     * Looked up by foreign table name when foreign keys are checked or translated; each such name
     * must map to a table, or getTempTableName fails on a null table.
     */
    private Map<String, CacheTable> cacheTableMap;
    /**
     * Keyed by CacheTable.getName; a missing entry is also how
     * checkSkippedCacheTablesRequiredForForiegnKeys recognises a skipped table.
     */
    private Map<String, File> tableNameToDumpFile = new HashMap<String, File>();
    /**
     * Stores temp table names without the wfa_staging prefix, in lowercase, e.g. "cm_volume".
     */
    private Set<String> extractedTempTables = new HashSet<String>();


    public TableProcessorImpl(SqlShell sqlShell, Map<String, CacheTable> cacheTableMap)
    {
        this.sqlShell = sqlShell;
        this.cacheTableMap = cacheTableMap;
    }

    public boolean isTableWithoutExtractedFile(CacheTable cacheTable) {
        return tablesWithoutExtractedFile.contains(cacheTable.getName());
    }

    private void setTableHasNoExtractedFile(CacheTable cacheTable)
    {
        tablesWithoutExtractedFile.add(cacheTable.getName());
    }

    /**
     * A null file marks the table as having nothing extracted. A non-null file is recorded and
     * clears any earlier mark, so the latest extraction for a table decides its state.
     */
    public void extractToFiles(Extractor extractor, CacheTable cacheTable) {
        MethodInvocationTimer invocationTimer = new MethodInvocationTimer().start();
        File dumpFile = extractor.extract(cacheTable);
        if (dumpFile == null) {
            setTableHasNoExtractedFile(cacheTable);
        } else {
            invocationTimer.lap("dump from remote", cacheTable.getName());
            tableNameToDumpFile.put(cacheTable.getName(), dumpFile);
            if (tablesWithoutExtractedFile.contains(cacheTable.getName())) {
                tablesWithoutExtractedFile.remove(cacheTable.getName());
            }
        }
    }


    public void extractFromFiles(CacheTable cacheTable, MapOfLists<String, String> warnings)
    {
        MethodInvocationTimer invocationTimer = new MethodInvocationTimer().start();
        String timerDesc = cacheTable.getName();

        // Dropping first lets the same table be processed again in one session without the CREATE
        // failing.
        sqlShell.execute("DROP TEMPORARY TABLE IF EXISTS " + getTempTableName(cacheTable));

        StringBuilder createTableStmt = new StringBuilder("CREATE TEMPORARY TABLE ");
        createTableStmt.append(getTempTableName(cacheTable)).append(" LIKE ").append(cacheTable.getName());
        // CREATE TABLE ... LIKE copies the public table's columns and indexes, including its
        // natural-key unique key, which is why removeUniqueKey must run before loading.
        sqlShell.execute(createTableStmt.toString());

        extractedTempTables.add(getTempTableName(cacheTable.getSchemaName(), cacheTable.getTableName()));

        // Must precede the load: duplicate natural keys would otherwise be rejected while loading,
        // before checkDuplicatesAndGenerateWarnings can report them.
        removeUniqueKey(cacheTable);

        sqlShell.execute("ALTER TABLE " + getTempTableName(cacheTable) + " ENGINE=MYISAM");

        invocationTimer.lap("create temp table", timerDesc);

        // load extracted file to a temp table
        File extractedFile = tableNameToDumpFile.get(cacheTable.getName());
        // Reached after the temp table exists, so a table with no extraction still leaves an empty
        // temp table for later joins to use.
        if (extractedFile == null)
        {
            // a table that had nothing extracted keeps its empty temp table
            if(isTableWithoutExtractedFile(cacheTable)) {
                return;
            }
            throw new WfaException("Table " + cacheTable.getName() + " has an extracted file that was not found");
        }

        // The third argument, false, is passed through to SqlShell.loadFromFile unchanged.
        sqlShell.loadFromFile(extractedFile, getTempTableName(cacheTable), false);

        invocationTimer.lap("load to temp table", timerDesc);


        // check for duplicates
        checkDuplicatesAndGenerateWarnings(cacheTable, warnings);

        invocationTimer.lap("check for duplicates", timerDesc);
    }

    /**
     * Finalizes the load of the cache table data (Validates its integrity, translates the foreign keys and loads it
     * to the global object table, etc).
     *
     * This execution is carried out after all the extracted data are loaded to the temp tables.
     *
     * @param cacheTable The cache table being processed
     * @param dataSourceInfoId the ID of the DFM that the data was extracted from
     */
    public void registerInObjectGlobal(CacheTable cacheTable, int dataSourceInfoId)
    {
        // Copied into a set so each foreign key's column can be tested for membership quickly.
        Set<String> naturalKeySet = new HashSet<String>(cacheTable.getNaturalKeys());

        // translate foreign keys that are part of the natural key
        for (ForeignKey foreignKey : cacheTable.getForeignKeys())
        {
            // Only translated FKs that are in the natural key are handled here; the rest wait for
            // translateForeignKeys. The natural key must hold translated IDs before rows are
            // registered in the object table.
            if (foreignKey.isTranslate() && naturalKeySet.contains(foreignKey.getColumnName()))
            {
                translateForeignKey(cacheTable,  foreignKey, dataSourceInfoId);
            }
        }

        // Runs with data_source_id set; a negative dataSourceInfoId would leave that placeholder
        // unfilled.
        sqlShell.execFromFile("com/soltevo/wfa/cache/execution/etl/registerInObjectGlobal.sql", getBasicProperties(cacheTable, dataSourceInfoId));
    }

    /**
     * Translate the foreign keys that are not part of the natural key
     * @param cacheTable The cache table being processed
     * @param dataSourceInfoId the ID of the DFM that the data was extracted from
     */
    public void translateForeignKeys(CacheTable cacheTable, int dataSourceInfoId)
    {
        Set<String> naturalKeySet = new HashSet<String>(cacheTable.getNaturalKeys());

        for (ForeignKey foreignKey : cacheTable.getForeignKeys())
        {
            // The exact complement of the filter in registerInObjectGlobal, so each translated FK
            // is handled by one of the two methods.
            if (foreignKey.isTranslate() && !naturalKeySet.contains(foreignKey.getColumnName()))
            {
                translateForeignKey(cacheTable,  foreignKey, dataSourceInfoId);
            }
        }

    }

    /**
     * Translate the primary key by setting the primary key column to correspond to the existing table IDs based on:
     *
     * the data source ID,
     * the type (cache table name), and
     * the natural key of the row
     *
     * if there is a row with a similar combination of properties, or a new primary key is generated otherwise
     *
     * @param cacheTable The cache table being processed
     * @param dataSourceInfoId the ID of the DFM that the data was extracted from
     */
    public void translatePrimaryKey(CacheTable cacheTable, int dataSourceInfoId)
    {
        final boolean caseSensitiveNaturalKey = cacheTable.isCaseSensitiveNaturalKey();
        // translate primary key
        CollectionPrinter<String> naturalKeysPrinter = new CollectionPrinter<String>(",", caseSensitiveNaturalKey ? "t.{0}" : "UPPER(t.{0})");

        Map<String, String> properties = getBasicProperties(cacheTable, dataSourceInfoId);
        // Overrides the natural_key_expr already set by getBasicProperties, so translatePK.sql
        // receives the column list.
        properties.put("natural_key_expr", naturalKeysPrinter.toStringNoSort(cacheTable.getNaturalKeys()));

        sqlShell.execFromFile("com/soltevo/wfa/cache/execution/etl/translatePK.sql", properties);
    }

    /**
     * Merges the data from the temp table into the original (public) cache table
     */
    public void load(CacheTable cacheTable, int dataSourceInfoId) {
        Map<String, String> properties = getBasicProperties(cacheTable, dataSourceInfoId);

        // analyze the columns to know which columns to return to null on update.
        Set<String> columnsToExclude = cacheTable.getNullableFKColumnsNotInNaturalKey();

        //SELECT clause part (multiple columns) for temp -> public insert
        CollectionPrinter<CacheTableColumn> selectClausePrinter = new SelectClausePrinter(columnsToExclude,
                cacheTable.getPrimaryKey()); //the primary key column is selected from the guid column
        // For columns [id, name, vol_id], where id is the primary key and vol_id is excluded, the
        // output would be t.guid, t.name and null.
        properties.put("select_expr", selectClausePrinter.toStringNoSort(cacheTable.getCacheTableColumns()));

        //UPDATE clause part (multiple columns) for temp -> public insert
        CollectionPrinter<CacheTableColumn> updateClausePrinter = new UpdateClausePrinter(columnsToExclude);
        // For excluded columns, UpdateClausePrinter returns null rather than a column name.
        properties.put("update_expr", updateClausePrinter.toStringNoSort(cacheTable.getCacheTableColumns()));
        sqlShell.execFromFile("com/soltevo/wfa/cache/execution/etl/load.sql", properties);
    }

    /**
     * remove the previous version rows from the data source and the extracted data from the global object table
     */
    public void unload(CacheTable cacheTable, int dataSourceInfoId) {
        Map<String, String> properties = getBasicProperties(cacheTable, dataSourceInfoId);
        sqlShell.execFromFile("com/soltevo/wfa/cache/execution/etl/unload.sql", properties);
    }

    /**
     * Update nullable non-natural key Foreign Keys
     */
    public void loadReferences(CacheTable cacheTable, int dataSourceInfoId) {
        // Uses the same column set that load wrote as null, so this pass restores those references
        // after the rows exist in the public table.
        Set<String> referencesToFix = cacheTable.getNullableFKColumnsNotInNaturalKey();

        for (ForeignKey fk: cacheTable.getForeignKeys()) {
            if(referencesToFix.contains(fk.getColumnName())) {
                updateFKReference(cacheTable, fk, dataSourceInfoId);
            }
        }
    }

    /**
     * Runs updateReference.sql once per FK column, with fk_col set to that column.
     */
    private void updateFKReference(CacheTable cacheTable, ForeignKey foreignKey, int dataSourceInfoId) {
        Map<String, String> properties = getBasicProperties(cacheTable, dataSourceInfoId);
        properties.put("fk_col", foreignKey.getColumnName());
        sqlShell.execFromFile("com/soltevo/wfa/cache/execution/etl/updateReference.sql", properties);
    }


    /**
     * Stop the validation of unique values.
     */
    private void removeUniqueKey(CacheTable cacheTable)
    {
        // The symbol is built from the public table name, e.g. "cm.volume" gives
        // "uk_cm_volume_natural_key"; it has to match the unique key's name in the copied table
        // definition.
        Map<String, String> properties = getBasicProperties(cacheTable);
        StringBuilder sb = new StringBuilder("uk_");
        sb.append(cacheTable.getName().replace(".", "_")).append("_natural_key");
        properties.put("uk_symbol", sb.toString());

        sqlShell.execFromFile("com/soltevo/wfa/cache/execution/etl/removeUniqueKey.sql", properties);
    }

    /**
     * Runs addGuid.sql on the temp table; load and translatePrimaryKey refer to the guid column it
     * names.
     */
    public void addGuidColumnToTempTable(CacheTable cacheTable)
    {
        Map<String, String> properties = getBasicProperties(cacheTable);

        sqlShell.execFromFile("com/soltevo/wfa/cache/execution/etl/addGuid.sql", properties);
    }

    /**
     * Indexes the natural-key columns before the duplicate queries group and filter on them.
     * SqlShell.createKeyColumnsLimitLength builds the column list for the temp table.
     */
    private void addIndexOnNaturalKeyColumnsOfTempTable(CacheTable cacheTable)
    {
        Map<String, String> properties = getBasicProperties(cacheTable);
        // The key name follows the same pattern as removeUniqueKey but with a "key_" prefix, e.g.
        // "key_cm_volume_natural_key".
        StringBuilder sb = new StringBuilder("key_");
        sb.append(cacheTable.getName().replace(".", "_")).append("_natural_key");
        properties.put("key_symbol", sb.toString());

        properties.put("unique_column_names", sqlShell.createKeyColumnsLimitLength(getTempTableName(cacheTable), cacheTable.getNaturalKeys(), true));

        sqlShell.execFromFile("com/soltevo/wfa/cache/execution/etl/addIndexOnNaturalKeyColums.sql", properties);
    }

    /**
     * Schema "CM" and table "Volume" give "wfa_staging.cm_volume"; only the schema_table part is
     * lowercased.
     */
    private String getTempTableName(CacheTable cacheTable) {
        return new StringBuilder("wfa_staging.").append(
                getTempTableName(cacheTable.getSchemaName(), cacheTable.getTableName())).toString();
    }

    private String getTempTableName(String schemeName, String tableName) {
        return new StringBuilder(schemeName).append("_").append(tableName).toString().toLowerCase();
    }

    /**
     * Passes -1 so the data_source_id placeholder is left out for steps that do not depend on a
     * data source.
     */
    private Map<String, String> getBasicProperties(CacheTable cacheTable) {
        return getBasicProperties(cacheTable, -1);
    }

    private Map<String, String> getBasicProperties(CacheTable cacheTable, final int dataSourceInfoId)
    {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("scheme_name", cacheTable.getSchemaName());
        properties.put("temp_table",  getTempTableName(cacheTable));

        // Zero is a valid id and is included; only negative values are omitted.
        if (dataSourceInfoId >= 0)
        {
            properties.put("data_source_id", String.valueOf(dataSourceInfoId));
        }
        // The object tables are per schema, e.g. schema "cm" gives wfa_staging.object_global_cm
        // and wfa_staging.object_local_cm.
        properties.put("object_global", "wfa_staging.object_global_" + cacheTable.getSchemaName());
        properties.put("object_local",  "wfa_staging.object_local_" + cacheTable.getSchemaName());
        properties.put("type",  cacheTable.getTableName());

        final boolean caseSensitiveNaturalKey = cacheTable.isCaseSensitiveNaturalKey();

        // Prefixes each key with the alias t, which the SQL scripts must give the temp table;
        // case-insensitive tables wrap each key in UPPER so that "abc" and "ABC" match.
        CollectionPrinter<String> naturalKeysPrinter = new CollectionPrinter<String>()
        {
            @Override
            public String text(String naturalKey)
            {
                return caseSensitiveNaturalKey ? "t." + naturalKey : "UPPER(t." + naturalKey + ")";
            }
        };
        // Keys [name, host], case-insensitive, give CONVERT(CONCAT_WS('_',
        // UPPER(t.name)…UPPER(t.host)), CHAR); CONCAT_WS skips null arguments.
        String naturalKeyExpr = "CONVERT(CONCAT_WS('_', " + naturalKeysPrinter.toStringNoSort(cacheTable.getNaturalKeys()) + "), CHAR)";
        properties.put("natural_key_expr",  naturalKeyExpr);
        // Cut to 255 characters, the same length used by the duplicate-check queries.
        properties.put("natural_key_expr_with_substr", "SUBSTRING(" + naturalKeyExpr + ", 1, 255)");
        properties.put("primary_key_col", cacheTable.getPrimaryKey());
        properties.put("public_table", cacheTable.getName());
        properties.put("guid", GUID);

        return properties;
    }


    private void translateForeignKey(CacheTable cacheTable,  ForeignKey foreignKey, int dataSourceInfoId)
    {
        Map<String, String> properties = getBasicProperties(cacheTable, dataSourceInfoId);

        properties.put("fk_col", foreignKey.getColumnName());
        properties.put("foreign_table_type", foreignKey.getForeignTableName());
        // The referenced table must also be in cacheTableMap; its temp table and primary key
        // column are what the FK values are mapped against.
        CacheTable referencedCacheTable = cacheTableMap.get(foreignKey.getForeignTableName());
        properties.put("referenced_temp_table", getTempTableName(referencedCacheTable));
        properties.put("referenced_primary_key_col", referencedCacheTable.getPrimaryKey());

        // A key is self-referencing when its foreign table name equals this table's short table
        // name; that case uses a separate script.
        if (!foreignKey.getForeignTableName().equals(cacheTable.getTableName()))
        {
            sqlShell.execFromFile("com/soltevo/wfa/cache/execution/etl/translateForeignKey.sql", properties);
        }
        else //foreignKey is self-referencing
        {
            sqlShell.execFromFile("com/soltevo/wfa/cache/execution/etl/translateSelfReferencingForeignKey.sql", properties);
        }
    }

    public void checkBrokenForeignKeysAndGenerateWarnings(CacheTable cacheTable, MapOfLists<String, String> warnings)
    {
        for (ForeignKey foreignKey : cacheTable.getForeignKeys())
        {
            // Untranslated foreign keys are skipped: they are neither checked nor repaired.
            if (!foreignKey.isTranslate())
            {
                continue;
            }
            Set<String> brokenFKRowPrimaryKeysToDelete = new HashSet<String>();

            // The properties are rebuilt for each FK, so the _tmp override for a self-referencing
            // FK does not carry over to the next key.
            Map<String, String> properties = getBasicProperties(cacheTable);
            properties.put("fk_col", foreignKey.getColumnName());
            CacheTable referencedCacheTable = cacheTableMap.get(foreignKey.getForeignTableName());
            properties.put("referenced_temp_table", getTempTableName(referencedCacheTable));
            properties.put("referenced_col", foreignKey.getForeignColumnName());

            //in case the column refers to self-table:
            if (foreignKey.getForeignTableName().equals(cacheTable.getTableName())) {
                // For a self-reference, the script makes a separate copy and the join reads it, so
                // the query joins two distinct tables instead of the temp table with itself.
                sqlShell.execFromFile("com/soltevo/wfa/cache/execution/etl/createTemporaryReferenceTable.sql", properties);
                properties.put("referenced_temp_table", getTempTableName(referencedCacheTable) + "_tmp");
            }

            // find any FK that are not pointing to an existing row.
            List<Map<String, String>> brokenFKRows = sqlShell.executeQueryAsStrings(
                    new PropertiesExpander(properties).expand(FIND_BROKEN_FOREIGN_KEYS_QUERY));

            // for each broken FK found, generate the needed warnings.
            for (Map<String, String> brokenFKRow : brokenFKRows)
            {
                // The primary key is read before guid is removed; the set keeps each row once,
                // even if it appears more than once.
                brokenFKRowPrimaryKeysToDelete.add(brokenFKRow.get(cacheTable.getPrimaryKey()));
                // Removing guid keeps it out of the column and value lists in the warning.
                brokenFKRow.remove(GUID);
                StringBuilder key = new StringBuilder("A row with broken foreign key was found for cache table '");
                // The warning key names the table and columns, so all broken rows of one table
                // with the same columns collect under a single key in warnings.
                key.append(cacheTable.getName()).append("', Columns: (").append(CollectionPrinter.STRING.toStringNoSort(brokenFKRow.keySet())).append(")");

                StringBuilder value = new StringBuilder("Values: (").append(CollectionPrinter.STRING.toStringNoSort(brokenFKRow.values())).append(")");
                value.append(" broken foreign key column: '").append(foreignKey.getColumnName()).append("'. No row exists in referenced table: '");
                value.append(foreignKey.getForeignTableName()).append("' with value ").append(brokenFKRow.get(foreignKey.getColumnName()));
                value.append(" in column: '").append(foreignKey.getForeignColumnName()).append("'");

                warnings.add(key.toString(), value.toString());
            }

            // The repair runs only after all broken rows for this FK are collected, so one
            // statement covers them all.
            if (!brokenFKRowPrimaryKeysToDelete.isEmpty())
            {
                // handle the table appropriately based on the foreign key description
                if (foreignKey.isDeletionCascading())
                {
                    // A cascading FK removes the whole row from the temp table, so it never
                    // reaches the public table.
                    sqlShell.execute("DELETE FROM " + getTempTableName(cacheTable) + " WHERE " + cacheTable.getPrimaryKey() +
                            " IN (" + toQuotedValueList(brokenFKRowPrimaryKeysToDelete) + ")");
                }
                else
                {
                    // set the foreign key value to null
                    sqlShell.execute("UPDATE " + getTempTableName(cacheTable) + " SET " + foreignKey.getColumnName() +
                            "=null WHERE " + cacheTable.getPrimaryKey() +
                            " IN (" + toQuotedValueList(brokenFKRowPrimaryKeysToDelete) + ")");
                }
            }
        }
    }

    /**
     * Adds to skippedCacheTableList, by full name, each referenced table that has no dump file
     * while this table still holds FK values pointing at missing rows in it.
     */
    public void checkSkippedCacheTablesRequiredForForiegnKeys(CacheTable cacheTable, List<String> skippedCacheTableList)
    {
        for (ForeignKey foreignKey : cacheTable.getForeignKeys())
        {
            if (!foreignKey.isTranslate())
            {
                continue;
            }

            Map<String, String> properties = getBasicProperties(cacheTable);
            properties.put("fk_col", foreignKey.getColumnName());
            CacheTable referencedCacheTable = cacheTableMap.get(foreignKey.getForeignTableName());
            properties.put("referenced_temp_table", getTempTableName(referencedCacheTable));
            properties.put("referenced_col", foreignKey.getForeignColumnName());

            //in case the column refers to self-table:
            if (foreignKey.getForeignTableName().equals(cacheTable.getTableName())) {
                // Self-references cannot point at a skipped table, so no query runs for them.
                continue;
            }

            // find any FK that are not pointing to an existing row.
            String queryForBrokenFK = new PropertiesExpander(properties).expand(FIND_BROKEN_FOREIGN_KEYS_QUERY);
            List<Map<String, String>> brokenFKRows = sqlShell.executeQueryAsStrings(queryForBrokenFK);

            // if broken foreign key rows are found, get their cache table 
            // and check if the cache table are skipped ones. Add this skipped cache table 
            // to skippedCacheTableList
            for (Map<String, String> brokenFKRow : brokenFKRows) 
            {
                // Every row in this loop belongs to the same FK, so the lookup gives the same
                // table each time. Tables are matched by short table name, and the first match in
                // iteration order wins.
                String foriegnTableName = foreignKey.getForeignTableName();
                // get the cache table using foreign table name
                CacheTable foreignCacheTable = null;
                for (CacheTable cache : cacheTableMap.values()) {
                   if (cache.getTableName().equals(foriegnTableName)) {
                       foreignCacheTable = cache;
                       break;
                   }
                }

                // test if the cache table foreignCacheTable is skipped one and also make sure 
                // it was not already added in skippedCacheTableList 
                if (foreignCacheTable != null && 
                        tableNameToDumpFile.get(foreignCacheTable.getName()) == null && 
                        !skippedCacheTableList.contains(foreignCacheTable.getName())) {
                    skippedCacheTableList.add(foreignCacheTable.getName());
                    // Once the table is added, the remaining rows cannot change the result, so the
                    // loop over rows stops.
                    break;
                }
            }
        }
    }

    private void checkDuplicatesAndGenerateWarnings(CacheTable cacheTable, MapOfLists<String, String> warnings)
    {
        try
        {
            // The index is added after loading and before the grouping query.
            addIndexOnNaturalKeyColumnsOfTempTable(cacheTable);

            List<String> primaryKeysToDelete = new LinkedList<String>();
            final Map<String, String> properties = getBasicProperties(cacheTable);
            // No t. prefix here, because the duplicate queries use the temp table without an
            // alias; that is why the basic natural_key_expr_with_substr is replaced.
            CollectionPrinter<String> naturalKeysPrinter = new CollectionPrinter<String>(",", cacheTable.isCaseSensitiveNaturalKey() ? "{0}" : "UPPER({0})");
            properties.put("natural_key_expr_with_substr",
                    "SUBSTRING(CONVERT(CONCAT_WS('_', " + naturalKeysPrinter.toStringNoSort(cacheTable.getNaturalKeys()) + "), CHAR), 1, 255)");
            // utf8_bin compares byte for byte, so keys that differ only in case stay distinct;
            // utf8_general_ci treats them as equal.
            properties.put("collation", cacheTable.isCaseSensitiveNaturalKey() ? "utf8_bin" : "utf8_general_ci");

            // find natural keys that appear twice or more
            List<Map<String, String>> uniqueKeyRows = sqlShell.executeQueryAsStrings(
                    new PropertiesExpander(properties).expand(FIND_DUPLICATES_QUERY));

            for (Map<String, String> uniqueKeyRow : uniqueKeyRows)
            {
                // for each two or more rows with same natural key,
                // find the values of deferring rows, print warnings and delete them.
                String unique_key_expr_value = uniqueKeyRow.get("unique_key_expr");
                // escape quotes and backslashes
                unique_key_expr_value = unique_key_expr_value.replaceAll("(['\\\\])", "\\\\$1");

                properties.put("unique_key_expr_value", unique_key_expr_value);
                List<Map<String, String>> duplicateRows = sqlShell.executeQueryAsStrings(
                        new PropertiesExpander(properties).expand(FIND_DUPLICATES_VALUES_QUERY));

                StringBuilder key = new StringBuilder("Duplicate rows found for cache table '");
                // The column names for the warning key come from the first duplicate row.
                key.append(cacheTable.getName()).append("', Columns: (").append(CollectionPrinter.STRING.toStringNoSort(duplicateRows.get(0).keySet())).append(")");
                StringBuilder value = new StringBuilder("Rows:");
                boolean first = true;
                for (Map<String, String> duplicateRow : duplicateRows)
                {
                    // The first row returned in each group is kept and the others are deleted. No
                    // ORDER BY is used, so which row survives depends on the order the query
                    // returns them in.
                    if (!first)
                    {
                        // This row will be deleted. Add its primary key to a list that is later used
                        // to delete the row, which is part of the duplication.
                        primaryKeysToDelete.add(duplicateRow.get(cacheTable.getPrimaryKey()));
                    }
                    first = false;
                    value.append(" (") ;
                    value.append(new CollectionPrinter<Map.Entry<String, String>>()
                    {
                        @Override
                        public String text(Map.Entry<String, String> stringStringEntry)
                        {
                            // Null values are printed as the text "null" rather than left blank.
                            return stringStringEntry.getValue() == null ? "null" : stringStringEntry.getValue();
                        }
                    }.toStringNoSort(duplicateRow.entrySet())).append(")");
                }

                warnings.add(key.toString(), value.toString());
            }

            // All duplicate groups are deleted in one statement after every warning has been
            // built, so the per-group queries never see rows removed partway through.
            if (!primaryKeysToDelete.isEmpty())
            {
                sqlShell.execute("DELETE FROM " + getTempTableName(cacheTable) + " WHERE " + cacheTable.getPrimaryKey() +
                        " IN (" + toQuotedValueList(primaryKeysToDelete) + ")");
            }
        }
        catch (Exception e)
        {
            throw new CacheException("Failed to generate warnings for duplicate rows in cache table " + cacheTable.getName(), e);
        }
    }

    /**
     * Returns the live set, so callers see later additions and their own changes affect this
     * object.
     */
    public Set<String> getExtractedTempTables() {
        return extractedTempTables;
    }

    /**
     * Produces an SQL IN list, e.g. [a, O'B, null] gives 'a', 'O\'B', NULL; an empty collection
     * gives an empty string, which is why callers check for emptiness first.
     */
    private static String toQuotedValueList(Collection<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            if (value == null) {
                sb.append("NULL");
            } else {
                // escape quotes and backslashes
                sb.append('\'').append(value.replaceAll("(['\\\\])", "\\\\$1")).append('\'');
            }
        }
        return sb.toString();
    }

    /**
     * Builds the "col=VALUES(col)" assignments for the update part of load.sql; the pattern is
     * applied to the name returned by text.
     */
    private static class UpdateClausePrinter extends CollectionPrinter<CacheTableColumn>
    {
        private final Set<String> columnsToExclude;

        public UpdateClausePrinter(Set<String> columnsToExclude)
        {
            super(", ", "{0}=VALUES({0})");
            this.columnsToExclude = columnsToExclude;
        }

        @Override
        public String text(CacheTableColumn cacheTableColumn)
        {
            if (columnsToExclude.contains(cacheTableColumn.getName())) {
                return null;
            }

            return cacheTableColumn.getName();
        }
    }

    /**
     * Uses the default printer settings and returns the complete select expression for each column
     * from text.
     */
    private static class SelectClausePrinter extends CollectionPrinter<CacheTableColumn> {
        private final Set<String> columnsToExclude;
        private String primaryKeyColumn;

        public SelectClausePrinter(Set<String> columnsToExclude, String primaryKeyColumn) {
            this.columnsToExclude = columnsToExclude;
            this.primaryKeyColumn = primaryKeyColumn;
         }

        @Override
        public String text(CacheTableColumn cacheTableColumn) {
        if (columnsToExclude.contains(cacheTableColumn.getName())) {
            return "null";
        }
        // The primary key column reads t.guid, the translated key, instead of the extracted value;
        // every other column reads its own t. column.
        return "t." + (cacheTableColumn.getName().equals(primaryKeyColumn) ? GUID : cacheTableColumn.getName());
    }
}

}
