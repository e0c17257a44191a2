/*
 * Describes one table key: either a primary or unique key built from a set of column names, or a
 * foreign key that links one column to a column in another schema and table with a delete rule.
 * The first constructor starts a key with one column and addColumnNameToKey adds more, while the
 * foreign-key constructor fills the reference fields and leaves the column set empty. equals and
 * hashCode use every field, so keys with the same columns compare equal in any column order.
 */
package com.soltevo.wfa.util.sql;

import java.util.HashSet;
import java.util.Set;

/**
 * Description for column key
 * Primary, UNIQUE, FOREIGN key are supported
 *
 */
public class KeyDescription {
    public enum KeyType {
        PRIMARY_KEY,
        UNIQUE,
        FOREIGN_KEY;
        /**
         * Maps text such as "PRIMARY KEY" or "foreign key" to a constant by upper-casing it and
         * turning spaces into underscores; any other text makes valueOf throw
         * IllegalArgumentException.
         */
        public static KeyType getFromString(String value) {
            return KeyType.valueOf(value.toUpperCase().replace(' ', '_'));
        }
    };

    public enum DeleteRuleType {
        SET_NULL,
        CASCADE,
        NA;
        /**
         * Upper-cases the text first, so "set null" gives SET_NULL; text other than SET NULL or
         * CASCADE, such as "RESTRICT", falls back to NA instead of failing.
         */
        public static DeleteRuleType getFromString(String value) {
            value = value.toUpperCase();
            if ("SET NULL".equals(value)) return SET_NULL;
            if ("CASCADE".equals(value)) return CASCADE;
            return NA;
        }
    };

    private String keyName;
    private KeyType keyType;
    /**
     * Columns of a primary or unique key; being a set, adding the same column name twice keeps one
     * entry.
     */
    private Set<String> uniqueKeyColumns = new HashSet<String>();

    private String foreignKeyColumnName;
    private String referencedSchemaName;
    private String referencedTableName;
    private String referencedColumnName;
    private DeleteRuleType deleteRuleType = DeleteRuleType.NA; // Can be NA, CASCADE, SET NULL for foreign key

    /**
     * Used for primary and unique keys; the foreign-key fields stay null and the delete rule stays
     * NA.
     */
    public KeyDescription(String keyName, String columnName, KeyType keyType) {
        this.keyName = keyName;
        this.uniqueKeyColumns.add(columnName);
        this.keyType = keyType;
    }

    /**
     * Constructor for foreign key description creation
     *
     * @param referencedSchemaName schema of the target table
     */
    public KeyDescription(String keyName, String columnName, String referencedSchemaName, String referencedTableName, String referencedColumnName, DeleteRuleType deleteRuleType) {
        this.keyName = keyName;
        this.foreignKeyColumnName = columnName;
        this.referencedSchemaName = referencedSchemaName;
        this.referencedTableName = referencedTableName;
        this.referencedColumnName = referencedColumnName;
        // Stored as passed, so a null rule replaces the NA default.
        this.deleteRuleType = deleteRuleType;
        this.keyType = KeyType.FOREIGN_KEY;
    }

    public String getKeyName() {
        return keyName;
    }

    public KeyType getKeyType() {
        return keyType;
    }

    public Set<String> getUniqueKeyColumns() {
        return uniqueKeyColumns;
    }
    public String getForeignKeyColumnName() {
        return foreignKeyColumnName;
    }

    public String getReferencedTableName() {
        return referencedTableName;
    }

    public String getReferencedColumnName() {
        return referencedColumnName;
    }

    public DeleteRuleType getDeleteRuleType() {
        return deleteRuleType;
    }

    public String getReferencedSchemaName() {
        return referencedSchemaName;
    }

    /**
     * Add column name to the key/index
     */
    public void addColumnNameToKey(String columnName) {
        // Repeated names are dropped by the set, and the order in which columns were added is not
        // kept.
        uniqueKeyColumns.add(columnName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        KeyDescription that = (KeyDescription) o;

        if (deleteRuleType != that.deleteRuleType) return false;
        if (foreignKeyColumnName != null ? !foreignKeyColumnName.equals(that.foreignKeyColumnName) : that.foreignKeyColumnName != null)
            return false;
        if (keyName != null ? !keyName.equals(that.keyName) : that.keyName != null) return false;
        if (keyType != that.keyType) return false;
        if (referencedColumnName != null ? !referencedColumnName.equals(that.referencedColumnName) : that.referencedColumnName != null)
            return false;
        if (referencedSchemaName != null ? !referencedSchemaName.equals(that.referencedSchemaName) : that.referencedSchemaName != null)
            return false;
        if (referencedTableName != null ? !referencedTableName.equals(that.referencedTableName) : that.referencedTableName != null)
            return false;
        // Compares column sets by content, so {a, b} equals {b, a}.
        if (uniqueKeyColumns != null ? !uniqueKeyColumns.equals(that.uniqueKeyColumns) : that.uniqueKeyColumns != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with multiply-by-31 chaining, so equal keys get equal
        // hash codes; null fields count as 0.
        int result = keyName != null ? keyName.hashCode() : 0;
        result = 31 * result + (keyType != null ? keyType.hashCode() : 0);
        result = 31 * result + (uniqueKeyColumns != null ? uniqueKeyColumns.hashCode() : 0);
        result = 31 * result + (foreignKeyColumnName != null ? foreignKeyColumnName.hashCode() : 0);
        result = 31 * result + (referencedSchemaName != null ? referencedSchemaName.hashCode() : 0);
        result = 31 * result + (referencedTableName != null ? referencedTableName.hashCode() : 0);
        result = 31 * result + (referencedColumnName != null ? referencedColumnName.hashCode() : 0);
        result = 31 * result + (deleteRuleType != null ? deleteRuleType.hashCode() : 0);
        return result;
    }
}
