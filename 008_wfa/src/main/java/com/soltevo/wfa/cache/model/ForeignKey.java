/*
 * Describes one foreign key of a cache table. It names the local column, the referenced schema,
 * table and column, and whether deletes cascade and whether the key is translated. equals and
 * hashCode use all six fields. The nested comparator orders keys by location only, and CacheTable
 * uses it for its sorted foreign key set.
 */
package com.soltevo.wfa.cache.model;

import java.io.Serializable;
import java.util.Comparator;

public class ForeignKey {
    private String columnName;
    private String foreignTableSchema;
    private String foreignTableName;
    private String foreignColumnName;
    private boolean deletionCascading;
    /**
     * Read by CacheTable.getNullableFKColumnsNotInNaturalKey, which keeps only columns of keys
     * with this set.
     */
    private boolean translate;

    public ForeignKey(String columnName, String foreignTableSchema, String foreignTableName, String foreignColumnName,
                      boolean deletionCascading, boolean translate) {
        this.columnName = columnName;
        this.foreignTableSchema = foreignTableSchema;
        this.foreignTableName = foreignTableName;
        this.foreignColumnName = foreignColumnName;
        this.deletionCascading = deletionCascading;
        this.translate = translate;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getForeignTableName() {
        return foreignTableName;
    }

    public String getForeignColumnName() {
        return foreignColumnName;
    }

    public boolean isDeletionCascading() {
        return deletionCascading;
    }

    public boolean isTranslate() {
        return translate;
    }

    public String getForeignTableSchema() {
        return foreignTableSchema;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a ForeignKey.
        if (o == null || getClass() != o.getClass()) return false;
        ForeignKey that = (ForeignKey) o;
        if (deletionCascading != that.deletionCascading) return false;
        if (translate != that.translate) return false;
        if (columnName != null ? !columnName.equals(that.columnName) : that.columnName != null) return false;
        if (foreignColumnName != null ? !foreignColumnName.equals(that.foreignColumnName) : that.foreignColumnName != null) return false;
        if (foreignTableName != null ? !foreignTableName.equals(that.foreignTableName) : that.foreignTableName != null) return false;
        if (foreignTableSchema != null ? !foreignTableSchema.equals(that.foreignTableSchema) : that.foreignTableSchema != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = columnName != null ? columnName.hashCode() : 0;
        result = 31 * result + (foreignTableSchema != null ? foreignTableSchema.hashCode() : 0);
        result = 31 * result + (foreignTableName != null ? foreignTableName.hashCode() : 0);
        result = 31 * result + (foreignColumnName != null ? foreignColumnName.hashCode() : 0);
        result = 31 * result + (deletionCascading ? 1 : 0);
        result = 31 * result + (translate ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ForeignKey{" +
                "columnName='" + columnName + '\'' +
                ", foreignTableSchema='" + foreignTableSchema + '\'' +
                ", foreignTableName='" + foreignTableName + '\'' +
                ", foreignColumnName='" + foreignColumnName + '\'' +
                ", deletionCascading=" + deletionCascading +
                ", translate=" + translate +
                '}';
    }

    /**
     * Sorts keys by a string built from their location and ignores the two flags. In a TreeSet,
     * two keys with the same columns but different flags compare as 0, and only the first one
     * added is kept.
     */
    public static class ForeignKeyComparator implements Comparator<ForeignKey>, Serializable {
        @Override
        public int compare(ForeignKey o1, ForeignKey o2) {
            String left = o1.getColumnName() + "@" + o1.getForeignTableSchema() + "." + o1.getForeignTableName() + "." + o1.getForeignColumnName();
            String right = o2.getColumnName() + "@" + o2.getForeignTableSchema() + "." + o2.getForeignTableName() + "." + o2.getForeignColumnName();
            return left.compareTo(right);
        }

    }
}
