package com.soltevo.wfa.cache.execution;

import com.soltevo.wfa.cache.generate.CacheTableGenerator;
import com.soltevo.wfa.cache.generate.NoSchemeChangeRequiredException;
import com.soltevo.wfa.cache.generate.NonCacheableSchemeException;
import com.soltevo.wfa.cache.generate.ResetSchemeRequiredException;
import com.soltevo.wfa.cache.model.CacheTable;
import com.soltevo.wfa.cache.model.CacheTableColumn;
import com.soltevo.wfa.cache.model.ForeignKey;
import com.soltevo.wfa.common.CollectionPrinter;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.persistence.AcquisitionReservationLocker;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.finders.model.scheme.SchemeType;
import com.soltevo.wfa.util.PropertiesBuilder;
import com.soltevo.wfa.util.SqlShell;
import com.soltevo.wfa.util.SqlShellException;
import com.soltevo.wfa.util.sql.CollationType;
import com.soltevo.wfa.util.sql.ColumnDescription;
import com.soltevo.wfa.util.sql.DbType;
import com.soltevo.wfa.util.sql.KeyDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.EJB;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Scheme creator that does the following: <ul> <li>Creates schemes</li> <li>Creates tables in scheme</li> <li>add
 * columns, unique keys, foreign keys etc to a table</li> </ul>
 */
public class SchemeCreator {
  public static final CollectionPrinter<String> TABLE_TYPE_PRINTER = new CollectionPrinter<String>(",", "'{0}'");

  private static final String CM_STORAGE_SCHEME = "cm_storage";
  private static final Logger logger = Logger.getLogger(SchemeCreator.class);

  @EJB
  private CacheTableGenerator cacheTableGenerator;
  private SqlShell sqlShell;
  private Scheme scheme;
  private List<CacheTable> cacheTablesInScheme;
  private boolean schemeChangesDone = false;

  public SchemeCreator(SqlShell sqlShell, Scheme scheme) {
    this.sqlShell = sqlShell;
    this.scheme = scheme;
    SessionUtil.injectDependencies(this);
    // Dependency injection must run before this line, because cacheTableGenerator is injected. The
    // table list is computed once per instance and reused by every update.
    this.cacheTablesInScheme = cacheTableGenerator.getCacheTables(scheme);
  }

  /**
   * Creates a database from a given model.
   */
  public void createCacheDatabaseTables() {
    updateCacheDatabaseTables(true);
  }

  /**
   * Updates the database schema if needed.
   *
   * @param fullReset - if true will reset the whole cache database as if we have created it for the first time.
   */
  public void updateCacheDatabaseTables(boolean fullReset) {
    Set<String> cacheTableNames, newCacheTableNames, cacheTablesDropped;
    // Hold the write lock while the scheme is being changed
    try {
      // The write lock covers every DDL step through the redundant-table drop and is released in
      // the finally block, even when a ResetSchemeRequiredException or NonCacheableSchemeException
      // leaves mid-way.
      AcquisitionReservationLocker.tryWriteLock(120);

      resetTimestampForOCUM();

      // full reset is needed either if explicitly told from the upper level or if the scheme does not exist
      handleNonCacheableScheme();
      if (fullReset || !sqlShell.isSchemaExists(scheme.getName())) {
        dropAndCreateDBSchema();
        // Forced to true so that dropRedundantTablesFromScheme skips its work, because a freshly
        // recreated schema has nothing stale to drop.
        fullReset = true;
      }

      // Create and update tables
      Map<String, CacheTable> cacheTableMap = new HashMap<String, CacheTable>();
      cacheTableNames = new HashSet<String>();
      newCacheTableNames = new HashSet<String>();

      // dropping columns is postponed until foreign keys are updated, since we might need
      // to update the relation/ pk-fk contract
      Map<String, List<String>> columnsToBeRemovedByFullTableName = new HashMap<String, List<String>>();
      Set<String> tablesInDbForScheme = sqlShell.getTableList(scheme.getName());
      for (CacheTable cacheTable : cacheTablesInScheme) {

        if (!tablesInDbForScheme.contains(cacheTable.getTableName())) {
          createCacheTable(cacheTable);
          newCacheTableNames.add(cacheTable.getTableName());
        } else {
          List<ColumnDescription> columnsInDb = sqlShell.describeTable(cacheTable.getSchemaName(),
              cacheTable.getTableName());

          // we postpone the drop operation until we finish updating foreign
          // keys. this is because they might be defined on the column we want
          // to remove.
          List<String> columnsToBeRemoved = updateCacheTableInDb(cacheTable, columnsInDb);
          if (columnsToBeRemoved != null && !columnsToBeRemoved.isEmpty()) {
            // Keyed by getName(), which is also the key used for the lookup in the second pass.
            columnsToBeRemovedByFullTableName.put(cacheTable.getName(), columnsToBeRemoved);
          }

          // reload description of columns in db
          List<ColumnDescription> updatedColumnsInDb = sqlShell.describeTable(cacheTable.getSchemaName(),
              cacheTable.getTableName());
          updateCSCollationOfUniqueKeyColumns(cacheTable, updatedColumnsInDb);
        }

        // update cache table map
        cacheTableMap.put(cacheTable.getTableName(), cacheTable);

        cacheTableNames.add(cacheTable.getTableName());
      }

      // Second pass: foreign keys are added only after every table of the scheme exists, since
      // addForeignKey resolves the referenced table from cacheTableMap, which is complete only
      // now.
      for (CacheTable cacheTable : cacheTablesInScheme) {
        if (newCacheTableNames.contains(cacheTable.getTableName())) {
          // add all foreign keys that belong to newly created table
          // assume empty tables.
          addAllForeignKeysToCacheTable(cacheTable, cacheTableMap);
        } else {
          Map<String, KeyDescription> tableKeysInDatabase = sqlShell.describeTableKeys(scheme.getName(),
              cacheTable.getTableName());
          // simplest case we have to review what to drop and what to add
          // careful not to drop the PKs
          updateForeignKeysOfCacheTable(cacheTable, cacheTableMap, tableKeysInDatabase);

          // A changed natural key requires a full reset of the scheme
          tableKeysInDatabase = sqlShell.describeTableKeys(scheme.getName(), cacheTable.getTableName());
          handleUniqueKey(cacheTable, tableKeysInDatabase);

          // Columns are dropped last, after the foreign keys that might reference them have been
          // dropped or moved.
          if (columnsToBeRemovedByFullTableName.containsKey(cacheTable.getName())) {
            // drop columns
            dropColumns(cacheTable, columnsToBeRemovedByFullTableName.get(cacheTable.getName()));
          }
        }
      }
      // Drop redundant tables
      cacheTablesDropped = dropRedundantTablesFromScheme(fullReset, tablesInDbForScheme, cacheTableNames);
    } finally {
      // We need to release the lock in any case
      AcquisitionReservationLocker.releaseWriteLock();
    }
    // Staging area tables are created when all cache tables of the scheme are new, otherwise their type enum is updated
    updateStagingAreaTables(newCacheTableNames, cacheTablesDropped, cacheTableNames);

    // schemeChangesDone is set only by the execFromFile helpers and dropTables, so callers get
    // NoSchemeChangeRequiredException when neither ran.
    if (!schemeChangesDone) {
      throw new NoSchemeChangeRequiredException("No changes");
    }
  }

  /**
   * A READ_WRITE scheme always continues, even with no tables. Any other type with no cache tables
   * leaves an empty schema behind and throws.
   */
  private void handleNonCacheableScheme() {
    // we should only continue if
    // 1. Scheme type is read-write
    // 2. Otherwise, the scheme has at least one table
    if (scheme.getSchemeType() == SchemeType.READ_WRITE) {
      return;
    }

    if (cacheTablesInScheme.isEmpty()) {
      // drop the cache schema if it exists and throw an exception
      dropAndCreateDBSchema();
      throw new NonCacheableSchemeException("No cacheable dictionary entries in this scheme");
    }
  }

  private void resetTimestampForOCUM() {
    if (scheme.getName().equals(CM_STORAGE_SCHEME)) {
      sqlShell.execFromFile("com/soltevo/wfa/cache/execution/resetDataSourceLastUpdateTime.sql");
    }
  }

  /**
   * READ_ONLY schemes are granted only SELECT, and every other type gets ALL.
   */
  private void dropAndCreateDBSchema() {
    execFromFile("com/soltevo/wfa/cache/execution/createSchema.sql",
        new PropertiesBuilder("db_name", scheme.getName())
            .add("access_type", scheme.getSchemeType() == SchemeType.READ_ONLY ? "SELECT" : "ALL"));
  }

  /**
   * Creates the table; foreign keys are added later, once all tables exist.
   */
  private void createCacheTable(CacheTable cacheTable) {
    sqlShell.execute(cacheTable.getCreateTableCommand());
    // Replaces the in-memory column list with what the db reports for the new table, so later
    // steps work from the db's types and order.
    addColumnsToCacheTable(sqlShell, cacheTable);
    addCSCollationToUniqueKeyColumns(cacheTable);
  }

  private List<String> updateCacheTableInDb(CacheTable cacheTable, List<ColumnDescription> columnsInDb) {
    Map<String, ColumnDescription> columnsInDbByName = new HashMap<String, ColumnDescription>();
    for (ColumnDescription columnDescription : columnsInDb) {
      columnsInDbByName.put(columnDescription.getField(), columnDescription);
    }

    // iterate over the columns in the table definition
    // and in database. Since the order is the same
    // simple comparison of them should do the trick....
    int index = 0;
    List<String> columnsToBeRemoved = new ArrayList<String>();
    // Columns added before any model column has been processed are placed after `id`. After that,
    // each column is placed after the previous model column, which keeps the db order equal to the
    // model order.
    String previousColumn = "id";
    List<String> alterColumnSqls = new ArrayList<String>();
    for (CacheTableColumn cacheTableColumn : cacheTable.getCacheTableColumns()) {
      ColumnDescription columnInDb;
      if (columnsToBeRemoved.remove(cacheTableColumn.getName())) {
        // the column was passed over earlier: keep it instead of dropping it, and move it behind the
        // previous model column, as the temp tables are loaded by column position
        ColumnDescription passedColumn = columnsInDbByName.get(cacheTableColumn.getName());
        checkIfColumnMatches(cacheTable, cacheTableColumn, passedColumn);
        alterColumnSqls.add(getAlterColumnSnippet(cacheTable, cacheTableColumn, passedColumn) + " AFTER `" + previousColumn + "`");
      } else if (index < columnsInDb.size()) {
        columnInDb = columnsInDb.get(index);
        if (columnInDb.getField().equals(cacheTableColumn.getName())) {
          // we nicely left on position, just check the
          // definition and advance the index.
          if (checkIfColumnMatches(cacheTable, cacheTableColumn, columnInDb) == false) {
            alterColumnSqls.add(getAlterColumnSnippet(cacheTable, cacheTableColumn, columnInDb));
          }
          index++;
        } // we have a mis-match
        else {
          // check where the expected column is present in db
          boolean executeForLoop = false;
          // Case when the expected column is present in DB but is not on the expected position, so adding new columns and delete old ones
          if (columnsInDbByName.containsKey(cacheTableColumn.getName())) {
            executeForLoop = true;
          }
          if (executeForLoop) {
            // Walks forward from index to the expected column and queues every column passed over
            // for removal. Example: model [a, b, d] and db [a, x, b]. a matches and index becomes
            // 1. b meets x, so x is queued and b matches, and index becomes 3. d is past the end,
            // so it is added AFTER b.
            for (; ; ) {
              columnInDb = columnsInDb.get(index);
              index++;
              if (columnInDb.getField().equals(cacheTableColumn.getName())) {
                if (checkIfColumnMatches(cacheTable, cacheTableColumn, columnInDb) == false) {
                  alterColumnSqls.add(getAlterColumnSnippet(cacheTable, cacheTableColumn, columnInDb));
                }
                break;
              } // we have another column that is probably
              // removed. save its name and continue
              // searching
              else {
                columnsToBeRemoved.add(columnInDb.getField());
              }
            }
          } else {
            // check if it is the column renamed case by comparing data types
            if (potentialColumnRenamedCase(cacheTableColumn, columnInDb)) {
              alterColumnSqls.add(getAlterColumnSnippet(cacheTable, cacheTableColumn, columnInDb));
              index++;
            } else {
              // the column is not in the table, we add it
              alterColumnSqls.add(getAddColumnSnippet(cacheTableColumn, previousColumn));
            }
          }
        }
      } else {
        alterColumnSqls.add(getAddColumnSnippet(cacheTableColumn, previousColumn));
      }
      previousColumn = cacheTableColumn.getName();
    }

    // the rest of the columns in db should be dropped,
    // and as I promised, we delay that for now....
    for (int j = index; j < columnsInDb.size(); j++) {
      columnsToBeRemoved.add(columnsInDb.get(j).getField());
    }

    if (!alterColumnSqls.isEmpty()) {
      // All ADD and CHANGE snippets of the table go into one ALTER TABLE, joined by commas.
      alterTableScript(cacheTable, alterColumnSqls.stream().map(Object::toString).collect(Collectors.joining(",")));
    }

    return columnsToBeRemoved;
  }

  /**
   * Tests if a column definition in a cache table matches its definition in the database. <ul> <li>If a column definition is just not compatible, throws an exception.</li> <li>If the definition differs but
   * the column can be altered, returns false.</li> </ul>
   */
  private boolean checkIfColumnMatches(CacheTable cacheTable, CacheTableColumn cacheTableColumn, ColumnDescription columnDescription) {
    // NULL to NOT NULL cannot be altered in place and needs a full reset. NOT NULL to NULL is an
    // allowed alter.
    if (cacheTableColumn.isNullable() != columnDescription.isNullable()) {
      if (cacheTableColumn.isNullable() == false) {
        throw new ResetSchemeRequiredException("Cannot change column \"" + cacheTableColumn.getName() + "\" of cache table \"" + cacheTable
            .getTableName() + "\" to NOT NULL.");
      } else {
        return false;
      }
    }

    if (!cacheTableColumn.getDbType().isSame(columnDescription.getDbType())) {
      return false;
    }

    // A null comment on either side counts as an empty string, so null and "" match.
    if (!StringUtils.defaultString(cacheTableColumn.getComment()).equals(StringUtils.defaultString(columnDescription.getComment()))) {
      return false;
    }

    if (cacheTableColumn.getPrecision() != null) {
      if (columnDescription.getPrecision() == null) {
        return false;
      }
      if (!cacheTableColumn.getPrecision().equals(columnDescription.getPrecision())) {
        // A smaller precision needs a full reset. A larger one, or gaining or losing a precision,
        // is an allowed alter.
        if (columnDescription.getPrecision() > cacheTableColumn.getPrecision()) {
          throw new ResetSchemeRequiredException("Decrease in precision for column \"" + cacheTableColumn.getName() + "\" of cache table \"" + cacheTable
              .getName() + "\" cannot be done.");
        } else {
          return false;
        }
      }
    } else if (columnDescription.getPrecision() != null) {
      return false;
    }

    return true;
  }

  /**
   * tests if the column is just being renamed
   */
  private boolean potentialColumnRenamedCase(CacheTableColumn cacheTableColumn, ColumnDescription columnDescription) {
    if (columnDescription.getDbType() == cacheTableColumn.getDbType()) {
      return true;
    } else {
      return false;
    }
  }

  private String getAddColumnSnippet(CacheTableColumn cacheTableColumn, String previousColumn) {
    return " ADD COLUMN `" + cacheTableColumn.getName() + "` " + cacheTableColumn.getSqlSnippetForType() + " AFTER `" + previousColumn + "`";
  }

  private String getAlterColumnSnippet(CacheTable cacheTable, CacheTableColumn cacheTableColumn, ColumnDescription columnDescription) {
    DbType columnDbType = columnDescription.getDbType();
    // Change the column only if the type is unchanged or the conversion is allowed
    if (cacheTableColumn.getDbType() == columnDbType || cacheTableColumn.conversionAllowed(columnDbType, columnDescription.getPrecision())) {
      return " CHANGE COLUMN `" + columnDescription.getField() + "` `" + cacheTableColumn.getName() + "` " + cacheTableColumn.getSqlSnippetForType();
    }
    throw new ResetSchemeRequiredException(
        "Type change from " + columnDescription.getDbType() + " to " + cacheTableColumn.getDbType() + " cannot be done for column \"" + cacheTableColumn
            .getName() + "\" of cache table \"" + cacheTable.getTableName() + "\".");
  }

  private void dropColumns(CacheTable cacheTable, List<String> columnsToBeRemoved) {
    if (columnsToBeRemoved.isEmpty() == false) {
      List<String> columnDrops = new ArrayList<String>();
      for (String columnToBeRemoved : columnsToBeRemoved) {
        columnDrops.add("DROP COLUMN `" + columnToBeRemoved + "`");
      }
      // Run one ALTER TABLE command containing all columns to be dropped
      alterTableScript(cacheTable, columnDrops.stream().map(Object::toString).collect(Collectors.joining(",")));
    }
  }

  private void alterTableScript(CacheTable cacheTable, String alterScript) {
    execFromFile("com/soltevo/wfa/cache/execution/alterColumns.sql",
        new PropertiesBuilder("table_name", cacheTable.getName())
            .add("alter_script", alterScript));
  }

  private void addAllForeignKeysToCacheTable(CacheTable cacheTable, Map<String, CacheTable> cacheTableMap) {
    for (ForeignKey foreignKey : cacheTable.getForeignKeys()) {
      addForeignKey(cacheTable, foreignKey, cacheTableMap);
    }
  }

  /**
   * Updates existing foreign keys
   *
   * @param cacheTable        - defined table in memory
   * @param cacheTableMap     - map of all cache tables
   * @param foreignKeysInName - map of existing keys in database
   */
  private void updateForeignKeysOfCacheTable(CacheTable cacheTable, Map<String, CacheTable> cacheTableMap, Map<String, KeyDescription> foreignKeysInName) {
    Set<String> validForeignKeys = new HashSet<String>();
    for (ForeignKey foreignKey : cacheTable.getForeignKeys()) {
      String foreignKeyName = getForeignKeyConstraintName(cacheTable, foreignKey);
      if (!foreignKeysInName.containsKey(foreignKeyName)) {
        // A missing cascading foreign key is not added in place and forces a full reset. A missing
        // non-cascading one is added.
        if (foreignKey.isDeletionCascading()) {
          throw new ResetSchemeRequiredException(
              "Cannot add a NOT NULL foreign key \"" + foreignKey.getColumnName() + "\" for cache table \"" + cacheTable.getName() + "\".");
        } else {
          addForeignKey(cacheTable, foreignKey, cacheTableMap);
        }
      } else {
        // foreign key exists, check that it still matches
        if (!checkIfForeignKeyMatches(foreignKey, foreignKeysInName.get(foreignKeyName))) {
          dropForeignKey(cacheTable, foreignKeyName);
          addForeignKey(cacheTable, foreignKey, cacheTableMap);
        }
        validForeignKeys.add(foreignKeyName);
      }
    }

    // finally drop foreign keys that are no longer part of the definition
    for (KeyDescription keyInDatabase : foreignKeysInName.values()) {
      if (keyInDatabase.getKeyType() == KeyDescription.KeyType.FOREIGN_KEY) {
        if (!validForeignKeys.contains(keyInDatabase.getKeyName())) {
          dropForeignKey(cacheTable, keyInDatabase.getKeyName());
        }
      }
    }
  }

  /**
   * Returns true if the foreign key in memory matches the one in database.
   */
  private boolean checkIfForeignKeyMatches(ForeignKey foreignKey, KeyDescription keyDescription) {
    if (!keyDescription.getForeignKeyColumnName().equals(foreignKey.getColumnName())) {
      return false;
    }

    // The delete rule expected in the db is CASCADE for cascading keys and SET NULL for all
    // others.
    KeyDescription.DeleteRuleType expectedDeleteRuleType = foreignKey.isDeletionCascading() ?
        KeyDescription.DeleteRuleType.CASCADE : KeyDescription.DeleteRuleType.SET_NULL;
    if (keyDescription.getDeleteRuleType() != expectedDeleteRuleType) {
      return false;
    }

    if (!keyDescription.getReferencedSchemaName().equals(foreignKey.getForeignTableSchema())) {
      return false;
    }
    if (!keyDescription.getReferencedTableName().equals(foreignKey.getForeignTableName())) {
      return false;
    }
    if (!keyDescription.getReferencedColumnName().equals(foreignKey.getForeignColumnName())) {
      return false;
    }
    return true;
  }

  private void handleUniqueKey(CacheTable cacheTable, Map<String, KeyDescription> tableKeysInDatabase) {
    String uniqueKeyConstraintName = getUniqueKeyConstraintName(cacheTable.getName());
    if (tableKeysInDatabase.containsKey(uniqueKeyConstraintName)) {
      KeyDescription uniqueKey = tableKeysInDatabase.get(uniqueKeyConstraintName);
      if (cacheTable.getNaturalKeys().equals(uniqueKey.getUniqueKeyColumns())) {
        return;
      }
    }
    throw new ResetSchemeRequiredException("Natural key of cache table \"" + cacheTable.getName() + "\" has been updated.");
  }

  /**
   * Rebuilds the table's column list in db order from field, type, nullability, index flag,
   * comment and precision. Other model attributes of the columns are not carried over.
   */
  public static void addColumnsToCacheTable(SqlShell sqlShell, CacheTable cacheTable) {
    List<ColumnDescription> columnsDescription = sqlShell.describeTable(cacheTable.getSchemaName(),
        cacheTable.getTableName());
    List<CacheTableColumn> cacheTableColumns = new LinkedList<CacheTableColumn>();
    // keep in mind the order of creation !! some columns might have foreign
    // keys defined on them.
    for (ColumnDescription columnDescription : columnsDescription) {
      CacheTableColumn column = new CacheTableColumn(columnDescription.getField(), columnDescription.getDbType(), columnDescription.isNullable());
      column.setIndexed(columnDescription.isIndexed());
      column.setComment(columnDescription.getComment());
      column.setPrecision(columnDescription.getPrecision());

      cacheTableColumns.add(column);
    }
    cacheTable.getCacheTableColumns().clear();
    cacheTable.getCacheTableColumns().addAll(cacheTableColumns);
  }

  private void updateCSCollationOfUniqueKeyColumns(CacheTable cacheTable, List<ColumnDescription> columnsInDb) {
    boolean caseSensitiveNK = cacheTable.isCaseSensitiveNaturalKey();
    for (CacheTableColumn cacheTableColumn : cacheTable.getCacheTableColumns()) {
      if (cacheTable.getNaturalKeys().contains(cacheTableColumn.getName()) && cacheTableColumn.isString()) {
        ColumnDescription columnDescriptionInDb = getColumnDescription(cacheTableColumn.getName(), columnsInDb);
        if (columnDescriptionInDb != null) {
          CollationType expectedCollation = caseSensitiveNK ? CollationType.UTF8_BIN : CollationType.UTF8_GENERAL_CI;
          // Only string natural-key columns that exist in the db are checked. Moving to
          // case-sensitive UTF8_BIN is altered in place, and moving back to UTF8_GENERAL_CI forces
          // a full reset.
          if (columnDescriptionInDb.getCollationType() != expectedCollation) {
            if (expectedCollation == CollationType.UTF8_GENERAL_CI) {
              throw new ResetSchemeRequiredException("Collation type for natural key cannot be changed to non-case-sensitive mode for cache table \""
                  + cacheTable.getName() + "\".");
            } else {
              addCSCollationToUniqueKeyColumn(cacheTable, cacheTableColumn, expectedCollation);
            }
          }
        }
      }
    }
  }

  private ColumnDescription getColumnDescription(String fieldName, List<ColumnDescription> columnDescriptions) {
    for (ColumnDescription columnDescription : columnDescriptions) {
      if (columnDescription.getField().equals(fieldName)) {
        return columnDescription;
      }
    }
    return null;
  }

  private void addCSCollationToUniqueKeyColumns(CacheTable cacheTable) {
    if (cacheTable.isCaseSensitiveNaturalKey()) {
      for (CacheTableColumn cacheTableColumn : cacheTable.getCacheTableColumns()) {
        if (cacheTable.getNaturalKeys().contains(cacheTableColumn.getName()) && cacheTableColumn.isString()) {
          addCSCollationToUniqueKeyColumn(cacheTable, cacheTableColumn, CollationType.UTF8_BIN);
        }
      }
    }
  }

  private void addCSCollationToUniqueKeyColumn(CacheTable cacheTable, CacheTableColumn cacheTableColumn, CollationType collationType) {
    execFromFile("com/soltevo/wfa/cache/execution/addCSCollation.sql",
        new PropertiesBuilder("table_name", cacheTable.getName())
            .add("column_name", cacheTableColumn.getName())
            .add("collation_type", collationType.name().toLowerCase())
            .add("column_definition", cacheTableColumn.getSqlSnippetForType()));
  }

  private void addForeignKey(CacheTable cacheTable, ForeignKey foreignKey, Map<String, CacheTable> cacheTableMap) {
    CacheTable referencedTable = cacheTableMap.get(foreignKey.getForeignTableName());
    if (referencedTable == null) {
      throw new CacheException("Foreign Key to a non existent table " + foreignKey.getForeignTableName());
    }

    CacheTableColumn referencedColumn = referencedTable.getTableColumn(foreignKey.getForeignColumnName());
    if (referencedColumn == null) {
      throw new CacheException(
          "Foreign Key to a non existent column " + foreignKey.getForeignColumnName() + " in the referenced table " + foreignKey.getForeignTableName());
    }
    // The referenced column gets an index first when it lacks one, since the foreign key is
    // created against it.
    if (referencedColumn.isIndexed() == false) {
      addIndex(referencedTable, referencedColumn);
    }

    Map<String, String> properties = new HashMap<String, String>();
    properties.put("table_name", cacheTable.getName());
    properties.put("fk_symbol", getForeignKeyConstraintName(cacheTable, foreignKey));
    properties.put("column_name", foreignKey.getColumnName());
    // The referenced table is qualified with the referencing table's own schema.
    properties.put("referenced_table", cacheTable.getSchemaName() + "." + foreignKey.getForeignTableName());
    properties.put("referenced_column", foreignKey.getForeignColumnName());
    if (foreignKey.isDeletionCascading()) {
      properties.put("reference_options", "ON DELETE CASCADE");
    } else {
      // ON DELETE SET NULL needs a nullable column, so a non-cascading key on a missing or NOT
      // NULL column is rejected.
      CacheTableColumn tableColumn = cacheTable.getTableColumn(foreignKey.getColumnName());
      if (tableColumn == null || !tableColumn.isNullable()) {
        throw new CacheException(
            "Foreign Key with deletionCascading = false on a non nullable column " + foreignKey.getColumnName() + " in cache table " + cacheTable.getName() + " cannot create with ON DELETE SET NULL");
      }
      properties.put("reference_options", "ON DELETE SET NULL");
    }

    execFromFile("com/soltevo/wfa/cache/execution/addForeignKey.sql", properties);
  }

  private void dropForeignKey(CacheTable cacheTable, String foreignKeyName) {
    execFromFile("com/soltevo/wfa/cache/execution/dropForeignKey.sql",
        new PropertiesBuilder("table_name", cacheTable.getName())
            .add("fk_symbol", foreignKeyName));
  }

  private void addIndex(CacheTable cacheTable, CacheTableColumn tableColumn) {
    StringBuilder sb = new StringBuilder("key_");
    // Dots become underscores. Example: table "cm_storage.volume" with column "aggregate_id" gives
    // "key_cm_storage_volume_aggregate_id".
    sb.append(cacheTable.getName().replace(".", "_")).append("_").append(tableColumn.getName());
    execFromFile("com/soltevo/wfa/cache/execution/addIndex.sql",
        new PropertiesBuilder("table_name", cacheTable.getName())
            .add("index_name", sb.toString())
            .add("column_name", tableColumn.getName()));
  }

  /**
   * Stale tables are dropped only for non-read-write schemes after an incremental update. The
   * removeAll below changes the caller's set of tables found in the db.
   */
  private Set<String> dropRedundantTablesFromScheme(boolean fullReset, Set<String> originalSetOfTablesInDb, Set<String> cacheTableNames) {
    if (fullReset) {
      return Collections.emptySet();
    }

    // Cache tables are never deleted
    if (scheme.getSchemeType() == SchemeType.READ_WRITE) {
      return Collections.emptySet();
    }

    originalSetOfTablesInDb.removeAll(cacheTableNames);
    if (originalSetOfTablesInDb.isEmpty()) {
      return Collections.emptySet();
    }

    Set<String> tablesToDrop = new HashSet<String>();
    tablesToDrop.addAll(originalSetOfTablesInDb);

    dropTables(tablesToDrop);

    // The tables are dropped a second time
    dropTables(tablesToDrop);

    return tablesToDrop;
  }

  private void dropTables(Set<String> tablesToBeDropped) {
    try {
      for (String tableToDrop : tablesToBeDropped) {
        execFromFile("com/soltevo/wfa/cache/execution/dropCacheTable.sql",
            new PropertiesBuilder("scheme_name", scheme.getName())
                .add("table_name", tableToDrop));
      }
    } catch (SqlShellException e) {
      logger.error("Failed to drop table in scheme " + scheme.getName() + " Reason: " + e.getMessage());
    }
    // Set even when a drop failed, so the failure never produces NoSchemeChangeRequiredException.
    schemeChangesDone = true;
  }

  private String getForeignKeyConstraintName(CacheTable cacheTable, ForeignKey foreignKey) {
    StringBuilder sb = new StringBuilder("fk_");
    // Example: table "cm_storage.volume" with column "aggregate_id" gives
    // "fk_cm_storage_volume_aggregate_id".
    sb.append(cacheTable.getName().replace(".", "_")).append("_").append(foreignKey.getColumnName());
    return sb.toString();
  }

  public static String getUniqueKeyConstraintName(String cacheTableName) {
    StringBuilder sb = new StringBuilder("uk_");
    // Example: "cm_storage.volume" gives "uk_cm_storage_volume_natural_key". handleUniqueKey
    // expects this exact name in the db.
    sb.append(cacheTableName.replace(".", "_")).append("_natural_key");
    return sb.toString();
  }

  private void updateStagingAreaTables(Set<String> newCacheTableNames, Set<String> cacheTablesDropped, Set<String> cacheTableNames) {

    // Staging tables are created only when every cache table of the scheme was new and there is at
    // least one. Example: 5 of 5 new creates them, 2 of 5 new only updates the type enum. With
    // nothing added or dropped, nothing runs here.
    if (newCacheTableNames.size() == cacheTablesInScheme.size() && newCacheTableNames.size() != 0) {
      createStagingAreaTables(scheme.getName(), TABLE_TYPE_PRINTER.toStringNoSort(cacheTableNames));
    } else if (!newCacheTableNames.isEmpty() || !cacheTablesDropped.isEmpty()) {
      updateTypesEnumOfStagingAreaTable(scheme.getName(), TABLE_TYPE_PRINTER.toStringNoSort(cacheTableNames));
    }
  }

  private void createStagingAreaTables(String schemaName, String tableTypes) {
    execFromFile("com/soltevo/wfa/cache/execution/createStagingAreaTables.sql",
        new PropertiesBuilder("scheme_name", schemaName)
            .add("table_types", tableTypes));
  }

  private void updateTypesEnumOfStagingAreaTable(String schemaName, String tableTypes) {
    execFromFile("com/soltevo/wfa/cache/execution/updateTypeEnumOfStagingAreaTables.sql",
        new PropertiesBuilder("scheme_name", schemaName)
            .add("table_types", tableTypes));
  }

  private void execFromFile(String fileName, Map<String, String> properties) {
    sqlShell.execFromFile(fileName, properties);
    schemeChangesDone = true;
  }

  private void execFromFile(String fileName, PropertiesBuilder propertiesBuilder) {
    sqlShell.execFromFile(fileName, propertiesBuilder);
    schemeChangesDone = true;
  }
}
