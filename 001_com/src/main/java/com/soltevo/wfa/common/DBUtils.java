/*
 * Static helpers that run diagnostic and metadata queries through a caller-supplied SqlShell. One
 * logs the InnoDB engine status text, and the other counts matching rows in
 * information_schema.tables for a schema and table name, escaping both names before building the
 * SQL.
 */
package com.soltevo.wfa.common;

import com.soltevo.wfa.util.SqlShell;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DBUtils {
    private static final Logger logger = Logger.getLogger(DBUtils.class);

    public static void issueShowInnodbStatus(SqlShell sqlShell) {

        List<Map<String, String>> data = sqlShell.executeQueryAsStrings("SHOW ENGINE INNODB STATUS");

        // Only the Status column of the first row is logged; a null or empty result logs nothing.
        if ((data != null) && !data.isEmpty()) {
            Map<String, String> row = data.get(0);

            logger.info("SHOW ENGINE INNODB STATUS output: \n" + row.get("Status"));
        }
    }

    public static boolean isTableExists(SqlShell sqlShell, String schema, String table) {

        long count = sqlShell.selectIntegerValue(
                "SELECT COUNT(*)\n" +
                "FROM information_schema.tables \n" +
                "WHERE table_schema = '" + escapeSqlLiteral(schema) + "' \n" +
                "AND table_name = '" + escapeSqlLiteral(table) + "';");

        // Any positive count means the table exists; for example a count of 1 returns true and 0
        // returns false.
        return (count > 0);
    }

    /**
     * Escapes a value for use inside a single-quoted SQL string literal.
     */
    private static String escapeSqlLiteral(String value) {
        // A null name comes back as null, which string concatenation in isTableExists turns into
        // the text null.
        if (value == null) {
            return null;
        }
        // For example a\b'c becomes a\\b''c.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
