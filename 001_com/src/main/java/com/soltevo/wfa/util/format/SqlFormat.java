package com.soltevo.wfa.util.format;

import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;

import org.hibernate.engine.jdbc.internal.FormatStyle;

/**
 * Utility for formatting SQL to make it more readable to user.
 * Can be disabled in global config.
 * Uses the hibernate formatter.
 *
 */
public class SqlFormat {
    /**
     * Reformat sql query if SQL formatting is enabled in global config.
     */
    public static String reformatSqlQuery(String query) {
        // The global config is looked up on every call, so changing the setting applies to the
        // next query without a restart.
        if (getGlobalConfig().isSqlFormattingEnabled()) {
            return reformatSqlQueryWithoutConfigCheck(query);
        }
        else {
            return query;
        }
    }

    /**
     * Re-format "create table" statement
     *
     * @return formatted statement
     */
    public static String reformatCreateTable(String query) {
        if (query == null) {
            return null;
        }

        if (getGlobalConfig().isSqlFormattingEnabled()) {
            // Collapse the existing indentation and line breaks first, so the output's layout
            // comes only from the DDL formatter. Carriage returns are not collapsed.
            query = query.replaceAll("[ \t\n]+", " "); // Remove indentation and repeating spaces

            query = FormatStyle.DDL.getFormatter().format(query);

            // The formatter output starts with a newline and four spaces. Strip that first, then
            // turn each remaining indented line break into a plain one.
            query = query.replaceAll("^\n    ", "");
            query = query.replaceAll("\n    ", "\n"); // Remove indentation

            return query;
        }
        else {
            return query;
        }
    }

    public static String reformatSqlQueryWithoutConfigCheck(String query) {
        if (query == null) {
            return null;
        }

        // Lowercase 'left(' is hidden behind a placeholder so the formatter does not lay it out as
        // the LEFT keyword. Uppercase 'LEFT(' is not matched. Any 'lft_(' already in the query
        // also comes back as 'left('.
        query = query.replaceAll("left\\(", "lft_\\("); // Substitute 'left('

        query = FormatStyle.BASIC.getFormatter().format(query);

        query = query.replaceAll("lft_\\(", "left\\("); // Substitute back 'left('

        // Remove leading spaces
        query = query.replaceAll("^\n    ", "");
        query = query.replaceAll("\n    ", "\n");
        return query;
    }

    private static GlobalConfigDao getGlobalConfig() {
        return SessionUtil.getEjbByInterface(GlobalConfigDao.class);
    }

}
