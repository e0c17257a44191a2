/*
 * Holds the definition of one cache table: its qualified "schema.table" name, natural and primary
 * keys, DDL text, foreign keys and columns. The short table name and schema name are both derived
 * from the qualified name. The column list starts empty and is filled by callers through the live
 * list that getCacheTableColumns returns. getNullableFKColumnsNotInNaturalKey reads the columns
 * and foreign keys together. equals and hashCode cover every field.
 */
package com.soltevo.wfa.cache.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class CacheTable {
    private String name;
    private String tableName;
    private String description;
    /**
     * These sorted defaults are replaced by whatever sets the constructor receives, so ordering
     * then depends on the caller's sets.
     */
    private Set<String> naturalKeys = new TreeSet<>(new NaturalKeyComparator());
    private String primaryKey;
    private String createTableCommand;
    private Set<ForeignKey> foreignKeys = new TreeSet<>(new ForeignKey.ForeignKeyComparator());
    private List<CacheTableColumn> cacheTableColumns = new ArrayList<>();
    private boolean caseSensitiveNaturalKey;

    public CacheTable(String name, String description, Set<String> naturalKeys, String primaryKey, String createTableCommand,
                      Set<ForeignKey> foreignKeys, boolean caseSensitiveNaturalKey) {
        // Delegates to the six-argument constructor and then sets the case flag, which otherwise
        // stays false.
        this(name, description, naturalKeys, primaryKey, createTableCommand, foreignKeys);
        this.caseSensitiveNaturalKey = caseSensitiveNaturalKey;
    }

    public CacheTable(String name, String description, Set<String> naturalKeys, String primaryKey, String createTableCommand, Set<ForeignKey> foreignKeys) {
        this.name = name;
        // Takes everything after the first dot: "cm_storage.volume" gives "volume". With no dot,
        // indexOf returns -1 and the whole name is kept.
        this.tableName = name.substring(name.indexOf(".") + 1, name.length());
        this.description = description;
        this.naturalKeys = naturalKeys;
        this.primaryKey = primaryKey;
        this.createTableCommand = createTableCommand;
        this.foreignKeys = foreignKeys;
    }

    public String getTableName() {
        return tableName;
    }

    public String getSchemaName() {
        // Takes everything before the first dot. The name must contain a dot, because substring(0,
        // -1) throws.
        return name.substring(0, name.indexOf("."));
    }

    public Set<String> getNaturalKeys() {
        return naturalKeys;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public String getCreateTableCommand() {
        return createTableCommand;
    }

    public Set<ForeignKey> getForeignKeys() {
        return foreignKeys;
    }

    public String getName() {
        return name;
    }

    public List<CacheTableColumn> getCacheTableColumns() {
        // Returns the mutable list itself, and callers add columns through it.
        return cacheTableColumns;
    }

    /**
     * Looks up a column by exact, case-sensitive name and returns null when no column matches.
     */
    public CacheTableColumn getTableColumn(String columnName) {
        for (CacheTableColumn column : cacheTableColumns) {
            if (column.getName().equals(columnName))
                return column;
        }
        return null;
    }

    /**
     * Returns the names of columns that meet three conditions. Each is a foreign key column, is
     * nullable, and is not in the natural key. It must also survive the removal pass below, which
     * keeps only translated foreign keys.
     */
    public Set<String> getNullableFKColumnsNotInNaturalKey() {
        Set<String> foreignKeyColumns = new HashSet<>();
        for (ForeignKey foreignKey : foreignKeys) {
            foreignKeyColumns.add(foreignKey.getColumnName());
        }

        // Copies the keys into a HashSet, so lookups use equals rather than the comparator of a
        // possibly sorted source.
        Set<String> naturalKeySet = new HashSet<>(naturalKeys);

        Set<String> nullableFKColumnsNotInNaturalKey = new HashSet<>();

        for (CacheTableColumn cacheTableColumn : cacheTableColumns) {
            String columnName = cacheTableColumn.getName();
            if (foreignKeyColumns.contains(columnName) && !naturalKeySet.contains(columnName) && cacheTableColumn.isNullable()) {
                nullableFKColumnsNotInNaturalKey.add(columnName);
            }
        }

        // Only columns of translated foreign keys are kept
        for (ForeignKey foreignKey : foreignKeys) {
            // Removal is by column name. If two foreign keys share a column and either one is not
            // translated, that column is dropped.
            if (!foreignKey.isTranslate()) {
                nullableFKColumnsNotInNaturalKey.remove(foreignKey.getColumnName());
            }
        }

        return nullableFKColumnsNotInNaturalKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CacheTable)) return false;

        CacheTable that = (CacheTable) o;

        if (caseSensitiveNaturalKey != that.caseSensitiveNaturalKey) return false;
        if (cacheTableColumns != null ? !cacheTableColumns.equals(that.cacheTableColumns) : that.cacheTableColumns != null)
            return false;
        if (createTableCommand != null ? !createTableCommand.equals(that.createTableCommand) : that.createTableCommand != null)
            return false;
        if (description != null ? !description.equals(that.description) : that.description != null) return false;
        if (foreignKeys != null ? !foreignKeys.equals(that.foreignKeys) : that.foreignKeys != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (naturalKeys != null ? !naturalKeys.equals(that.naturalKeys) : that.naturalKeys != null) return false;
        if (primaryKey != null ? !primaryKey.equals(that.primaryKey) : that.primaryKey != null) return false;
        if (tableName != null ? !tableName.equals(that.tableName) : that.tableName != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (tableName != null ? tableName.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (naturalKeys != null ? naturalKeys.hashCode() : 0);
        result = 31 * result + (primaryKey != null ? primaryKey.hashCode() : 0);
        result = 31 * result + (createTableCommand != null ? createTableCommand.hashCode() : 0);
        result = 31 * result + (foreignKeys != null ? foreignKeys.hashCode() : 0);
        result = 31 * result + (cacheTableColumns != null ? cacheTableColumns.hashCode() : 0);
        result = 31 * result + (caseSensitiveNaturalKey ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "CacheTable{" +
                "name='" + name + '\'' +
                ", tableName='" + tableName + '\'' +
                ", description='" + description + '\'' +
                ", naturalKeys=" + naturalKeys +
                ", primaryKey='" + primaryKey + '\'' +
                ", createTableCommand='" + createTableCommand + '\'' +
                ", foreignKeys=" + foreignKeys +
                ", cacheTableColumns=" + cacheTableColumns +
                ", caseSensitiveNaturalKey=" + caseSensitiveNaturalKey +
                '}';
    }

    public boolean isCaseSensitiveNaturalKey() {
        return caseSensitiveNaturalKey;
    }

    /**
     * Orders keys by plain String.compareTo, which is case-sensitive. A null key throws on
     * comparison.
     */
    public static class NaturalKeyComparator implements Comparator<String>, Serializable {
        @Override
        public int compare(String s1, String s2) {
            return s1.compareTo(s2);
        }
    }

}
