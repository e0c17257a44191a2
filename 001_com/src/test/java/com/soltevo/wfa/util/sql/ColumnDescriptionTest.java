/*
 * Checks how ColumnDescription reads type strings from tables and queries. The name before the
 * first space or parenthesis, upper-cased, selects the DbType, and only numeric names count as
 * non-strings.
 */
package com.soltevo.wfa.util.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ColumnDescriptionTest {

    @Test
    void typeOfTableAndQueryColumns() {
        assertEquals(DbType.VARCHAR, new ColumnDescription("name", "varchar(255)", true).getDbType());
        // "int(10) unsigned" is cut to INT.
        assertEquals(DbType.INT, new ColumnDescription("id", "int(10) unsigned", false).getDbType());
        // The space before (20) also ends the name, giving BIGINT.
        assertEquals(DbType.BIGINT, new ColumnDescription("size", "BIGINT (20)", true, 20).getDbType());
        assertEquals(DbType.ENUM, new ColumnDescription("state", "enum('on','off')", true).getDbType());
        // geometry matches no DbType, so the result is null.
        assertNull(new ColumnDescription("geo", "geometry", true).getDbType());
    }

    @Test
    void onlyNumericColumnsAreNotStrings() {
        assertTrue(new ColumnDescription("c", "datetime", true).isString());
        assertTrue(new ColumnDescription("c", "VARCHAR (45)", true).isString());
        // tinyint(1) cuts to TINYINT, which is in the numeric set.
        assertFalse(new ColumnDescription("c", "tinyint(1)", true).isString());
        assertFalse(new ColumnDescription("c", "DOUBLE", true).isString());
    }
}
