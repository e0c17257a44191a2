/*
 * Lists column types, each with the SQL type name it is written as; isSame treats BOOL and TINYINT
 * as matching.
 */
package com.soltevo.wfa.util.sql;

public enum DbType {
    INT("INT"),
    BIGINT("BIGINT"),
    SMALLINT("SMALLINT"),
    DOUBLE("DOUBLE"),
    FLOAT("FLOAT"),
    BOOL("BOOL"),
    TINYINT("TINYINT"),
    VARCHAR("VARCHAR"),
    /**
     * ENUM is written as VARCHAR, so its getSqlTypeString equals that of VARCHAR, yet isSame still
     * reports the two as different.
     */
    ENUM("VARCHAR"),
    DATETIME("DATETIME"),
    VARBINARY("VARBINARY"),
    DATE("DATE"),
    TIME("TIME"),
    TEXT("TEXT"),
    LONGTEXT("LONGTEXT");
    private String sqlTypeString;

    DbType(String sqlTypeString) {
        this.sqlTypeString = sqlTypeString;
    }

    public String getSqlTypeString() {
        return sqlTypeString;
    }

    public boolean isSame(DbType otherType) {
        if (this == otherType) {
            return true;
        }
        if (this == BOOL && otherType == TINYINT) {
            return true;
        }
        if (this == TINYINT && otherType == BOOL) {
            return true;
        }
        return false;
    }


}
