package com.soltevo.wfa.cache.model;

import com.soltevo.wfa.util.sql.DbType;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * One column of a cache table: its SQL type, precision, nullability, index flag and comment.
 */
public class CacheTableColumn {
    /**
     * Numeric types from narrow to wide; a column may be changed to a wider one in place.
     */
    private static final List<DbType> NUMERIC_WIDENING =
            Arrays.asList(DbType.BOOL, DbType.TINYINT, DbType.SMALLINT, DbType.INT, DbType.BIGINT, DbType.FLOAT, DbType.DOUBLE);

    private final String name;
    private final DbType dbType;
    private final boolean nullable;
    private boolean indexed;
    private String comment;
    private Integer precision;

    public CacheTableColumn(String name, DbType dbType, boolean nullable) {
        this.name = name;
        this.dbType = dbType;
        this.nullable = nullable;
    }

    public String getName() {
        return name;
    }

    public DbType getDbType() {
        return dbType;
    }

    public boolean isNullable() {
        return nullable;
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

    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public boolean isString() {
        return dbType == DbType.VARCHAR || dbType == DbType.ENUM || dbType == DbType.TEXT || dbType == DbType.LONGTEXT;
    }

    /**
     * The column definition after its name, e.g. "VARCHAR(255) NULL COMMENT 'text'". A VARCHAR
     * without precision gets 255.
     */
    public String getSqlSnippetForType() {
        StringBuilder sql = new StringBuilder(dbType.getSqlTypeString());
        if (precision != null) {
            sql.append('(').append(precision).append(')');
        } else if ("VARCHAR".equals(dbType.getSqlTypeString())) {
            sql.append("(255)");
        }
        sql.append(nullable ? " NULL" : " NOT NULL");
        if (comment != null && !comment.isEmpty()) {
            sql.append(" COMMENT '").append(comment.replace("\\", "\\\\").replace("'", "''")).append('\'');
        }
        return sql.toString();
    }

    /**
     * Whether a column of the given type and precision can be changed to this column's type in
     * place: to text of at least the same length, or to a wider numeric type.
     */
    public boolean conversionAllowed(DbType from, Integer fromPrecision) {
        if (isString()) {
            return precision == null || fromPrecision == null || precision >= fromPrecision;
        }
        int fromIndex = NUMERIC_WIDENING.indexOf(from);
        int toIndex = NUMERIC_WIDENING.indexOf(dbType);
        return fromIndex >= 0 && toIndex >= fromIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheTableColumn)) {
            return false;
        }
        CacheTableColumn that = (CacheTableColumn) o;
        return nullable == that.nullable && indexed == that.indexed && Objects.equals(name, that.name)
                && dbType == that.dbType && Objects.equals(comment, that.comment) && Objects.equals(precision, that.precision);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, dbType, nullable, indexed, comment, precision);
    }

    @Override
    public String toString() {
        return "CacheTableColumn{name='" + name + "', dbType=" + dbType + ", nullable=" + nullable + ", indexed=" + indexed
                + ", comment='" + comment + "', precision=" + precision + "}";
    }
}
