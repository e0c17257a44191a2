/*
 * Stages each cache table through a temporary table in the wfa_staging schema and then runs SQL
 * scripts on it. extractToFiles asks the Extractor for a dump file and records either its path or
 * the fact that there is none. extractFromFiles reads that record, so for a given table it must
 * run after extractToFiles on the same instance. extractFromFiles rebuilds the temp table, loads
 * the dump into it and removes rows with duplicate natural keys, adding warnings as it goes. The
 * remaining public methods feed the properties built by getBasicProperties into SQL resource
 * scripts that translate keys, register, load and unload rows.
 */
package com.soltevo.wfa.cache.execution.etl;

import com.soltevo.wfa.cache.execution.CacheException;
import com.soltevo.wfa.cache.execution.Extractor;
import com.soltevo.wfa.cache.model.CacheTable;
import com.soltevo.wfa.cache.model.CacheTableColumn;
import com.soltevo.wfa.cache.model.ForeignKey;
import com.soltevo.wfa.common.CollectionPrinter;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.stats.MethodInvocationTimer;
import com.soltevo.wfa.util.PropertiesExpander;
import com.soltevo.wfa.util.SqlShell;
import com.soltevo.wfa.util.SqlShellException;
import com.seldania.util.MapOfLists;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TableProcessorImpl {
	/**
	 * Name of the column that stands in for the primary key in the load select clause; it is also
	 * removed from broken-row warnings.
	 */
	private static final String GUID = "guid";

	/**
	 * Finds temp-table rows whose non-null foreign key value has no matching row in the referenced
	 * temp table.
	 */
	private static final String FIND_BROKEN_FOREIGN_KEYS_QUERY =
			"SELECT t.*\n" +
					"FROM ${temp_table} t\n" +
					"LEFT JOIN ${referenced_temp_table} rt\n" +
					"ON t.${fk_col} = rt.${referenced_col}\n" +
					"WHERE rt.${referenced_col} IS NULL AND t.${fk_col} IS NOT NULL";

	/**
	 * Returns one row for each natural-key value combination that occurs more than once, plus a
	 * count column that the caller skips when it builds its WHERE clause.
	 */
	private static final String FIND_DUPLICATES_QUERY =
            "SELECT ${unique_column_names}, COUNT(*) AS number_of_rows_with_unique_key\n" +
			"FROM ${temp_table}\n" +
			"GROUP BY ${unique_column_names}\n" +
			"HAVING number_of_rows_with_unique_key > 1";
	
	private SqlShell sqlShell;
	/**
	 * Holds the names, as given by getName(), of tables whose extractor returned no file;
	 * extractFromFiles uses it to tell an expected gap from an error.
	 */
	private Set<String> tablesWithoutExtractedFile = new HashSet<String>();
	/**
	 * Looked up by ForeignKey.getForeignTableName() to find the referenced table's temp table,
	 * primary key and natural keys.
	 */
	private Map<String, CacheTable> cacheTableMap;
	/**
	 * Maps getName() to the dump path that extractToFiles records and extractFromFiles reads.
	 */
	private Map<String, String> tableNameToDumpFilePath = new HashMap<String, String>();
	
	public TableProcessorImpl(SqlShell sqlShell, Map<String, CacheTable> cacheTableMap) {
		this.sqlShell = sqlShell;
		this.cacheTableMap = cacheTableMap;
	}
	
	public boolean isTableWithoutExtractedFile(CacheTable cacheTable) {
		return tablesWithoutExtractedFile.contains(cacheTable.getName());
	}
	
	private void setTableHasNoExtractedFile(CacheTable cacheTable) {
		tablesWithoutExtractedFile.add(cacheTable.getName());
	}
	
	public void extractToFiles(Extractor extractor, CacheTable cacheTable) {
        MethodInvocationTimer invocationTimer = new MethodInvocationTimer().start();
        String timerDesc = cacheTable.getName();
		// A null result marks the table as having no extracted file instead of failing.
		File dumpFile = extractor.extract(cacheTable);
		invocationTimer.lap("dump from remote", timerDesc);
		if(dumpFile == null) {
			setTableHasNoExtractedFile(cacheTable);
		} else {
			tableNameToDumpFilePath.put(cacheTable.getName(), dumpFile.getPath());
		}
	}
	
	public void extractFromFiles(
			CacheTable cacheTable,
			MapOfLists<String, String> warnings) {
        MethodInvocationTimer invocationTimer = new MethodInvocationTimer().start();
        String timerDesc = cacheTable.getName();

		// Dropping any earlier temp table first lets the method run repeatedly in one session.
		sqlShell.execute("DROP TEMPORARY TABLE IF EXISTS " + getTempTableName(cacheTable));
		StringBuilder createTableStmt = new StringBuilder("CREATE TEMPORARY TABLE ");			
		createTableStmt.append(getTempTableName(cacheTable)).append(" LIKE ").append(
				cacheTable.getName());
		sqlShell.execute(createTableStmt.toString());
		// Loading happens with no natural-key unique key on the temp table, so duplicate rows in
		// the dump do not stop the load; the duplicate check handles them afterwards.
		removeUniqueKey(cacheTable);
        invocationTimer.lap("create temp table", timerDesc);
		String extractedFilePath = tableNameToDumpFilePath.get(cacheTable.getName());
		// The temp table is created before this check, so a table with no dump file still ends up
		// with an empty temp table.
		if (extractedFilePath == null) {
			if(isTableWithoutExtractedFile(cacheTable)) {
				return;
			}
			throw new WfaException("Table " + cacheTable.getName() +
				" has an extracted file that was not found");
		}
		
		sqlShell.loadFromFile(new File(extractedFilePath), getTempTableName(cacheTable), false);
        invocationTimer.lap("load to temp table", timerDesc);

		checkDuplicatesAndGenerateWarnings(cacheTable, warnings);
        invocationTimer.lap("check for duplicates", timerDesc);
	}

	public void registerInObjectGlobal(
			CacheTable cacheTable, int dataSourceInfoId) {
		// Only translated foreign keys whose column belongs to the natural key are handled here,
		// before the registration script runs; translateForeignKeys handles the rest, so between
		// them each translated key is handled once.
		Set<String> naturalKeySet = new HashSet<String>(cacheTable.getNaturalKeys());
		for(ForeignKey foreignKey : cacheTable.getForeignKeys()) {
			if(foreignKey.isTranslate() &&
					naturalKeySet.contains(foreignKey.getColumnName())) {
		        
				translateForeignKey(cacheTable, foreignKey, dataSourceInfoId);
			}
		}
		
		sqlShell.execFromFile("com/soltevo/wfa/cache/execution/etl/registerInObjectGlobal.sql",
				getBasicProperties(cacheTable, dataSourceInfoId));
	}
	
	public void translateForeignKeys(CacheTable cacheTable, int dataSourceInfoId) {
		Set<String> naturalKeySet = new HashSet<String>(cacheTable.getNaturalKeys());
		for(ForeignKey foreignKey : cacheTable.getForeignKeys()) {
			if(foreignKey.isTranslate() &&
					!naturalKeySet.contains(foreignKey.getColumnName())) {
		        
				translateForeignKey(cacheTable, foreignKey, dataSourceInfoId);
			}
		}
	}

	
	public void translatePrimaryKey(CacheTable cacheTable, int dataSourceInfoId) {
		// For natural keys code and region that are not case sensitive, this produces
		// UPPER(t.code),UPPER(t.region) and replaces the natural_key_expr value that
		// getBasicProperties set.
		CollectionPrinter<String> naturalKeysPrinter =
				new CollectionPrinter<String>(",",
						cacheTable.isCaseSensitiveNaturalKey() ?
						"t.{0}" : "UPPER(t.{0})");
		
		Map<String, String> properties = getBasicProperties(cacheTable, dataSourceInfoId);
		properties.put("natural_key_expr",
			naturalKeysPrinter.toStringNoSort(cacheTable.getNaturalKeys()));
		
		sqlShell.execFromFile("com/soltevo/wfa/cache/execution/etl/translatePK.sql",
			properties);
	}
	
	public void load(CacheTable cacheTable, int dataSourceInfoId) {
		Map<String, String> properties = getBasicProperties(cacheTable, dataSourceInfoId);

		// Nullable foreign key columns outside the natural key are loaded as null and left out of
		// the update clause; loadReferences later fills exactly this same set of columns.
		Set<String> columnsToExclude = cacheTable.getNullableFKColumnsNotInNaturalKey();
		CollectionPrinter<CacheTableColumn> selectClausePrinter =
				new SelectClausePrinter(columnsToExclude,
                        cacheTable.getPrimaryKey());
		properties.put("select_expr",
				selectClausePrinter.toStringNoSort(
						cacheTable.getCacheTableColumns()));

		CollectionPrinter<CacheTableColumn> updateClausePrinter =
				new UpdateClausePrinter(columnsToExclude);
	
		properties.put("update_expr",
				updateClausePrinter.toStringNoSort(cacheTable.getCacheTableColumns()));
		sqlShell.execFromFile("com/soltevo/wfa/cache/execution/etl/load.sql",
				properties);
	}

	public void unload(CacheTable cacheTable, int dataSourceInfoId) {
		Map<String, String> properties = getBasicProperties(cacheTable, dataSourceInfoId);

		sqlShell.execFromFile("com/soltevo/wfa/cache/execution/etl/unload.sql",
				properties);
	}
	
	
	public void loadReferences(CacheTable cacheTable, int dataSourceInfoId) {
		// This uses the same column set that load excluded, so each reference that load wrote as
		// null gets updated here.
		Set<String> referencesToFix = cacheTable.getNullableFKColumnsNotInNaturalKey();
		for(ForeignKey foreignKey : cacheTable.getForeignKeys()) {
			if(referencesToFix.contains(foreignKey.getColumnName())) {
				updateFKReference(cacheTable, foreignKey, dataSourceInfoId);
			}
		}
	}

	private void updateFKReference(CacheTable cacheTable,
			ForeignKey foreignKey, int dataSourceInfoId) {
		Map<String, String> properties = getBasicProperties(cacheTable, dataSourceInfoId);
		
		properties.put("fk_col", foreignKey.getColumnName());
		sqlShell.execFromFile("com/soltevo/wfa/cache/execution/etl/updateReference.sql",
				properties);
	}
	
	private void addUniqueKey(CacheTable cacheTable) {
		Map<String, String> properties = getBasicProperties(cacheTable);
		// A table named crm.account gets the constraint symbol uk_crm_account_natural_key;
		// removeUniqueKey builds the same symbol, so the two scripts act on the same key.
		StringBuilder sb = new StringBuilder("uk_");
		sb.append(cacheTable.getName().replace(".", "_")).append("_natural_key");

		properties.put("uk_symbol", sb.toString());
		properties.put("unique_column_names",
				CollectionPrinter.STRING.toStringNoSort(cacheTable.getNaturalKeys()));
			sqlShell.execFromFile("com/soltevo/wfa/cache/execution/etl/addUniqueKey.sql", properties);
	}
	
	private void removeUniqueKey(CacheTable cacheTable) {
		Map<String, String> properties = getBasicProperties(cacheTable);
		StringBuilder sb = new StringBuilder("uk_");
		sb.append(cacheTable.getName().replace(".", "_")).append("_natural_key");

		properties.put("uk_symbol", sb.toString());
			sqlShell.execFromFile("com/soltevo/wfa/cache/execution/etl/removeUniqueKey.sql", properties);
	}
	
	public void addKeyAndGuid(CacheTable cacheTable) {
		Map<String, String> properties = getBasicProperties(cacheTable);
		// Uses the key_ prefix, so this symbol never matches the uk_ symbol that the duplicate
		// check adds and drops.
		StringBuilder sb = new StringBuilder("key_");
		sb.append(cacheTable.getName().replace(".", "_")).append("_natural_key");

		properties.put("key_symbol", sb.toString());
		properties.put("unique_column_names",
				CollectionPrinter.STRING.toStringNoSort(cacheTable.getNaturalKeys()));
			sqlShell.execFromFile("com/soltevo/wfa/cache/execution/etl/addKeyAndGuid.sql", properties);
	}

	/**
	 * Schema crm and table account give wfa_staging.crm_account; every script and ad hoc statement
	 * in this class reaches the temp tables through this name.
	 */
	private String getTempTableName(CacheTable cacheTable) {
		return new StringBuilder("wfa_staging.").append(cacheTable.getSchemaName()).
				append("_").append(cacheTable.getTableName()).toString();
	}
	
	private Map<String, String> getBasicProperties(CacheTable cacheTable) {
		// Passing -1 leaves data_source_id out of the properties, for scripts that do not use it.
		return getBasicProperties(cacheTable, -1);	
	}
	
	/**
	 * Builds the placeholder values that the SQL scripts and query templates expand; callers add
	 * their own keys or overwrite existing ones.
	 */
	private Map<String, String> getBasicProperties(
			final CacheTable cacheTable, int dataSourceInfoId) {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("scheme_name", cacheTable.getSchemaName());
		properties.put("temp_table", getTempTableName(cacheTable));
		if(dataSourceInfoId >= 0) {
			properties.put("data_source_id", String.valueOf(dataSourceInfoId));
		}
		properties.put("object_global", "wfa_staging.object_global_" + cacheTable.getSchemaName());
		properties.put("object_local", "wfa_staging.object_local_" + cacheTable.getSchemaName());
		properties.put("type", cacheTable.getTableName());
		// Case-insensitive natural keys are wrapped in UPPER, so their values are matched
		// regardless of case.
		final CollectionPrinter<String> naturalKeysPrinter =
				new CollectionPrinter<String>() {
					@Override
					public String text(String naturalKey) {
						return 
								cacheTable.isCaseSensitiveNaturalKey() ?
										("t." + naturalKey) :
										("UPPER(t." + naturalKey + ")");
					}
				};
		properties.put("natural_key_expr",
				naturalKeysPrinter.toStringNoSort(cacheTable.getNaturalKeys()));
		properties.put("primary_key_col", cacheTable.getPrimaryKey());
		properties.put("public_table", cacheTable.getName());
		properties.put("guid", GUID);
		
		return properties;
	}
	
	private void translateForeignKey(CacheTable cacheTable, ForeignKey foreignKey, int dataSourceInfoId) {
		Map<String, String> properties = getBasicProperties(cacheTable, dataSourceInfoId);
		properties.put("fk_col", foreignKey.getColumnName());
		properties.put("foreign_table_type", foreignKey.getForeignTableName());
		// The referenced table's natural keys are prefixed with rt and wrapped in UPPER when it is
		// not case sensitive.
		CacheTable referencedCacheTable = cacheTableMap.get(foreignKey.getForeignTableName());
		properties.put("referenced_temp_table", getTempTableName(referencedCacheTable));
		properties.put("referenced_primary_key_col", referencedCacheTable.getPrimaryKey());


			CollectionPrinter<String> naturalKeysPrinter =
				new CollectionPrinter<String>(",",
                        referencedCacheTable.isCaseSensitiveNaturalKey() ?
								"rt.{0}" : "UPPER(rt.{0})");
		properties.put("referenced_table_natural_key_expr",
			naturalKeysPrinter.toStringNoSort(referencedCacheTable.getNaturalKeys()));

		
		// A foreign key that points back to its own table gets a separate script, chosen by
		// comparing the foreign table name with getTableName().
		if(!foreignKey.getForeignTableName().equals(cacheTable.getTableName())) {
			sqlShell.execFromFile("com/soltevo/wfa/cache/execution/etl/translateForeignKey.sql",
					properties);
		} else {
			sqlShell.execFromFile("com/soltevo/wfa/cache/execution/etl/translateSelfReferencingForeignKey.sql",
					properties);		
		}
	}
	
	/**
	 * Only translated foreign keys are checked; for each one the broken rows become warnings and
	 * are then removed or have their key nulled in the temp table.
	 */
	public void checkBrokenForeignKeysAndGenerateWarnings(CacheTable cacheTable, MapOfLists<String, String> warnings) {		
		for(ForeignKey foreignKey : cacheTable.getForeignKeys()) {
			if(!foreignKey.isTranslate()) {
				continue;
			}

            // Rebuilt for each foreign key, so one key's DELETE or UPDATE touches only the rows
            // broken for that key.
            Set<String> brokenFKRowPrimaryKeysToDelete = new HashSet<String>();

			Map<String, String> properties = getBasicProperties(cacheTable);
			properties.put("fk_col", foreignKey.getColumnName());
			
			CacheTable referencedCacheTable = cacheTableMap.get(foreignKey.getForeignTableName());
			properties.put("referenced_temp_table", getTempTableName(referencedCacheTable));
			properties.put("referenced_col", foreignKey.getForeignColumnName());

			if(foreignKey.getForeignTableName().equals(cacheTable.getTableName())) {
				// self reference. Temp table needed, because can't work on same table twice in the same query			
				sqlShell.execFromFile("com/soltevo/wfa/cache/execution/etl/createTemporaryReferenceTable.sql",
						properties);	
				// This is overwritten only after the copy script has run, so that script still
				// sees the original referenced temp table name while the query reads from the
				// copy.
				properties.put("referenced_temp_table", getTempTableName(referencedCacheTable) + "_tmp");
			}

            List<Map<String, String>> brokenFKRows = sqlShell.executeQueryAsStrings(new PropertiesExpander(
							properties).expand(FIND_BROKEN_FOREIGN_KEYS_QUERY));
			
			for(Map<String, String> brokenFKRow : brokenFKRows) {
                brokenFKRowPrimaryKeysToDelete.add(brokenFKRow.get(cacheTable.getPrimaryKey()));
				// The guid column is left out of the warning's column and value lists.
				brokenFKRow.remove(GUID);
				
				StringBuilder key = new StringBuilder("A row with broken foreign key was found for cache table '");
				key.append(cacheTable.getName()).append("', Columns: (").
					append(CollectionPrinter.STRING.toStringNoSort(brokenFKRow.keySet())).append(")");
				
				StringBuilder value = new StringBuilder("Values: (").
						append(CollectionPrinter.STRING.toStringNoSort(brokenFKRow.values())).append(")");
				value.append(" broken foreign key column: '").append(foreignKey.getColumnName()).
						append("'. No row exists in referenced table: '");
				value.append(foreignKey.getForeignTableName()).append("' with value ").
					append(brokenFKRow.get(foreignKey.getColumnName()));
				value.append(" in column: '").append(foreignKey.getForeignColumnName()).append("'");
				
				warnings.add(key.toString(), value.toString());
			}

            // Cascading keys delete the broken rows; other keys keep the rows and set the broken
            // column to null.
            if(brokenFKRowPrimaryKeysToDelete.size() > 0)
            {
                if(foreignKey.isDeletionCascading())
                {
                    sqlShell.execute("DELETE FROM " + getTempTableName(cacheTable) + " WHERE " +
                            cacheTable.getPrimaryKey() + " IN (" + toSqlLiteralList(brokenFKRowPrimaryKeysToDelete) + ")");
                }
                else {
                    sqlShell.execute("UPDATE " + getTempTableName(cacheTable) + " SET " +
                            foreignKey.getColumnName() + "=null WHERE " +
                            cacheTable.getPrimaryKey() + " IN (" + toSqlLiteralList(brokenFKRowPrimaryKeysToDelete) + ")");
                }
            }
        }
	}

	private void checkDuplicatesAndGenerateWarnings(CacheTable cacheTable, MapOfLists<String, String> warnings) {
		// If adding the natural-key unique key succeeds, there are no duplicates and the key is
		// dropped again, which leaves the temp table with no unique key.
		try {
			//Apply unique key over the temp table. This operation fails in case of duplicates
			addUniqueKey(cacheTable);
			removeUniqueKey(cacheTable);
		} catch(SqlShellException e) {
			try {
				List<String> primaryKeysToDelete = new LinkedList<String>();
				Map<String, String> properties = getBasicProperties(cacheTable);
				properties.put("unique_column_names",
						CollectionPrinter.STRING.toStringNoSort(cacheTable.getNaturalKeys()));
				List<Map<String, String>> uniqueKeyRows = sqlShell.executeQueryAsStrings(new PropertiesExpander(
							properties).expand(FIND_DUPLICATES_QUERY));
				
				//2. For each row that can't be inserted due to duplication in unique key
				for(Map<String, String> uniqueKeyRow : uniqueKeyRows) {
					StringBuilder selectDuplicateRowsSql = new StringBuilder();
					//1. Create select from table by the existing row in the table.
					//	 For example, if fields x1..xn are a unique key, and the row has
					//   the following values: v1..vn, for each xi, create a condition xi=vi
					selectDuplicateRowsSql.append("SELECT * FROM ");
					selectDuplicateRowsSql.append(getTempTableName(cacheTable)).append(" WHERE ");
					// For the row {code=A, region=null, number_of_rows_with_unique_key=3} this
					// produces code='A' AND region IS NULL AND , followed by the count column,
					// which is skipped.
					for(Map.Entry<String, String> columnAndValueEntry : uniqueKeyRow.entrySet()) {
						if(!columnAndValueEntry.getKey().equals("number_of_rows_with_unique_key")) {
							selectDuplicateRowsSql.append(columnAndValueEntry.getKey());
							if(columnAndValueEntry.getValue() == null) {
								selectDuplicateRowsSql.append(" IS NULL");
							} else {
								selectDuplicateRowsSql.append("=");
								selectDuplicateRowsSql.append(toSqlLiteral(columnAndValueEntry.getValue()));
							}
							selectDuplicateRowsSql.append(" AND ");
						}
					}
					// Removes the final five-character " AND " separator.
					selectDuplicateRowsSql.replace(selectDuplicateRowsSql.length() - 5, selectDuplicateRowsSql.length(), "");
					
					List<Map<String, String>> duplicateRows = sqlShell.executeQueryAsStrings(
								selectDuplicateRowsSql.toString());
					
					StringBuilder key = new StringBuilder("Duplicate rows found for cache table '");
					// The column list is taken from the first returned row.
					key.append(cacheTable.getName()).append("', Columns: (").
						append(CollectionPrinter.STRING.toStringNoSort(duplicateRows.get(0).keySet())).append(")");

					StringBuilder value = new StringBuilder("Rows:");
					boolean first = true;
					for(Map<String, String> duplicateRow : duplicateRows) {
                        // The first row of each duplicate group is kept, and the primary keys of
                        // the others are collected for deletion; every row, the kept one included,
                        // still appears in the warning.
                        if(!first)
                        {
                            primaryKeysToDelete.add(duplicateRow.get(cacheTable.getPrimaryKey()));
                        }
                        first = false;
						value.append(" (");

						value.append((new CollectionPrinter<Map.Entry<String, String>>() {
							@Override
							public String text(Map.Entry<String, String> stringStringEntry) {
								return stringStringEntry.getValue() == null ? "null" : stringStringEntry.getValue();
							}
						}).toStringNoSort(duplicateRow.entrySet()));
						value.append(")");
					}
					
					warnings.add(key.toString(), value.toString());
				}
                // A single DELETE removes the collected extra rows of all groups, after all
                // warnings have been added.
                sqlShell.execute("DELETE FROM " + getTempTableName(cacheTable) + " WHERE " +
                        cacheTable.getPrimaryKey() + " IN (" + toSqlLiteralList(primaryKeysToDelete) + ")");
			} catch(Exception e1) {
				throw new CacheException("Failed to generate warnings for duplicate rows in cache table " + cacheTable.getName(), e1);
			}
		}
	}
	
	
	private static String toSqlLiteral(String value) {
		if(value == null) {
			return "null";
		}
		// Single quotes and backslashes get a backslash in front, so O'Brien becomes 'O\'Brien'
		// and a\b becomes 'a\\b'; a null value becomes the unquoted keyword null.
		return "'" + value.replaceAll("(['\\\\])", "\\\\$1") + "'";
	}

	/**
	 * Joins the quoted values for use in IN (...) lists.
	 */
	private static String toSqlLiteralList(Collection<String> values) {
		return new CollectionPrinter<String>() {
			@Override
			public String text(String value) {
				return toSqlLiteral(value);
			}
		}.toStringNoSort(values);
	}

	/**
	 * The constructor supplies the separator and the pattern {0}=VALUES({0}); text returns the
	 * column name for the pattern, or null for excluded columns.
	 */
	private static class UpdateClausePrinter extends CollectionPrinter<CacheTableColumn> {
		private final Set<String> columnsToExclude;
		
		public UpdateClausePrinter(Set<String> columnsToExclude) {
			super(", ", "{0}=VALUES({0})");
			//Put each column in an update clause, unless it is a foreign key
			//mapped to null, in which case the column should be skipped
			this.columnsToExclude = columnsToExclude;
		}
		
		@Override
		public String text(CacheTableColumn cacheTableColumn) {
			if(columnsToExclude.contains(cacheTableColumn.getName())) {
				return null;
			}
			else {
					return cacheTableColumn.getName();
			}
		}
	}
	
	/**
	 * Excluded columns are selected as the literal null; the primary key column is read from
	 * t.guid and every other column from t.<name>, so the select order matches
	 * getCacheTableColumns().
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
			if(columnsToExclude.contains(cacheTableColumn.getName())) {
				return "null";
			} else {
                return "t." + (cacheTableColumn.getName().equals(primaryKeyColumn) ? GUID : cacheTableColumn.getName());
			}
		}
	}
}
