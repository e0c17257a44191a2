package com.soltevo.wfa.util.sql;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Description of a table or query column, with its SQL type as the database reports it, for example "varchar(255)",
 * "int(11) unsigned" or "VARCHAR (255)".
 */
public class ColumnDescription {

    /**
     * Type names whose values are written without quotes.
     */
    private static final Set<String> NUMERIC_TYPE_NAMES = new HashSet<String>(Arrays.asList(
            "INT", "INTEGER", "BIGINT", "SMALLINT", "MEDIUMINT", "TINYINT", "BOOL", "BOOLEAN", "DOUBLE", "FLOAT",
            "DECIMAL", "BIT"));

    private String field;
    private String type;
    private boolean nullable;
    private Integer precision;
    private boolean indexed;
    private String comment;
    private CollationType collationType = CollationType.NA;

    public ColumnDescription(String field, String type, boolean nullable) {
        this.field = field;
        this.type = type;
        this.nullable = nullable;
    }

    public ColumnDescription(String field, String type, boolean nullable, Integer precision) {
        this(field, type, nullable);
        this.precision = precision;
    }

    public String getField() {
        return field;
    }

    public String getType() {
        return type;
    }

    public boolean isNullable() {
        return nullable;
    }

    /**
     * The DbType of the type name (the type without length or attributes); null for a type that has none.
     */
    public DbType getDbType() {
        String typeName = getTypeName();
        if ("INTEGER".equals(typeName)) {
            return DbType.INT;
        }
        if ("BOOLEAN".equals(typeName)) {
            return DbType.BOOL;
        }
        if ("TIMESTAMP".equals(typeName)) {
            return DbType.DATETIME;
        }
        for (DbType dbType : DbType.values()) {
            if (dbType.name().equals(typeName)) {
                return dbType;
            }
        }
        return null;
    }

    /**
     * True for every type but the numeric ones: the character, date and binary types.
     */
    public boolean isString() {
        return !NUMERIC_TYPE_NAMES.contains(getTypeName());
    }

    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public boolean isIndexed() {
        return indexed;
    }

    public void setIndexed(boolean indexed) {
        this.indexed = indexed;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public CollationType getCollationType() {
        return collationType;
    }

    public void setCollationType(CollationType collationType) {
        this.collationType = collationType;
    }

    private String getTypeName() {
        return type.trim().split("[ (]", 2)[0].toUpperCase();
    }
}
